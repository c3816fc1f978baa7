/*
 * Runs the engine end to end. It starts the singleton and takes a direct session to create
 * database atlas and a river table, then inserts and filters rows built from name/value builders.
 * It then takes an annotated session that builds the city table and its rows from the City class
 * and its annotations. Both sessions log on to the one Session that start() creates, so start must
 * come before either getter, and stop comes last. Results print through the records' toString.
 */
package com.mitarex.db.example;

import com.mitarex.db.client.rio.Engine;
import com.mitarex.db.client.rio.annotations.AnnotatedSession;
import com.mitarex.db.client.rio.annotations.Field;
import com.mitarex.db.client.rio.annotations.Index;
import com.mitarex.db.client.rio.annotations.PersistentRecord;
import com.mitarex.db.client.rio.annotations.Record;
import com.mitarex.db.client.rio.direct.DirectSession;
import com.mitarex.db.client.rio.direct.schema.FieldDef;
import com.mitarex.db.client.rio.direct.schema.FieldType;
import com.mitarex.db.client.rio.direct.schema.IndexDef;
import com.mitarex.db.client.rio.direct.schema.TableDef;
import com.mitarex.db.client.rio.filter.RecordFilter;

/**
 * Starts the engine, creates a database, fills a table through the direct session and another
 * through the annotated session, prints what the queries return, and stops.
 */
public final class Example {

    /** An annotated record class: table "city" with a name and a population. */
    @Record(db = "atlas", table = "city",
            fields = {@Field(property = "Name", name = "name", type = FieldType.VARCHAR, length = 32),
                      @Field(property = "Population", name = "population", type = FieldType.INTEGER, length = 4)},
            indexes = {@Index(fields = {"name"})})
    public static class City extends PersistentRecord {
        // Each @Field property above, Name and Population, matches a getter and setter pair below.
        private String name;
        private Integer population;

        public String getName() { return name; }
        public void setName(final String name) { this.name = name; }
        public Integer getPopulation() { return population; }
        public void setPopulation(final Integer population) { this.population = population; }

        // A city prints as, for example, "Basel (177000)".
        @Override
        public String toString() { return name + " (" + population + ")"; }
    }

    public static void main(final String[] args) throws Exception {
        // The first call builds the singleton, which loads fc.properties and sets the library's
        // configuration and license files.
        final Engine engine = Engine.getInstance();
        // start creates the Session that both session getters log on to; without it they fail on a
        // null session.
        engine.start();

        final DirectSession direct = engine.getDirectSession();
        // The City annotation names the db "atlas", which is created here.
        direct.createDatabase("atlas");
        // river gets a name and a length field and is indexed on length.
        direct.createTable(TableDef.Builder.newInstance().setDb("atlas").setName("river")
                .addFields(FieldDef.newInstance("name", FieldType.VARCHAR, 32),
                           FieldDef.newInstance("length", FieldType.INTEGER, 4))
                .addIndexes(IndexDef.newInstance(false, "length")).build());
        // The direct Record is written with its full name because the imported Record is the
        // annotation.
        direct.insertRecord("atlas", "river", com.mitarex.db.client.rio.direct.Record.Builder.newInstance()
                .setField("name", "Danube").setField("length", 2850).build());
        direct.insertRecord("atlas", "river", com.mitarex.db.client.rio.direct.Record.Builder.newInstance()
                .setField("name", "Rhine").setField("length", 1233).build());
        // A new filter per length selects the rivers of that length, 2850 and then 1233, which
        // match one river each.
        for (final int length : new int[] {2850, 1233}) {
            final RecordFilter rivers = RecordFilter.getInstance("atlas", "river");
            rivers.add("length", length);
            System.out.println("Rivers " + rivers + ": " + direct.filterRecords(rivers));
        }

        final AnnotatedSession annotated = engine.getAnnotatedSession();
        // The table, its fields and its index on name all come from City's @Record annotation.
        annotated.createTable(City.class);
        for (final String[] row : new String[][] {{"Vienna", "1982000"}, {"Basel", "177000"}}) {
            final City city = new City();
            city.setName(row[0]);
            // The population is parsed from the row text, so "177000" becomes 177000.
            city.setPopulation(Integer.valueOf(row[1]));
            annotated.insertRecord(city);
        }
        System.out.println("Cities: " + annotated.getRecords(City.class));
        final RecordFilter cities = RecordFilter.getInstance("atlas", "city");
        // Only Basel matches, so the second print shows one city.
        cities.add("name", "Basel");
        System.out.println("Cities " + cities + ": " + annotated.getRecords(cities, City.class));

        // The annotated session is disconnected before the engine stops.
        annotated.disconnect();
        engine.stop();
    }
}
