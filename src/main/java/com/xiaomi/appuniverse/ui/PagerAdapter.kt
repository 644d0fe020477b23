/*
 * Lets a list adapter receive the loader that fetches its pages.
 */
package com.xiaomi.appuniverse.ui

import com.xiaomi.appuniverse.loader.IPagerLoader

interface PagerAdapter {
    fun setPagerLoader(pagerLoader: IPagerLoader)
}
