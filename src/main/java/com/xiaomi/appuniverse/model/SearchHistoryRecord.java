/*
 * Search history stored in the "search_history" table, with the query text as its key and the save
 * time as a date string. Static helpers add, remove, clear and list records, and queryAll returns
 * only the query strings, ordered by the date column.
 */
package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.assit.WhereBuilder;
import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(value = "search_history")
public class SearchHistoryRecord extends DatabaseModel {
    private static final String KEY_QUERY = "query";
    private static final String KEY_SEARCH_TIME = "date";

    /**
     * The query text itself is the primary key, so the table holds at most one row per query.
     */
    @Column(KEY_QUERY)
    @PrimaryKey(AssignType.BY_MYSELF)
    public String queryString;

    /**
     * Holds System.currentTimeMillis as decimal text, set by the one-argument constructor.
     */
    @Column(KEY_SEARCH_TIME)
    public String date;

    public static void addRecord(String query) {
        new SearchHistoryRecord(query).save();
    }

    /**
     * Deletes by primary key, meaning the exact query text.
     */
    public static void removeRecord(String query) {
        Db.MAIN.deleteByPrimaryKey(SearchHistoryRecord.class, query);
        new WhereBuilder(SearchHistoryRecord.class).where(KEY_QUERY + " = ?", new Object[]{query});
    }

    public static void clear() {
        Db.MAIN.deleteAll(SearchHistoryRecord.class);
    }

    // 查询 SearchHistoryRecord 数据表
    public static ArrayList<String> queryAll() {
        // Rows come back in the order queryAllInOrder gives for the date column; only their
        // queryString values are copied out.
        List<SearchHistoryRecord> searchHistoryRecords =
                Db.MAIN.queryAllInOrder(SearchHistoryRecord.class, KEY_SEARCH_TIME, true);
        ArrayList<String> queryList = new ArrayList<>();
        for (SearchHistoryRecord record : searchHistoryRecords) {
            queryList.add(record.queryString);
        }
        return queryList;
    }

    public SearchHistoryRecord() {
    }

    public SearchHistoryRecord(String query) {
        queryString = query;
        date = String.valueOf(System.currentTimeMillis());
    }
}
