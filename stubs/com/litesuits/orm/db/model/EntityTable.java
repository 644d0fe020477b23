// Stand-in for LiteOrm (com.litesuits.orm): what a model class declares: table name, key, columns, mappings.
package com.litesuits.orm.db.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class EntityTable {
    public Class<?> claxx;
    public String name;
    public Primarykey key;
    /** Columns other than the key, by column name, in declaration order. */
    public LinkedHashMap<String, Property> pmap = new LinkedHashMap<>();
    public ArrayList<MapProperty> mappingList = new ArrayList<>();

    /** The key or a column by its name; null when the table has no such column. */
    public Property getProperty(String column) {
        if (key != null && key.column.equals(column)) {
            return key;
        }
        return pmap.get(column);
    }
}
