package com.mitarex.db.client.rio.filter.type;

import com.mitarex.db.client.rio.filter.FieldFilter;

/**
 * A criterion on a string field: the field name and the value the field must equal.
 */
public class StringFieldFilter implements FieldFilter<String> {
    private final String fieldName;
    private final String fieldValue;
    
    public StringFieldFilter(String fieldName, String fieldValue) {
        super();
        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
    }
    
    @Override
    public String getFieldName() {
        return fieldName;
    }

    @Override
    public String getFieldValue() {
        return fieldValue;
    }
    
    @Override
    public String toString() {
        // Printed as name=value, e.g. name=x; a null value prints as "null".
        return fieldName + "=" + fieldValue;
    }
}
