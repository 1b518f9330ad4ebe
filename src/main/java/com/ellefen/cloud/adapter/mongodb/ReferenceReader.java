/*
 * Reads the columns of a referenced table out of the owner's current document. It has no position
 * of its own. MongoDBReader.read hands it the owner's current cursor and id column through
 * setParentDocument, and it passes them on to its own references. getColumnValue therefore
 * resolves against the owner's current row. It shares the owner's BsonReader and reports its
 * column names with the parent table's name prefixed.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.ReferenceDataReader;
import com.ellefen.cloud.adapter.ResultReader;
import com.ellefen.cloud.adapter.metadata.ReferenceMetaData;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.adapter.query.ReferenceQuery;
import com.ellefen.cloud.sql.CloudSqlException;

public class ReferenceReader extends AbstractReader implements ReferenceDataReader {

	final ReferenceMetaData parentTable;

	ReferenceReader(MongoDBContext context,
			ReferenceQuery query,
			BsonReader wireReader) {
		super(context, query, true, wireReader);
		this.parentTable = query.getReference().getMetaData();
		// decorate with parent table name
		int columnCount = getColumnCount();
		for (int i = 0; i < columnCount; i++) {
			super.columnNames[i] = this.parentTable.getName() + "."
					+ super.columnNames[i];
		}
	}

	/**
	 * References have no nested queries, so every index is out of range.
	 */
	public ResultReader nestedReader(int i) throws CloudSqlException {
		throw new IndexOutOfBoundsException();
	}

	/**
	 * Written into the owner's log description as "(REFERENCE:name|0=col(type)...)".
	 */
	final void appendRef(StringBuilder target) {
		target.append("(REFERENCE:"); //$NON-NLS-1$ 
		target.append(this.parentTable.getReferencedObject().getName());
		appendColumns(target);
		target.append(")");
	}

	/**
	 * Marks the id column as set, so getColumnValue resolves array columns through the given
	 * cursor; a null cursor is passed on unchanged.
	 */
	public void setParentDocument(DocumentCursor
			parentDocument, MongoDBColumn parentColumn) {
		super.currentDocument = parentDocument;
		super.hasIdColumn = true;
		super.idColumn = parentColumn;
		for (int i = 0; i < super.references.length; i++) {
			super.references[i].setParentDocument(parentDocument,
					super.idColumn);
		}
	}
}
