/*
 * Lists one index's fields; createTable names it from them sorted, so fields b and a give idx_a_b.
 */
package com.mitarex.db.client.rio.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Index {
    
    boolean isUnique() default false;
    String[] fields();    
}
