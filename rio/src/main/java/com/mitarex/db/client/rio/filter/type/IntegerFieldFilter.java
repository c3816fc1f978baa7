package com.mitarex.db.client.rio.filter.type;

import com.mitarex.db.client.rio.filter.FieldFilter;

/**
 * A criterion on an integer field: the field name and the value the field must equal.
 */
public class IntegerFieldFilter implements FieldFilter<Integer> {
    private final String fieldName;
    private final Integer fieldValue;
    
    public IntegerFieldFilter(String fieldName, Integer fieldValue) {
        super();
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }
    
    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public Integer getFieldValue() {
        return fieldValue;
    }
    
    @Override
    public String toString() {
        // Printed as name=value, e.g. age=5; a null value prints as "null".
        return fieldName + "=" + fieldValue;
    }
}
