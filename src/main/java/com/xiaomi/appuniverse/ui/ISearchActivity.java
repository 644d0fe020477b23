package com.xiaomi.appuniverse.ui;

import com.xiaomi.appuniverse.model.SearchQuery;

/**
 * The search page: the views inside it read the query being searched.
 */
public interface ISearchActivity {

    SearchQuery getCurrQuery();
}
