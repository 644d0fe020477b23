/*
 * Keeps the four most recent search queries, newest first, both in memory and in the H5_STORAGE
 * preferences. They are stored under "searchHistory" as a JSON array of strings. A holder-class
 * singleton loads the stored array into a LimitCache on first use. addSearchQuery moves the query
 * to the front or inserts it there, trims the list to four, rewrites the whole stored array and
 * then tells each observer. clear empties memory and storage without telling observers. Changes to
 * the observer list and notifications both lock OBSERVER_BLOCK.
 */
package com.xiaomi.appuniverse.business_ui.search;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.ExceptionUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class SearchDataSource {

    /**
     * The JVM creates INSTANCE during class initialization, which happens on the first getInstance
     * call and runs only once even under concurrent calls.
     */
    private static class SearchDataSourceHolder {
        private static final SearchDataSource INSTANCE = new SearchDataSource();
    }

    static class SearchHistoryLocalCache {
        SearchHistoryLocalCache() {
        }

        public void clear() {
            PrefUtils.remove("searchHistory", PrefUtils.PrefFile.H5_STORAGE);
            Log.i(SearchDataSource.TAG, "clear SEARCH_HISTORY");
        }

        public String getSearchQuery() {
            return PrefUtils.getString("searchHistory", "", PrefUtils.PrefFile.H5_STORAGE);
        }

        public void saveSearchQuery(String historyJson) {
            PrefUtils.setString("searchHistory", historyJson, PrefUtils.PrefFile.H5_STORAGE);
            Log.i(SearchDataSource.TAG, "save SEARCH_HISTORY value:" + historyJson);
        }
    }

    private static final Object OBSERVER_BLOCK = new Object();
    private static String TAG = "SearchData";
    private LimitCache<String> mCache;
    private SearchHistoryLocalCache mLocalCache;
    private ArrayList<ISearchQueryObserver> mObservers = new ArrayList();

    public interface ISearchQueryObserver {
        void onNewQuery(String query);
    }

    /**
     * The front of mCacheList holds the newest item. mSize is the sum of sizeOf over all items,
     * and since sizeOf always returns 1, it equals the item count.
     */
    class LimitCache<T> {
        LinkedList<T> mCacheList;
        int mMaxSize;
        int mSize;

        LimitCache(int maxSize) {
            this.mMaxSize = maxSize;
            this.mCacheList = new LinkedList();
        }

        private boolean checkCapacity() {
            return this.mCacheList.size() < this.mMaxSize;
        }

        /**
         * Removes items from the tail, oldest first, until mSize is at most maxSize. The lock is
         * taken again on each pass. It throws if mSize is negative, or if the list is empty while
         * mSize is nonzero.
         */
        private void trimToSize(int maxSize) {
            while (true) {
                synchronized (this) {
                    if (this.mSize < 0 || (this.mCacheList.isEmpty() && this.mSize != 0)) {
                        throw new IllegalStateException(getClass().getName() + ".sizeOf() is reporting inconsistent results!");
                    } else if (this.mSize <= maxSize) {
                        break;
                    } else {
                        T oldest = this.mCacheList.removeLast();
                        this.mSize -= sizeOf(oldest);
                    }
                }
            }
        }

        public synchronized void clear() {
            this.mCacheList.clear();
            this.mSize = 0;
        }

        public synchronized List<T> getAll() {
            return new ArrayList(this.mCacheList);
        }

        /**
         * For example, with a full list [d,c,b,a], putting e raises mSize to 5 and adds e at the
         * front, then trimming drops a. Putting a into [b,a] moves a to the front without changing
         * the count.
         */
        public void put(T t) {
            if (t == null) {
                throw new NullPointerException("cache == null");
            }
            synchronized (this) {
                this.mSize += sizeOf(t);
                // An index of 0 means the item is already the newest, so the list is left
                // unchanged.
                int index = this.mCacheList.indexOf(t);
                if (index == -1) {
                    this.mCacheList.addFirst(t);
                } else if (index > 0) {
                    this.mCacheList.remove(index);
                    this.mCacheList.addFirst(t);
                }
                // An existing item is not added a second time, so the size added above is
                // subtracted again.
                if (index != -1) {
                    this.mSize -= sizeOf(t);
                }
            }
            // Called outside the synchronized block because trimToSize takes the lock itself.
            trimToSize(this.mMaxSize);
        }

        public boolean remove(T t) {
            if (t == null) {
                throw new NullPointerException("cacheItem == null");
            }
            synchronized (this) {
                boolean removed = this.mCacheList.remove(t);
                if (removed) {
                    this.mSize -= sizeOf(t);
                }
                return removed;
            }
        }

        public int sizeOf(T t) {
            return 1;
        }
    }

    public static SearchDataSource getInstance() {
        return SearchDataSourceHolder.INSTANCE;
    }

    private void initData() {
        this.mLocalCache = new SearchHistoryLocalCache();
        // The history holds at most four queries.
        this.mCache = new LimitCache(4);
        String searchQuery = this.mLocalCache.getSearchQuery();
        Log.i(TAG, "initData SEARCH_HISTORY value:" + searchQuery);
        if (!TextUtils.isEmpty(searchQuery)) {
            try {
                String[] queries = new Gson().fromJson(searchQuery, String[].class);
                if (queries != null) {
                    // stored newest first; insert oldest first so the order is kept
                    for (int i = queries.length - 1; i >= 0; i--) {
                        this.mCache.put(queries[i]);
                    }
                }
            } catch (Exception e) {
                // Reached when the JSON is malformed or an element is null, since put throws on
                // null. Any entries already put stay in the cache.
                ExceptionUtils.throwExceptionIfDebug(e);
            }
        }
    }

    /**
     * Observers are called on the caller's thread. The empty check runs before the lock is taken.
     */
    private void notify(String query) {
        if (!this.mObservers.isEmpty()) {
            synchronized (OBSERVER_BLOCK) {
                Iterator it = this.mObservers.iterator();
                while (it.hasNext()) {
                    ((ISearchQueryObserver) it.next()).onNewQuery(query);
                }
            }
        }
    }

    public void addDataQueryObserver(ISearchQueryObserver iSearchQueryObserver) {
        // Null observers and observers already registered are ignored.
        if (iSearchQueryObserver != null && !this.mObservers.contains(iSearchQueryObserver)) {
            synchronized (OBSERVER_BLOCK) {
                this.mObservers.add(iSearchQueryObserver);
            }
        }
    }

    public void addSearchQuery(String query) {
        this.mCache.put(query);
        // getAll returns a copy in newest-first order, which is the same order initData expects to
        // read back.
        List all = this.mCache.getAll();
        if (!CollectionUtils.isEmpty(all)) {
            JsonArray queryArray = new JsonArray();
            Iterator it = all.iterator();
            while (it.hasNext()) {
                queryArray.add((String) it.next());
            }
            this.mLocalCache.saveSearchQuery(queryArray.toString());
        }
        notify(query);
    }

    public void clear() {
        this.mCache.clear();
        this.mLocalCache.clear();
    }

    public List<String> getSearchQuery() {
        return this.mCache.getAll();
    }

    public void removeDataQueryObserver(ISearchQueryObserver iSearchQueryObserver) {
        if (iSearchQueryObserver != null && !this.mObservers.isEmpty() && this.mObservers.contains(iSearchQueryObserver)) {
            synchronized (OBSERVER_BLOCK) {
                this.mObservers.remove(iSearchQueryObserver);
            }
        }
    }

    private SearchDataSource() {
        initData();
    }
}
