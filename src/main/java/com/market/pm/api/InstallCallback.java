/*
 * Callback contract for reporting package install results, service death and refusals.
 */
package com.market.pm.api;

public interface InstallCallback extends ApiMarker {

    void packageInstalled(String packageName, int code);

    void onServiceDead();

    void onRefuseInstall(String packageName, int reason);
}
