/*
 * Integer result codes for a load: zero means success, and each kind of failure has its own
 * negative value.
 */
package com.xiaomi.appuniverse.model;

public class LoadError {

  public static final int SUCCESS = 0;
  public static final int NETWORK_ERROR = -1;
  public static final int SERVER_ERROR = -2;
  public static final int AD_TIMEOUT = -3;
  public static final int WEB_URL_TIMEOUT = -4;
  public static final int PARTITIAL_FAILED = -5;
  public static final int LOAD_URL_FAILED = -6;

}
