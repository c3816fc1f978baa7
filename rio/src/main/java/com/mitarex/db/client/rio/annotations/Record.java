/*
 * Maps a class to table in database db; AnnotatedSession reads it at runtime to create, insert and
 * read rows.
 */
package com.mitarex.db.client.rio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Record {
    
    String table();    
    String db();    
    Field[] fields();    
    Index[] indexes();
    
}
