// Stand-in for LiteOrm (com.litesuits.orm): a SELECT on one model class's table, values bound as parameters.
package com.litesuits.orm.db.assit;

import android.text.TextUtils;

import com.litesuits.orm.db.TableManager;

/**
 * Gathers columns, WhereBuilder conditions, comma-joined ORDER BY terms and a digit-checked LIMIT
 * for one model class's table; createSql joins them into SELECT text, and getWhereArgs gives the
 * values for its ? marks in the same order.
 */
public class QueryBuilder<T> {
    private final Class<T> mClazz;
    private final WhereBuilder<T> mWhereBuilder;
    private String[] mColumns;
    private String mOrder;
    private String mLimit;

    public QueryBuilder(Class<T> clazz) {
        mClazz = clazz;
        mWhereBuilder = new WhereBuilder<>(clazz);
    }

    public Class<T> getQueryClass() {
        return mClazz;
    }

    /** The columns to read; all of them when never called. */
    public QueryBuilder<T> columns(String[] columns) {
        mColumns = columns;
        return this;
    }

    public QueryBuilder<T> whereEquals(String column, Object value) {
        mWhereBuilder.equals(column, value);
        return this;
    }

    public QueryBuilder<T> whereLessThan(String column, Object value) {
        mWhereBuilder.lessThan(column, value);
        return this;
    }

    public QueryBuilder<T> whereAppendAnd() {
        mWhereBuilder.and();
        return this;
    }

    public QueryBuilder<T> appendOrderAscBy(String column) {
        return appendOrder(column + " ASC");
    }

    public QueryBuilder<T> appendOrderDescBy(String column) {
        return appendOrder(column + " DESC");
    }

    private QueryBuilder<T> appendOrder(String order) {
        mOrder = mOrder == null ? order : mOrder + ", " + order;
        return this;
    }

    /** "count" or "offset,count". */
    public QueryBuilder<T> limit(String limit) {
        if (limit != null && !limit.matches("\\s*\\d+\\s*(,\\s*\\d+\\s*)?")) {
            throw new IllegalArgumentException("invalid LIMIT: " + limit);
        }
        mLimit = limit;
        return this;
    }

    public String createSql() {
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(mColumns == null || mColumns.length == 0 ? "*" : TextUtils.join(",", mColumns));
        sql.append(" FROM \"").append(TableManager.getTable(mClazz).name).append('"');
        sql.append(mWhereBuilder.createWhereString());
        if (mOrder != null) {
            sql.append(" ORDER BY ").append(mOrder);
        }
        if (mLimit != null) {
            sql.append(" LIMIT ").append(mLimit);
        }
        return sql.toString();
    }

    public Object[] getWhereArgs() {
        return mWhereBuilder.getWhereArgs();
    }
}
