/*
 * Holds a privacy policy version number and the message text for that version.
 */
package com.xiaomi.appuniverse.business_ui.useragreement.privacy_update

data class PrivacyUpdateData(val version: Int, val message: String)
