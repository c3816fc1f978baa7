/*
 * Renders a Field annotation as bracketed text, reading its name, type and length attributes into
 * one string.
 */
package com.mitarex.db.client.rio.util;

import com.mitarex.db.client.rio.annotations.Field;

public class Annotations {
    
    public static String toString(Field field) {
        
        return 
            "[name=" + 
            field.name() +
            ", type=" + 
            field.type() +
            ", length=" +
            field.length()+
            "]";
    }
    
}
