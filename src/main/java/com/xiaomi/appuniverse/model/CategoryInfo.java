/*
 * Maps a category row to the "category" table and keeps one process-wide in-memory list of
 * categories that callers query by parent id. cache() replaces that list wholesale,
 * getCategories() returns the children of one parent from it, and isRootCategory() picks out
 * top-level entries by their parent id. Both cache() and getCategories() lock on the list, so a
 * reader never sees it half replaced.
 */
package com.xiaomi.appuniverse.model;

import android.text.TextUtils;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.util.CollectionUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@Table("category")
public class CategoryInfo extends DatabaseModel {
    public static final String FLAG_GAME_CATEGORY = "1";
    public static final int GAME_CATEGORY_ID = 15;
    public static final String ROOT_PARENT_ID = "0";
    private static final String TAG = "CategoryInfo";
    /**
     * Shared by every instance; holds the last non-empty list passed to cache().
     */
    private static CopyOnWriteArrayList<CategoryInfo> sCache = CollectionUtils.newCopyOnWriteArrayList();
    @Column("category_enum")
    public String categoryEnum = "0";
    @Column
    public String description = "";
    @Column
    public String hdIcon = "";
    @Column
    public String icon = "";
    @Column("category_id")
    @PrimaryKey(AssignType.BY_MYSELF)
    public String mId = "";
    public boolean mHasChild = false;
    @Column("category_parent_id")
    public String mParentId = "";
    @Column
    public String name = "";
    @Column("update_time")
    public long updateTime = 0;

    /**
     * A null or empty list is ignored, so the previous cache survives an empty load; otherwise the
     * old entries are dropped before the new ones are added.
     */
    public static void cache(List<CategoryInfo> categories) {
        if (categories != null && !categories.isEmpty()) {
            // The lock makes clear and addAll one step for getCategories, which could otherwise
            // filter the empty list between them.
            synchronized (sCache) {
                sCache.clear();
                sCache.addAll(categories);
            }
        }
    }

    /**
     * Keeps entries whose parent id equals parentId, in cache order; TextUtils.equals treats two
     * nulls as equal. With parentId "0" it yields the top-level categories.
     */
    private static ArrayList<CategoryInfo> filterCategory(CopyOnWriteArrayList<CategoryInfo> source, String parentId) {
        ArrayList<CategoryInfo> subCategories = new ArrayList<>();
        for (CategoryInfo data : source) {
            if (TextUtils.equals(data.mParentId, parentId)) {
                subCategories.add(data);
            }
        }
        return subCategories;
    }

    /**
     * Returns a new list, so callers may change it without touching the cache; it is empty when
     * nothing matches or nothing is cached.
     */
    public static ArrayList<CategoryInfo> getCategories(String parentId) {
        ArrayList<CategoryInfo> filterCategory;
        synchronized (sCache) {
            filterCategory = filterCategory(sCache, parentId);
        }
        return filterCategory;
    }

    /**
     * Reads without the lock, so a concurrent cache() call can make this false for the moment
     * between its clear and addAll.
     */
    public static boolean hasCache() {
        return !sCache.isEmpty();
    }

    /**
     * Null, "" and "0" all count as root; any other value, such as "15", marks a child category.
     */
    public static boolean isRootCategory(String parentId) {
        return TextUtils.isEmpty(parentId) || TextUtils.equals(parentId, "0");
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof CategoryInfo)) {
            return false;
        }
        if (!TextUtils.equals(this.mId, ((CategoryInfo) obj).mId)) {
            return false;
        }
        if (!TextUtils.equals(this.mParentId, ((CategoryInfo) obj).mParentId)) {
            return false;
        }
        if (!TextUtils.equals(this.name, ((CategoryInfo) obj).name)) {
            return false;
        }
        if (!TextUtils.equals(this.icon, ((CategoryInfo) obj).icon)) {
            return false;
        }
        if (!TextUtils.equals(this.hdIcon, ((CategoryInfo) obj).hdIcon)) {
            return false;
        }
        if (!TextUtils.equals(this.description, ((CategoryInfo) obj).description)) {
            return false;
        }
        if (this.updateTime != ((CategoryInfo) obj).updateTime) {
            return false;
        }
        if (!TextUtils.equals(this.categoryEnum, ((CategoryInfo) obj).categoryEnum)) {
            return false;
        }
        return true;
    }

    public boolean isRootCategory() {
        return isRootCategory(this.mParentId);
    }
}
