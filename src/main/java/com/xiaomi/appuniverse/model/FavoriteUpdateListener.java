/*
 * Callback that receives a boolean favorite state through onFavoriteChanged.
 */
package com.xiaomi.appuniverse.model;

public interface FavoriteUpdateListener {
    void onFavoriteChanged(boolean isFavorite);
}
