// Stand-in for LiteOrm (com.litesuits.orm): the collection class a mapped field is filled with when read.
package com.litesuits.orm.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.Collection;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MapCollection {
    Class<? extends Collection> value();
}
