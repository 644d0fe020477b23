/*
 * Carries an apply status code that may be null.
 */
package com.xiaomi.appuniverse.business_ui.search

class ApplyStatusEvent(var applyStatus: Int?)
