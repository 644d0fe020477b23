// Stand-in for LiteOrm (com.litesuits.orm): the primary key property with its assign type.
package com.litesuits.orm.db.model;

import com.litesuits.orm.db.enums.AssignType;

import java.lang.reflect.Field;

public class Primarykey extends Property {
    public AssignType assign;

    public Primarykey(String column, Field field, AssignType assign) {
        super(column, field);
        this.assign = assign;
    }

    public boolean isAssignedBySystem() {
        return assign == AssignType.AUTO_INCREMENT;
    }
}
