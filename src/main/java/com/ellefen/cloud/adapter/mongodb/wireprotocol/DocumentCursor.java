/*
 * Iterates nested arrays of documents as a chain of levels linked through parent and child.
 * setChild always attaches below the current innermost level, so levels stack in the order they
 * are added. The public methods on the outermost cursor delegate to the innermost level. advance
 * moves the innermost level and, when it is exhausted, advances the parent and re-enters the
 * child's array in the parent's new element. Each level has its own reader, loaded with the same
 * document buffer.
 */
package com.ellefen.cloud.adapter.mongodb.wireprotocol;

import com.ellefen.cloud.adapter.ResultReader;
import com.ellefen.cloud.adapter.mongodb.MongoDBColumn;

import java.nio.charset.StandardCharsets;
import java.util.StringJoiner;

/**
 * Walks the elements of an array inside the document of a BsonReader. One cursor a level: a child
 * level walks an array inside the current element of its parent level. Called on the outermost
 * level, next(), getLocation(), locate() and the JSON methods act on the innermost one; next()
 * advances it and, when it runs out, the level above it, entering the array again in that level's
 * next element.
 */
public class DocumentCursor {
    /**
     * Reads the document the arrays lie in.
     */
    public final BsonReader reader= new BsonReader();
    /**
     * The array root column whose arrayKey a child level looks up; null for a level loaded without
     * a column.
     */
    private MongoDBColumn column;
    private DocumentCursor parent;
    private DocumentCursor child;
    private String name;
    /**
     * Offset of the array's length prefix; -1 when there is no array left to walk.
     */
    private int array= -1;
    /**
     * Offset of the current element's type byte, or -1 before the first next().
     */
    private int current= -1;
    /**
     * Zero-based array index of the current element. It is reset to -1 whenever a new array is
     * entered.
     */
    private int index= -1;

    /**
     * A cursor over the documents that owner reads; their bytes come with load().
     */
    public DocumentCursor(ResultReader owner) {
    }

    /**
     * Walks the array at location, such as an aggregation reply's result.
     */
    public void load(byte[] buffer, int[] location) {
        load(buffer, location, null, null);
    }

    /**
     * Walks the array at location, the array of the array root column.
     */
    public void load(byte[] buffer, int[] location, MongoDBColumn column) {
        load(buffer, location, column, null);
    }

    /**
     * With a parent level, location is the parent's current element, and the array is the one under
     * the column's array key inside it.
     */
    public void load(byte[] buffer, int[] location, MongoDBColumn column, DocumentCursor parent) {
        reader.load(buffer);
        this.column= column;
        this.parent= parent;
        // A child level finds its array under column.arrayKey inside the parent's element. A top
        // level takes location as the array itself.
        enter(parent == null ? location : reader.find(location, column.arrayKey));
    }

    private void enter(int[] location) {
        current= -1;
        index= -1;
        // A missing or non-array element leaves array at -1, so advance moves straight on to the
        // parent.
        boolean isArray= location != null && reader.getBuffer()[location[0]] == BsonTypes.ARRAY;
        array= isArray ? location[1] : -1;
        if (isArray)
            name= new String(reader.getBuffer(), location[0] + 1, location[1] - location[0] - 2, StandardCharsets.UTF_8);
    }

    private DocumentCursor innermost() {
        DocumentCursor level= this;
        while (level.child != null)
            level= level.child;
        return level;
    }

    public boolean next() {
        return innermost().advance();
    }

    private boolean advance() {
        while (true) {
            if (array >= 0) {
                // The first element follows the array's 4-byte length prefix; later ones are found
                // by skipping the current element.
                int pos= current < 0 ? array + 4 : reader.next(current);
                // A zero type byte is the array's terminator.
                if (reader.getBuffer()[pos] != 0) {
                    current= pos;
                    index++;
                    return true;
                }
                array= -1;
            }
            // Exhaustion is passed upward. A parent that cannot advance ends the walk, and
            // otherwise the loop enters the array in the parent's next element. Elements with an
            // empty or missing array are skipped this way.
            if (parent == null || !parent.advance())
                return false;
            enter(reader.find(parent.location(), column.arrayKey));
        }
    }

    private int[] location() {
        // Null before the first next() and after the array runs out.
        return array < 0 || current < 0 ? null : new int[] { current, reader.valueOffset(current) };
    }

    /**
     * True while the innermost level has an array to walk.
     */
    public boolean hasArray() {
        return innermost().array >= 0;
    }

    /**
     * The element at the dotted path inside the innermost current element.
     */
    public int[] locate(String path) {
        BsonKey key= new BsonKey();
        key.set(path);
        return reader.find(getLocation(), key);
    }

    /**
     * An in-array column, inside the current element of the level that walks its array root.
     */
    public int[] locate(MongoDBColumn inArrayColumn) {
        String root= inArrayColumn.getParent().getName();
        DocumentCursor level= this;
        // Descends to the level whose column is the in-array column's array root. If no level
        // matches, the innermost level is used.
        while (level.child != null && (level.column == null || !level.column.getName().equals(root)))
            level= level.child;
        return reader.find(level.location(), inArrayColumn.getKey());
    }

    public int[] getLocation() {
        return innermost().location();
    }

    /**
     * The level that a new child level goes under: the innermost one.
     */
    public DocumentCursor getParent() {
        return innermost();
    }

    public void setChild(DocumentCursor child) {
        innermost().child= child;
    }

    public MongoDBColumn getColumn() {
        return column;
    }

    /**
     * The dotted path of this level's array in the document, as "items.0.parts".
     */
    public String getPath() {
        // A parent named "items" at index 0 with a child named "parts" gives "items.0.parts".
        // Before the parent's first next(), the index part is -1.
        return parent == null ? name : parent.getPath() + "." + parent.index + "." + name;
    }

    public int getIndex() {
        return index;
    }

    /**
     * JSON of the innermost current element.
     */
    public String getElementsJson() {
        int[] location= getLocation();
        // An empty string, not null, when there is no current element.
        return location == null ? "" : BsonReader.json(reader.getBuffer(), location);
    }

    /**
     * JSON of the innermost level's elements after the current one, comma-separated.
     */
    public String getRemainingJson() {
        DocumentCursor level= innermost();
        StringJoiner json= new StringJoiner(",");
        if (level.array >= 0 && level.current >= 0) {
            // Starts after the current element and stops at the array terminator, so the last
            // element yields an empty string.
            for (int pos= reader.next(level.current); reader.getBuffer()[pos] != 0; pos= reader.next(pos))
                json.add(BsonReader.json(reader.getBuffer(), new int[] { pos, reader.valueOffset(pos) }));
        }
        return json.toString();
    }
}
