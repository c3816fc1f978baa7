package com.mitarex.db.client.rio.filter;

import com.mitarex.db.client.rio.filter.type.IntegerFieldFilter;
import com.mitarex.db.client.rio.filter.type.StringFieldFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * Criteria for one table, named by its database and table. Integer and string criteria are kept in
 * separate lists.
 */
public class RecordFilter {
    private final String dbName;
    private final String tblName;
    private final List<IntegerFieldFilter> intFilters;
    private final List<StringFieldFilter> strFilters;
    
    public RecordFilter(String dbName, String tblName) {
        super();
        this.dbName = dbName;
        this.tblName = tblName;
        this.intFilters =  new ArrayList<IntegerFieldFilter>();
        this.strFilters = new ArrayList<StringFieldFilter>();
    }
    
    public static RecordFilter getInstance(String dbName, String tblName) {
        return new RecordFilter(dbName, tblName);
    }
    
    public String getDbName() {
        return dbName;
    }

    public String getTblName() {
        return tblName;
    }

    /**
     * Add a String field criterion to the filter
     * @param name Name of field
     * @param value Value of field
     * 
     */
    public void add(String name, String value) {
        // There is no null check, so a null name or value is stored as given.
        strFilters.add(new StringFieldFilter(name, value));
    }
    
    /**
     * Add an integer field criterion to the filter
     * @param name Name of field
     * @param value Value of field
     * 
     */
    public void add(String name, Integer value){
        intFilters.add(new IntegerFieldFilter(name,value));
    }
    
    /**
     * Get the integer field criteria for the filter
     * @return Integer field criteria
     * 
     */
    public List<IntegerFieldFilter> getIntegerFieldFilters(){
        // Returns the live list, so changes made through it alter this filter.
        return intFilters;
    }
    
    /**
     * Get the string field criteria for the filter
     * @return String field criteria
     * 
     */
    public List<StringFieldFilter> getStringFieldFilters(){
        return strFilters;
    }
    
    @Override
    public java.lang.String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        int i = 0;
        for(FieldFilter<Integer> intFilter : intFilters) {
            if(i > 0) {
                sb.append(", ");
            }
            sb.append(intFilter);
            i++;
        }
        // String criteria always follow integer ones, whatever order they were added in. The
        // counter i spans both loops, so one integer and one string criterion give "[a, b]" and no
        // criteria give "[]".
        for(FieldFilter<String> fldFilter : strFilters) {
            if(i > 0) {
                sb.append(", ");
            }
            sb.append(fldFilter);
            i++;
        }
        sb.append("]");
        return sb.toString();
    }
}
