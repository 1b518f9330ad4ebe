/*
 * Node types of a parsed statement, linked upward through parent references.
 */
package com.ellefen.cloud.sql;

/**
 * Nodes of a parsed SQL statement.
 */
public class ParseTree {
    public static class Node {
        /**
         * Null for a root node.
         */
        public Node parent;
    }

    /**
     * A name; for a {@code table.column} reference the column's parent is the table's identifier.
     */
    public static class Identifier extends Node {
        public String name;

        /**
         * A qualified name is built with its qualifier as parent, so a bare column has a null
         * parent.
         */
        public Identifier(String name, Node parent) {
            this.name= name;
            this.parent= parent;
        }
    }
}
