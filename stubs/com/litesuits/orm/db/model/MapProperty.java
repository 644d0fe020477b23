// Stand-in for LiteOrm (com.litesuits.orm): a field whose collection holds rows of another table (one to many).
package com.litesuits.orm.db.model;

import java.lang.reflect.Field;
import java.util.Collection;

public class MapProperty extends Property {
    /** Class of the elements, taken from the field's generic type. */
    public Class<?> elementClass;
    /** Collection class the field is filled with when read. */
    public Class<? extends Collection> collectionClass;

    public MapProperty(String column, Field field, Class<?> elementClass,
                       Class<? extends Collection> collectionClass) {
        super(column, field);
        this.elementClass = elementClass;
        this.collectionClass = collectionClass;
    }
}
