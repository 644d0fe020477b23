package com.xiaomi.appuniverse.model;

import com.litesuits.orm.db.assit.h_2;
import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;

import j.i.a.b.d.c;
import j.i.a.b.d.j_2;
import j.i.a.b.d.k_2;

import java.util.ArrayList;
import java.util.List;

/**
 * One row per query string. The query is the primary key and is assigned by the code, not
 * generated. date holds epoch milliseconds as text.
 */
@k_2(value = "search_history")
public class SearchHistoryRecord extends DatabaseModel {
    private static final String KEY_QUERY = "query";
    private static final String KEY_SEARCH_TIME = "date";

    @c(KEY_QUERY)
    @j_2(AssignType.BY_MYSELF)
    public String queryString;

    @c(KEY_SEARCH_TIME)
    public String date;

    public static void addRecord(String query) {
        new SearchHistoryRecord(query).save();
    }

    public static void removeRecord(String query) {
        Db.MAIN.deleteByPrimaryKey(SearchHistoryRecord.class, query);
        new h_2(SearchHistoryRecord.class).b(KEY_QUERY + " = ?", new Object[]{query});
    }

    public static void clear() {
        Db.MAIN.deleteAll(SearchHistoryRecord.class);
    }

    // 查询 SearchHistoryRecord 数据表
    public static ArrayList<String> queryAll() {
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
        // Stored as decimal text, not as a number.
        date = String.valueOf(System.currentTimeMillis());
    }
}
