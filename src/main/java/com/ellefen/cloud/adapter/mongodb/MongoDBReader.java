/*
 * Produces result rows for a query from documents delivered by a WireConnection. A top-level
 * reader fetches batches with fetchMore and widens batchEnd by the count. It reads each document
 * into the shared BsonReader. Nested readers get the parent's BsonReader and so never fetch;
 * seekTo sets how many rows they give. When the id column lies inside an array, readNestedDocument
 * builds a chain of DocumentCursors. Later reads then step through that array before the next
 * document is fetched, and documentValue and footerValue are rebuilt as JSON from the id head. An
 * aggregation reply without result and ok fields lowers the context's aggregation levels and
 * throws error 9548 so the query runs again another way.
 */
package com.ellefen.cloud.adapter.mongodb;

import com.ellefen.cloud.adapter.AdapterErrorFactory;
import com.ellefen.cloud.adapter.ResultReader;
import com.ellefen.cloud.adapter.metadata.ObjectMetaData;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonKey;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonReader;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.BsonTypes;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.DocumentCursor;
import com.ellefen.cloud.adapter.mongodb.wireprotocol.WireConnection;
import com.ellefen.cloud.adapter.query.ResultQuery;
import com.ellefen.cloud.sql.CloudSqlException;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A MongoDBReader reads documents and references supplied by the server.
 */
public class MongoDBReader extends AbstractReader implements ResultReader {
	private static String revision = "$Revision: #7 $"; //$NON-NLS-1$

	/**
	 * Stays null when the context has no logger, so every log call first checks it.
	 */
	private Logger logger = null;
	private StringBuilder logBuffer;
	private MongoDBReader[] nestedReaders;
	private ResultQuery query;
	private boolean endOfData;
	/**
	 * Starts at -1 so the first read moves to row 0.
	 */
	private int rowIndex = -1;
	/**
	 * Rows are read until rowIndex reaches this. It starts at 0, so a top-level reader fetches on
	 * its first read.
	 */
	private int batchEnd;
	/**
	 * True for nested readers, which read the parent's buffer and never talk to the server.
	 */
	private boolean useWireReply;
	WireConnection wireConnection;
	/**
	 * Chosen once and shared by buildIdSelector and read: the first non-virtual key column, else
	 * "_id".
	 */
	private BsonKey idKey;
	private MongoDBColumn idField;

	private static final byte[] ID_BYTES = { '_', 'i', 'd' };

	private static final BsonKey ID_KEY = new BsonKey(ID_BYTES, 0, ID_BYTES.length);

	private static final byte[] OK_BYTES = { 'o', 'k' };
	public static final BsonKey OK_KEY = new BsonKey(OK_BYTES, 0, OK_BYTES.length);

	private static final byte[] RESULT_BYTES = { 'r', 'e', 's', 'u', 'l', 't' };
	private static final BsonKey RESULT_KEY = new BsonKey(RESULT_BYTES, 0,
			RESULT_BYTES.length);

	private static final byte[] ERRMSG_BYTES = { 'e', 'r', 'r', 'm', 's', 'g' };
	private static final BsonKey ERRMSG_KEY = new BsonKey(ERRMSG_BYTES, 0,
			ERRMSG_BYTES.length);

	private static final byte[] CODE_BYTES = { 'c', 'o', 'd', 'e' };
	private static final BsonKey CODE_KEY = new BsonKey(CODE_BYTES, 0,
			CODE_BYTES.length);

	/**
	 * Cached head of the JSON text for the current document. A null value forces a rebuild on the
	 * next getJsonHead.
	 */
	private String jsonHead;
	/**
	 * Statistics
	 */
	private CursorStatistics cursorStats;
	/**
	 * Parent reader of a nested reader; null for the top-level reader.
	 */
	public MongoDBReader parentReader;

	/**
	 * Creates a new <code>MongoDBReader</code> instance.
	 *
	 * @param context
	 *            the driver context
	 * @param wireConnection
	 *            the connection that delivers the documents
	 * @param query
	 *            the query to read the results of
	 */
	public MongoDBReader(MongoDBContext context, WireConnection wireConnection,
			ResultQuery query) {

		this(context, wireConnection, query, null, null);
	}
	
	public MongoDBReader(MongoDBContext context, WireConnection wireConnection,
			ResultQuery query, BsonReader wireReader, MongoDBReader parentReader) {

		super(context, query, false, wireReader);
		// Only nested readers are given a BsonReader, so this flag marks a nested reader.
		useWireReply = null != wireReader;
		this.wireConnection = wireConnection;
		this.query = query;
		this.cursorStats = wireConnection.getStatistics();
		if (context.getLogger() != null) {
			this.logger = context.getLogger();
			logBuffer = new StringBuilder();
		}

		int n = query.getNestedQueryCount();
		this.nestedReaders = new MongoDBReader[n];

		// Each nested reader shares this reader's buffer and records this reader as its parent for
		// getJsonHead and readNestedDocument.
		for (int i = 0; i < n; i++) {
			nestedReaders[i] = new MongoDBReader(context,
					wireConnection, query.getNestedQuery(i), super.wireReader, this);
		}

		// Only the outermost reader logs; appendTo recurses into nested readers, so one FINER line
		// describes the whole tree.
		if (null != logger && logger.isLoggable(Level.FINER) && !query.isNested()) {
			logState();
			logger.logp(Level.FINER, logger.getName(), "reader",
					"Reader contains " + n + " nested readers.");
			logger.logp(Level.FINER, logger.getName(), "reader",
					"Query contains " + query.getReferenceCount() + " nested references");
		}
		// Aggregation replies are read through "_id." paths and the result/ok check in read.
		super.useIdPath = wireConnection.aggregationResult;
		this.parentReader = parentReader;
	}

	/**
	 * Reposition for nested access
	 */
	public void seekTo(int row) throws CloudSqlException {
		// Resets the position so the next read starts at row 0 and stops once `row` rows are read.
		// seekTo(1) yields exactly one row.
		rowIndex = -1;
		batchEnd = row;
		MongoDBColumn idCand = null;
		String path = null;
		super.hasIdColumn = false;
		super.idColumn = null;
		// An array column of an array-object table becomes the id column. An object column is
		// replaced by its first document column. idCand ends as the column seen last.
		for (int i = 0; i < super.columns.length; i++) {
			MongoDBColumn column = super.columns[i];
			if (column.isInArray()
					&& ((MongoDBTable) column.getObjectMetaData()).isArrayObject()) {
				super.hasIdColumn = true;
				super.idColumn = column;
			} else if (column.isObject()) {
				ObjectMetaData meta = column.getObjectMetaData();
				int j = meta.getColumnCount();
				for (int k = 0; k < j; k++) {
					MongoDBColumn nestedColumn = (MongoDBColumn) meta
							.getColumn(k);
					if (nestedColumn.isDocumentColumn()) {
						column = nestedColumn;
						break;
					}
				}
			}

			idCand = column;
		}
		if (null == path && null != idCand) {
			path = idCand.getIdPath();
		}
		// If no array column was found, the id column comes from the table metadata by the
		// candidate's id path.
		if (null != path && !super.hasIdColumn) {
			super.hasIdColumn = true;
			super.idColumn = (MongoDBColumn) super.metaData
					.findColumn(path);
		}

		// Each nested reader is limited to one row against the current parent document.
		for (int i = 0; i < nestedReaders.length; i++) {
			nestedReaders[i].seekTo(1);
		}
		initHook();
		endOfData = false;
	}

	private final void logState() {
		logBuffer.setLength(0);
		appendTo(logBuffer);
		logger.logp(Level.FINER, logger.getName(), "reader", logBuffer
				.toString());
	}

	/**
	 * Output form: RESULT(table:|0=name(type)...(REFERENCE:...)nested readers).
	 */
	final void appendTo(StringBuilder target) {
		target.append("RESULT("); //$NON-NLS-1$ 
		target.append(super.metaData.getName());
		target.append(":");
		appendColumns(target);
		for (int i = 0; i < nestedReaders.length; i++) {
			nestedReaders[i].appendTo(target);
		}
		target.append(")");
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.ResultReader#nestedReader(int)
	 */
	public ResultReader nestedReader(int i) throws CloudSqlException {
		return nestedReaders[i];
	}

	/**
	 * idKey is cached after the first lookup: the first non-virtual key column, else "_id". The
	 * head is {id:{type:"<type>",value:"<value>"},elements:[ and stays empty when the id is not in
	 * the document.
	 */
	private final void buildIdSelector() {
		if (null == idKey) {
			for (MongoDBColumn c : super.columns) {
				if (c.isKey() && !c.isVirtual()) {
					idKey = c.getKey();
					idField = c;
					break;
				}
			}
		}
		if (null == idKey) {
			idKey = ID_KEY;
		}

		// idField is null when "_id" was picked by default.
		int[] location = super.wireReader.find(idKey, idField);
		byte[] data;
		StringBuilder idSelector;

		if (null != location) {
			data = super.wireReader.getBuffer();
			idSelector = new StringBuilder("{id:{type:\"");
			// The byte at location[0] is passed to BsonTypes.typeName to name the value's type.
			idSelector.append(BsonTypes.typeName(data[location[0]]));
			idSelector.append("\",value:\"");
			idSelector.append(StringValueReader.INSTANCE.read(data, location, super.timeZoneInfo,
					super.context, null, null));
			idSelector.append("\"},elements:[");
			jsonHead = idSelector.toString();
		} else {
			jsonHead = "";
		}
	}

	/**
	 * Nested readers take the parent's current head; a top-level reader builds its own once per
	 * document.
	 */
	private final String getJsonHead() {
		// A top-level head is built once per document, until read sets it back to null. A nested
		// reader takes its parent's head on every call.
		if (jsonHead == null || parentReader != null) {
			// Get jsonHead from parentReader if query is nested
			if (parentReader != null) {
				jsonHead = parentReader.getJsonHead();
			} else {
				buildIdSelector();
			}
		}
		return jsonHead;
	}

	private final void buildDocument() {
		// The closing "]}" ends the elements array and the object opened by the head.
		super.documentValue = getJsonHead() + currentDocument.getElementsJson() + "]}";
	}

	public void buildFooter() {
		super.footerValue = getJsonHead() + currentDocument.getRemainingJson()
				+ "]}";
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean read() throws CloudSqlException {
		// While the loaded array has more elements, each read yields the next element without
		// fetching a new document.
		if (super.hasIdColumn && null != super.currentDocument
				&& super.currentDocument.hasArray()) {
			// Continue reading array stored inside current JSON document
			if (super.currentDocument.next()) {
				buildDocument();
				buildFooter();

				if (null != cursorStats) {
					cursorStats.rowCount++;
				}
				return true;
			}
		}
		boolean found = false;
		int nr;

		// Loops over documents until one yields a row; documents whose array is missing or empty
		// are skipped.
		while (!found) {
			rowIndex++;
			if (!useWireReply) {
				// A batch is used up. With rowIndex 0, batchEnd 0 and 20 documents returned,
				// batchEnd becomes 20, and rows 0 to 19 come from that batch.
				if (batchEnd == rowIndex) {
					// more data needs to be fetched from server
					nr = wireConnection.fetchMore();
					// Zero documents means the result is exhausted. endOfData is set so close does
					// not close the cursor a second time.
					if (0 == nr) {
						wireConnection.closeCursor();
						endOfData = true;
						return false;
					} else {
						batchEnd += nr;
					}
				}

				// read the next document into the wire reader
				wireConnection.readDocument(super.wireReader);

				// An aggregation reply is one document; its rows are the elements of its result
				// field.
				if (super.useIdPath) {
					int[] resultLocation = super.wireReader.find(
							RESULT_KEY, null);
					int[] okLocation = super.wireReader.find(OK_KEY,
							null);
					if (null != resultLocation && null != okLocation) {
						super.currentDocument = new DocumentCursor(this);

						super.currentDocument.load(super.wireReader.getBuffer(),
								resultLocation);
						super.hasIdColumn = true;
						// The first element is the first row; later reads step through it via the
						// hasArray branch.
						if (super.currentDocument.next()) {
							return true;
						} else if (wireConnection.havingClause) {
							if (null != logger
									&& logger.isLoggable(Level.FINE)) {
								logger
										.logp(
												Level.FINE,
												logger.getName(),
												"MongoDBReader.read()",
												"The aggregation framework request sent to the server resulted in no rows returned. The query DID include a HAVING clause, so an empty result set is valid.");
							}
							return false;
						} else {
							if (null != logger
									&& logger.isLoggable(Level.FINE)) {
								logger
										.logp(
												Level.FINE,
												logger.getName(),
												"MongoDBReader.read()",
												"The aggregation framework request sent to the server resulted in no rows returned. The query did NOT include a HAVING clause, so an empty result set is unexpected. Re-executing the query using a different strategy...");
							}
							// the error makes the query run again with a
							// different strategy
							throw AdapterErrorFactory
									.createException(9548);
						}
					}

					// A reply without both result and ok is treated as a server error; errmsg and
					// code are read only for the log.
					if (null != logger && logger.isLoggable(Level.FINE)) {
						int[] messageLocation = super.wireReader.find(
								ERRMSG_KEY, null);
						String errorMessage = "";
						if (null != messageLocation) {
							errorMessage = StringValueReader.INSTANCE.read(super.wireReader
									.getBuffer(), messageLocation, super.timeZoneInfo,
									super.context, null, jsonHead);
						}
						int[] codeLocation = super.wireReader.find(
								CODE_KEY, null);
						int code = 0;
						if (null != codeLocation) {
							code = IntegerValueReader.INSTANCE.read(super.wireReader.getBuffer(),
									codeLocation, super.timeZoneInfo,
									super.context, null, jsonHead);
						}
						logger
								.logp(
										Level.FINE,
										logger.getName(),
										"MongoDBReader.read()",
										"The aggregation framework request sent to the server resulted in a reply containing the following error: \""
												+ errorMessage + ", code:"
												+ code
												+ "\". Re-executing the query using a different strategy...");
					}

					// Each level the query used is lowered by one, so the rerun asks the server
					// for less.
					if (this.query.usesAggregation) {
						super.context.setAggregationLevel(super.context.getAggregationLevel() - 1);
					}
					if (this.query.usesGrouping) {
						super.context.setGroupingLevel(super.context.getGroupingLevel() - 1);
					}
					if (this.query.usesSorting) {
						super.context.setSortingLevel(super.context.getSortingLevel() - 1);
					}
					throw AdapterErrorFactory.createException(9548);
				}

				// idKey is shared with buildIdSelector(), which makes the same choice: the first
				// non-virtual key column, else "_id".
				if (!super.hasIdColumn) {
					if (null == this.idKey) {
						for (MongoDBColumn c : super.columns) {
							if (c.isKey() && !c.isVirtual()) {
								this.idKey = c.getKey();
								this.idField = c;
								break;
							}
						}
					}
					if (null == this.idKey) {
						this.idKey = ID_KEY;
					}

					int[] location = super.wireReader.find(this.idKey,
							this.idField);

					super.documentValue = StringValueReader.INSTANCE.read(super.wireReader.getBuffer(), location,
							super.timeZoneInfo, super.context, null, null);
					// The head of a new document is built when a nested reader asks for it.
					jsonHead = null;
				} else {
					// With an id column, the head must be ready before buildDocument runs.
					buildIdSelector();
				}
			} else {
				// Nested readers end after the row count set by seekTo.
				if (batchEnd == rowIndex) {
					endOfData = true;
					return false;
				}
			}

			// Only an id column inside an array gives rows per element. If readNestedDocument
			// returns null, found stays false and the next document is tried.
			if (super.hasIdColumn) {
				MongoDBColumn col = super.idColumn;
				if (col.isInArray()) {
					super.currentDocument = readNestedDocument(col);
					if (null != super.currentDocument) {
						buildDocument();
						buildFooter();
						found = true;
					}
					// References are pointed at the new cursor even when it is null, so they never
					// read a previous document's cursor.
					for (int i = 0; i < super.references.length; i++) {
						super.references[i].setParentDocument(
								super.currentDocument, super.idColumn);
					}
				}
			} else {
				// Without an id column, each document is one row.
				found = true;
			}

		}
		if (null != cursorStats) {
			cursorStats.rowCount++;
		}
		return true;
	}

	/**
	 * Returns the cursor for the array root above col, or null when that array is missing, empty
	 * or never matches. When the root has a parent, it returns the outermost cursor with the new
	 * one set as its child.
	 */
	private final DocumentCursor
			readNestedDocument(MongoDBColumn col) throws CloudSqlException {

		// Climbs to the nearest array root. A column that has a parentReference but no parent
		// cannot be placed, so it is an internal error.
		while (null != col && !col.isArrayRoot()) {
			if (null != col.parentReference && null == col.getParent()) {
				// Getting inner object without parent
				throw super.context.getErrorFactory().internalError(
						"Missing parent reference");
			}
			col = col.getParent();
		}
		if (null == col) {
			return null;
		}

		DocumentCursor parentDocument = null;
		if (null != col.getParent()) {
			// Outer arrays are resolved first, so the inner array is searched inside the current
			// outer element.
			parentDocument = readNestedDocument(col.getParent());
		}
		int[] location = null;
		if (null != parentDocument) {
			MongoDBColumn parentColumn = col.getParent();
			if (null != parentColumn && parentColumn.isArrayRoot()) {
				location = parentDocument.getLocation();
			} else {
				DocumentCursor gpDocument = parentDocument
						.getParent();

				// The path is taken relative to the grandparent. With gp column "a" and col
				// "a.b.c", nsPath is "b.c" and path is "c"; key is the gp path plus its index,
				// such as "a.0".
				String nsPath = col.getName().substring(
						gpDocument.getColumn().getName().length() + 1);
				String path = nsPath.substring(nsPath.indexOf('.') + 1);
				String key = gpDocument.getPath() + "."
						+ gpDocument.getIndex();
				BsonKey keySpec = new BsonKey();
				keySpec.set(key);
				if (this.parentReader == null) {
					location = super.wireReader.find(gpDocument
							.getLocation(), keySpec, key, path);
					// The top-level reader advances the grandparent cursor until an element holds
					// the path, and gives no row once it runs out.
					while (null == location) {
						if (gpDocument.next()) {
							location = super.wireReader.find(
									gpDocument.getLocation(), keySpec, key, path);
						} else {
							return null;
						}
					}
				} else {
					// A nested reader searches at its parent reader's current position and never
					// advances it.
					int[] gpLocation = parentReader.currentDocument
							.getLocation();
					location = gpDocument.reader.find(gpLocation,
							keySpec, key, path);
				}
			}
		} else {
			// With no outer array, the array is found by key anywhere in the document.
			location = super.wireReader.find(col.arrayKey, col);
		}
		if (null == location) {
			return null;
		}

		DocumentCursor document = new DocumentCursor(this);
		if (null == parentDocument) {
			document.load(super.wireReader.getBuffer(), location, col);
		} else {
			document.load(super.wireReader.getBuffer(), location, col, parentDocument
					.getParent());
		}
		// Positions the new cursor on its first element; an array with none gives no row.
		if (!document.next()) {
			return null;
		}
		if (null != parentDocument) {

			parentDocument.setChild(document);
		} else {

			return document;
		}
		return parentDocument;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.ellefen.cloud.adapter.ResultReader#close()
	 */
	public void close() throws CloudSqlException {
		// A top-level reader that has not reached the end closes the server cursor and returns
		// without resetting its row index. Nested or exhausted readers only reset the index.
		if (!endOfData && !useWireReply) {
			wireConnection.closeCursor();
			return;
		}
		rowIndex = -1;
	}
}
