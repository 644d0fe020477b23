/*
 * Reads and deletes rows of the "list" table by list type and, optionally, category id, and wraps
 * a query result for iteration. query and deleteAll both load every row and filter in Java by the
 * same rule. The type must match. A null filter accepts any category, and a non-null filter must
 * equal categoryId.
 */
package com.xiaomi.appuniverse.model;

import com.xiaomi.appuniverse.common.db.Db;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.TextUtils;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

import java.util.Iterator;
import java.util.List;

public class ListInfo implements Iterable<ListInfo.ListItemInfo> {

  public static final int LIST_TYPE_UNKNOWN = -1;
  public static final int LIST_TYPE_RECOMMENDATION = 0;
  public static final int LIST_TYPE_RANK = 1;
  public static final int LIST_TYPE_CATEGORY = 2;
  public static final int LIST_TYPE_HOT_RANK = 3;
  public static final int LIST_TYPE_NEW = 4;
  public static final int LIST_TYPE_HOT_APP = 5;

  private static final String KEY_TYPE = "type";
  private static final String KEY_CATEGORY = "category_id";

  @Table("list")
  public static class ListItemInfo extends AutoIncrementDatabaseModel {

    @Column("type")
    public int type;

    @Column("category_id")
    public String categoryId;

    @Column("ad_indicator")
    public boolean adIndicator;

    @Column("item_id")
    public String itemId;

    /**
     * Stored position; query does not sort by it, so iteration follows the order queryAll returns.
     */
    @Column("order_index")
    public int order;
  }

  private List<ListItemInfo> listItems;

  private ListInfo(List<ListItemInfo> listItems) {
    this.listItems = listItems;
  }

  /**
   * For example, deleteAll(LIST_TYPE_CATEGORY, null) removes every category row, while
   * deleteAll(LIST_TYPE_CATEGORY, "x") removes only the rows whose categoryId is "x".
   */
  public static void deleteAll(int type, String filter) {
    List<ListItemInfo> listItemInfos = Db.MAIN.queryAll(ListItemInfo.class);
    List<ListItemInfo> deletedList = CollectionUtils.newArrayList(new ListItemInfo[0]);
    for (ListItemInfo item : listItemInfos) {
      if (item.type == type && (filter == null || TextUtils.equals(item.categoryId, filter))) {
        deletedList.add(item);
      }
    }
    Db.MAIN.deleteAll(deletedList);
  }

  public static ListInfo query(int type, String filter) {
    List<ListItemInfo> listItemInfos = Db.MAIN.queryAll(ListItemInfo.class);
    List<ListItemInfo> filterList = CollectionUtils.newArrayList(new ListItemInfo[0]);
    for (ListItemInfo item : listItemInfos) {
      if (item.type == type && (filter == null || TextUtils.equals(item.categoryId, filter))) {
        filterList.add(item);
      }
    }
    // With no matches the ListInfo wraps an empty list, so isEmpty returns true and iteration
    // yields nothing.
    return new ListInfo(filterList);
  }

  public boolean isEmpty() {
    return CollectionUtils.isEmpty(listItems);
  }

  @Override
  public Iterator<ListItemInfo> iterator() {
    return listItems.iterator();
  }
}
