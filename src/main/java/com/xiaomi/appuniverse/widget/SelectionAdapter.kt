/*
 * Joins both selection roles, so one adapter passes both type checks in
 * MarketEditableRecyclerView.setAdapter.
 */
package com.xiaomi.appuniverse.widget

import com.xiaomi.appuniverse.util.rvselection.SelectionPredicate

interface SelectionAdapter : SelectionPredicate, SelectionTrackerAdapter
