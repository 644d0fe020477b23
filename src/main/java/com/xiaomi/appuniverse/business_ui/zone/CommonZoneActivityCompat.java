/*
 * Subclass that behaves exactly like CommonZoneActivity and adds no members.
 */
package com.xiaomi.appuniverse.business_ui.zone;

public class CommonZoneActivityCompat extends CommonZoneActivity {
}
