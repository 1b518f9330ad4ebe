/*
 * Base reader that decodes column values out of the BSON document held in a BsonReader buffer. The
 * constructor takes the query's select items as columns, in select order, and builds one
 * ReferenceReader per reference query on the same BsonReader, so every reference reads the
 * document the owner has loaded. A value is located in one of three ways: through currentDocument,
 * a cursor into an array or aggregation result; under an "_id." path; or by key lookup in the
 * whole buffer. It is then decoded by a value reader. Subclasses must set hasIdColumn, useIdPath,
 * idColumn, currentDocument, documentValue and footerValue before values are read.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.DataReader;
import com.ellefen.cloud.adapter.ReferenceDataReader;
import com.ellefen.cloud.adapter.metadata.ObjectMetaData;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.adapter.query.QueryBlock;
import com.ellefen.cloud.sql.CloudSqlException;
import com.ellefen.cloud.sql.types.DataType;
import com.ellefen.util.TimeZoneInfo;

import java.math.BigDecimal;
import java.sql.Types;

public abstract class AbstractReader implements DataReader {
	private static String revision = "$Revision: #8 $"; //$NON-NLS-1$

	protected MongoDBColumn[] columns;
	protected ReferenceReader[] references;

	/**
	 * Parallel to columns; subclasses may rewrite entries, as ReferenceReader does to add a table
	 * prefix.
	 */
	protected String[] columnNames;

	protected final MongoDBContext context;
	protected ObjectMetaData metaData;
	/**
	 * JSON text for the current row, returned for document columns and passed to every value
	 * reader as its last argument.
	 */
	protected String documentValue = ""; //$NON-NLS-1$ 
	/**
	 * JSON text of the rest of the current array, returned for virtual columns when an id column
	 * is set.
	 */
	protected String footerValue = ""; //$NON-NLS-1$ 
	/**
	 * Field for the time zone information in the context.
	 */

	public TimeZoneInfo timeZoneInfo;
	/**
	 * Shared with nested and reference readers, so all of them read one buffer that the top-level
	 * reader refills.
	 */
	BsonReader wireReader;
	final boolean isReference;
	/**
	 * When set, values are resolved relative to idColumn and currentDocument rather than to the
	 * whole buffer.
	 */
	protected boolean hasIdColumn;
	/**
	 * When set, every column is read from under "_id." in the current document.
	 */
	protected boolean useIdPath;
	protected MongoDBColumn idColumn;
	protected DocumentCursor currentDocument;

	protected int[] indexCache;

	protected AbstractReader(MongoDBContext context,
			QueryBlock query, boolean isReference,
			BsonReader wireReader) {
		this.context = context;
		this.metaData = query.getSource().getMetaData();
		this.isReference = isReference;

		int n = query.getColumnCount();
		this.columns = new MongoDBColumn[n];
		this.indexCache = new int[this.columns.length];
		this.columnNames = new String[n];
		// A null argument means this reader owns its buffer; otherwise it reads the buffer of the
		// reader that created it.
		if (null == wireReader) {
			this.wireReader = new BsonReader();
		} else {
			this.wireReader = wireReader;
		}
		this.timeZoneInfo = context.getTimeZoneInfo();
		// Select item i becomes column i, so a column index given to getColumnValue is a
		// select-list position.
		for (int i = 0; i < n; i++) {
			MongoDBColumn attr = (MongoDBColumn) query.getSelectItem(i)
					.getColumn();
			this.columns[i] = attr;
			this.columnNames[i] = attr.getName();
		}

		int rn = query.getReferenceCount();
		this.references = new ReferenceReader[rn];

		// Reference readers get this.wireReader, which is already resolved, so they never create a
		// buffer of their own.
		for (int i = 0; i < rn; i++) {
			this.references[i] = new ReferenceReader(context,
					query.getReferenceQuery(i), this.wireReader);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.DataReader#getColumnCount()
	 */
	public int getColumnCount() {
		return this.columns.length;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.DataReader#getReference(int)
	 */
	public ReferenceDataReader getReference(int i) throws CloudSqlException {
		return references[i];
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.DataReader#getValue(java.lang.String,
	 * com.ellefen.cloud.sql.types.DataType)
	 */
	public Object getValue(String path, DataType dataType)
			throws CloudSqlException {
		if (null == this.wireReader) {
			return null;
		}

		// A null location means the path is absent from the current document, and the value is SQL
		// null.
		int[] loc = this.currentDocument.locate(path);
		if (loc == null)
			return null;

		ValueReader reader = null;
		Object value = null;
		// NUMERIC is read as a long, and every other type, CHAR included, as a string.
		int typeCode = dataType.getJdbcType();
		switch (typeCode) {
		case Types.BIGINT:
		case Types.NUMERIC: {
			reader = LongValueReader.INSTANCE;
			break;
		}
		case Types.VARBINARY: {
			reader = BinaryValueReader.INSTANCE;
			break;
		}
		case Types.DECIMAL: {
			reader = DecimalValueReader.INSTANCE;
			break;
		}
		case Types.INTEGER: {
			reader = IntegerValueReader.INSTANCE;
			break;
		}
		case Types.DOUBLE: {
			reader = DoubleValueReader.INSTANCE;
			break;
		}
		case Types.BOOLEAN: {
			reader = BooleanValueReader.INSTANCE;
			break;
		}
		case Types.TIMESTAMP: {
			reader = TimestampValueReader.INSTANCE;
			break;
		}
		default: {
			reader = StringValueReader.INSTANCE;
			break;
		}
		}
		value = reader.read(wireReader.getBuffer(), loc,
				this.timeZoneInfo, context, null, documentValue);
		// Ties round toward zero: 2.345 at scale 2 gives 2.34, while 2.346 gives 2.35.
		if (Types.DECIMAL == typeCode) {
			BigDecimal bd = (BigDecimal) value;
			return bd.setScale(dataType.scale, BigDecimal.ROUND_HALF_DOWN);
		}
		// Values shorter than the declared length are padded. With length 5, "ab" is padded by 3;
		// longer values come back unchanged.
		if (Types.CHAR == typeCode) {
			int adjLen = (int) dataType.length;
			int vlen = ((String) value).length();
			if (vlen < adjLen) {
				return StringValueReader.pad(
						(String) value, adjLen - vlen);
			}
		}
		return value;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.DataReader#getColumnValue(int)
	 */
	public Object getColumnValue(int index)
			throws CloudSqlException {
		if (null == this.wireReader) {
			return null;
		}

		MongoDBColumn attr = this.columns[index];
		int[] loc;

		// For aggregation results, grouped fields sit under _id. A column with alias "total" is
		// looked up as "_id.total"; without an alias, its name is used.
		if (useIdPath) {
			String addr = attr.getAlias();
			if (addr == null) {
				addr = attr.getName();
			}
			addr = "_id." + addr; //$NON-NLS-1$ 
			loc = this.currentDocument.locate(addr);
		} else if (hasIdColumn) {

			// Array columns go through the cursor. A document column yields documentValue, and a
			// virtual column yields footerValue. Any other column is found by key in the buffer.
			if (attr.isInArray()) {
				loc = this.currentDocument.locate(attr);
			} else if (attr.isDocumentColumn() || attr.isVirtual()) {
				if (attr.isDocumentColumn())
					return this.documentValue;
				return this.footerValue;
			} else {
				loc = this.wireReader.find(attr.getKey(), attr);
			}
		} else {

			loc = this.wireReader.find(attr.getKey(), attr);
		}
		// A missing field reads as null rather than failing.
		if (null == loc) {
			return null;
		}
		// Uses the column's own value reader and passes the column, unlike getValue, which picks a
		// reader from the JDBC type.
		return attr
				.getValueReader()
				.read(wireReader.getBuffer(), loc,
						this.timeZoneInfo, context, attr, documentValue);
	}

	/**
	 * Empty by default; MongoDBReader.seekTo calls it after recomputing the id column.
	 */
	protected void initHook() {
	}

	/**
	 * Writes "|0=name(type)" for each column, then each reference's description, for the FINER
	 * reader log.
	 */
	protected void appendColumns(StringBuilder target) {
		for (int i = 0; i < columns.length; i++) {
			target.append("|");
			target.append(i);
			target.append("=");
			MongoDBColumn column = columns[i];
			target.append(column.getName());
			target.append("(");
			target.append(column.getType());
			target.append(")");
		}
		for (int i = 0; i < references.length; i++) {
			references[i].appendRef(target);
		}
	}
}
