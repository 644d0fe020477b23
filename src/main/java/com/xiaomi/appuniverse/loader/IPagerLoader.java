package com.xiaomi.appuniverse.loader;

import com.xiaomi.appuniverse.data.ProgressNotifiable;

/**
 * A paged data source as list footers and load-more adapters drive it: whether another page
 * exists, load it, load the current page again, and who hears of the loading progress.
 */
public interface IPagerLoader {

    boolean hasMorePage();

    void loadNextPage();

    void reloadCurrentPage();

    void setProgressNotifiable(ProgressNotifiable progressNotifiable);
}
