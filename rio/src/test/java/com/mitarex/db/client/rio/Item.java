/*
 * Declares an annotated test record that the rio tests write to and read from table "item" of
 * database "annotated", through its name and qty properties and the two indexes declared. A nested
 * Count class maps the same table with qty alone, and RioTest expects reading through it to throw
 * FDBException.
 */
package com.mitarex.db.client.rio;

import com.mitarex.db.client.rio.annotations.Field;
import com.mitarex.db.client.rio.annotations.Index;
import com.mitarex.db.client.rio.annotations.PersistentRecord;
import com.mitarex.db.client.rio.annotations.Record;
import com.mitarex.db.client.rio.direct.schema.FieldType;

/** An annotated test record: table "item" of database "annotated". */
@Record(db = "annotated", table = "item",
        fields = {@Field(property = "Name", name = "name", type = FieldType.VARCHAR, length = 32),
                  @Field(property = "Qty", name = "qty", type = FieldType.INTEGER, length = 4)},
        indexes = {@Index(fields = {"name"}), @Index(fields = {"qty", "name"})})
public class Item extends PersistentRecord {
    private String name;
    private Integer qty;

    public Item() {
    }

    // Package-private so that only the tests build items with both values set.
    Item(final String name, final Integer qty) {
        this.name = name;
        this.qty = qty;
    }

    public String getName() { return name; }
    public void setName(final String name) { this.name = name; }
    public Integer getQty() { return qty; }
    public void setQty(final Integer qty) { this.qty = qty; }

    // Prints as name=qty, such as pen=3; RioTest compares lists of items against this form.
    @Override
    public String toString() { return name + "=" + qty; }

    /** The item table read through a setter that takes int where the getter gives Integer. */
    @Record(db = "annotated", table = "item", indexes = {},
            fields = {@Field(property = "Qty", name = "qty", type = FieldType.INTEGER, length = 4)})
    public static class Count extends PersistentRecord {
        private Integer qty;

        public Integer getQty() { return qty; }
        // This setter takes a primitive int while the getter returns Integer, so the two do not
        // share one type.
        public void setQty(final int qty) { this.qty = qty; }
    }
}
