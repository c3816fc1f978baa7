/*
 * Holds message templates for String.format; arguments fill each %s slot in order.
 */
package com.mitarex.db.client.rio.util;

/**
 * Static logging string for a particular event such as the creation of a table, etc.
 */
public class Logging {
    
    public static String CREATING_DB        = "Creating database %s";
    public static String DELETING_DB        = "Deleting database %s";
    /**
     * Formatting with "shop" and "orders" yields "Creating table shop.orders", the first two
     * arguments joined by a dot.
     */
    public static String CREATING_TBL       = "Creating table %s.%s";
    public static String DELETING_TBL       = "Deleting table %s.%s";
    public static String ADDING_FLD         = "Adding field to %s.%s %s";
    public static String CREATING_IDX       = "Creating index on %s.%s [name=%s]";
    /**
     * Three arguments: two dot-joined names, then a value placed inside square brackets.
     */
    public static String INSERTING_REC      = "Inserting record into %s.%s [%s]";
    public static String FILTERING_RECS     = "Filtering records in %s.%s %s";
    public static String USING_INDEX        = "Using index %s";
    public static String MAPPED_REC_TO_OBJ  = "Mapped record to object %s";

}
