/*
 * Describes one table column; createTable passes type's value, name and length to addField.
 */
package com.mitarex.db.client.rio.annotations;

import com.mitarex.db.client.rio.direct.schema.FieldType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Field {

    /**
     * Prefixed with get and set to find the object's accessors.
     */
    String property();
    String name();
    FieldType type();
    
    /**
     * Length of the field.
     *
     * @return The field length.
     */
    int length() default 0;
}
