// Stand-in for LiteOrm (com.litesuits.orm): who gives a primary key its value.
package com.litesuits.orm.db.enums;

public enum AssignType {
    /** The code sets the key before saving. */
    BY_MYSELF,
    /** SQLite numbers the row; the new id is written back into the key field. */
    AUTO_INCREMENT
}
