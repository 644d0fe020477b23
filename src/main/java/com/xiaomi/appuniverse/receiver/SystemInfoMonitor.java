/*
 * Exposes BaseSystemInfoMonitor under this name without adding or overriding members.
 */
package com.xiaomi.appuniverse.receiver;

public class SystemInfoMonitor extends BaseSystemInfoMonitor {

}
