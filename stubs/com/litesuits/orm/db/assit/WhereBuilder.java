// Stand-in for LiteOrm (com.litesuits.orm): a WHERE clause whose values are bound as parameters.
package com.litesuits.orm.db.assit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class WhereBuilder<T> {
    private final Class<T> mTableClass;
    private String mWhere;
    private final List<Object> mWhereArgs = new ArrayList<>();

    public WhereBuilder(Class<T> tableClass) {
        mTableClass = tableClass;
    }

    public WhereBuilder(Class<T> tableClass, String where, Object[] whereArgs) {
        this(tableClass);
        where(where, whereArgs);
    }

    public Class<T> getTableClass() {
        return mTableClass;
    }

    /** Replaces the clause: where is SQL with a ? for each value, e.g. "query = ?". */
    public WhereBuilder<T> where(String where, Object... whereArgs) {
        mWhere = where;
        mWhereArgs.clear();
        if (whereArgs != null) {
            mWhereArgs.addAll(Arrays.asList(whereArgs));
        }
        return this;
    }

    /** Appends " AND " so that the next condition joins the clause. */
    public WhereBuilder<T> and() {
        if (mWhere != null) {
            mWhere += " AND ";
        }
        return this;
    }

    public WhereBuilder<T> equals(String column, Object value) {
        return append(column + " = ?", value);
    }

    public WhereBuilder<T> lessThan(String column, Object value) {
        return append(column + " < ?", value);
    }

    private WhereBuilder<T> append(String condition, Object value) {
        mWhere = mWhere == null ? condition : mWhere + condition;
        mWhereArgs.add(value);
        return this;
    }

    /** " WHERE ..." or "" when no condition was given. */
    public String createWhereString() {
        return mWhere == null ? "" : " WHERE " + mWhere;
    }

    public Object[] getWhereArgs() {
        return mWhereArgs.toArray();
    }
}
