// Stand-in for LiteOrm (com.litesuits.orm): one stored field of a model class and its column.
package com.litesuits.orm.db.model;

import java.lang.reflect.Field;

public class Property {
    public String column;
    public Field field;

    public Property(String column, Field field) {
        this.column = column;
        this.field = field;
        field.setAccessible(true);
    }
}
