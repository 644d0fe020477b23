/*
 * Empty marker event posted after MineViewState changes a summary counter.
 */
package com.xiaomi.appuniverse.business_ui.main.mine.vm

class MineSummaryEventBean
