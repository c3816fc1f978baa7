/*
 * Pairs a field name with a typed value for one filter criterion.
 */
package com.mitarex.db.client.rio.filter;

public interface FieldFilter<T> {
    public String getFieldName();
    public T getFieldValue();
}
