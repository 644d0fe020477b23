package com.xiaomi.appuniverse.ui;

/**
 * A page that lists one category; items in it add the category id to their ref.
 */
public interface ICategoryPage {

    String getCategoryId();
}
