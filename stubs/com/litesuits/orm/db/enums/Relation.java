// Stand-in for LiteOrm (com.litesuits.orm): how a mapped field relates its rows to the owner.
package com.litesuits.orm.db.enums;

public enum Relation {
    OneToMany
}
