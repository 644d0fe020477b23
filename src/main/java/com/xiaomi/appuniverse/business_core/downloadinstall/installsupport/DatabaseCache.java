/*
 * Holds the install permission config downloaded from the server in one shared in-memory instance,
 * CACHE. tryUpdateDatabaseCache fetches the config through NetworkImpl and converts each caller
 * entry, with its white and black APK lists, into model objects. It then swaps the whole
 * ConfigModel in at once. getCallerAppInfo reads that model to find the entry for a caller's
 * package and signature. A failed or invalid fetch leaves the previous model in place, and nothing
 * is stored until the first successful fetch.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db.CallerAppModel;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db.ConfigModel;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db.InstallApkModel;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.ApkPackageInfoDTO;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.InstallPermissionDTO;
import com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.dto.InstallPermissionItemDTO;
import com.xiaomi.appuniverse.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class DatabaseCache
{
    private static final String TAG = "MarketInstallerService";
    /**
     * The single shared instance; the constructor is private, so all access goes through this
     * field.
     */
    static DatabaseCache CACHE = new DatabaseCache();
    private transient ConfigModel mConfigModel;
    private transient boolean isDirty;

    private DatabaseCache()
    {
    }

    /**
     * Returns the current model reference, or null before any successful update.
     */
    private synchronized ConfigModel loadCache()
    {
        return mConfigModel;
    }

    /**
     * Returns null when no model is loaded or no entry matches. Matching uses
     * CallerAppModel.equals against a probe that carries packageName and signature, in a linear
     * scan in list order, so the first equal entry wins.
     */
    CallerAppModel getCallerAppInfo(String packageName, String signature)
    {
        CallerAppModel callerAppModel;
        ConfigModel configModel = loadCache();
        if (configModel == null)
        {
            return null;
        }
        if (System.currentTimeMillis() < configModel.getExpireTime())
        {
            return null;
        }
        CallerAppModel targetModel = new CallerAppModel();
        targetModel.setPackage(packageName);
        targetModel.setSignature(signature);
        Iterator<CallerAppModel> it = configModel.getCallerAppInfos().iterator();
        while (true)
        {
            if (!it.hasNext())
            {
                callerAppModel = null;
                break;
            }
            callerAppModel = it.next();
            if (targetModel.equals(callerAppModel))
            {
                break;
            }
        }
        return callerAppModel;
    }

    /**
     * An IOException, a null permission block or a failed isValidValue check each logs and returns
     * without touching mConfigModel.
     */
    void tryUpdateDatabaseCache()
    {
        InstallPermissionDTO installPermissionDTO;
        NetworkImpl network = new NetworkImpl();
        try
        {
            installPermissionDTO = network.getPermissionConfig().installPermission;
        } 
        catch (IOException e)
        {
            Log.w(TAG, "", e);
            return;
        }
        if (installPermissionDTO == null)
        {
            Log.i(TAG, "Permission config is null, maybe json is broken.");
            return;
        }
        if (installPermissionDTO.isValidValue())
        {
            List<InstallPermissionItemDTO> installPermissionItem = installPermissionDTO.getInstallPermissionItem();

            ConfigModel configModel = new ConfigModel();
            configModel.setSavedTime(System.currentTimeMillis());
            // cacheTime is stored unchanged as the expire time.
            configModel.setExpireTime(installPermissionDTO.cacheTime);

            ArrayList<CallerAppModel> callerAppModels = new ArrayList<>();
            for (InstallPermissionItemDTO installPermissionItemDTO : installPermissionItem)
            {
                CallerAppModel callerAppModel = new CallerAppModel();
                callerAppModel.setPackage(installPermissionItemDTO.callerPackageName);
                callerAppModel.setSignature(installPermissionItemDTO.callerReleaseKeyHash);
                // allowAll is stored as 1 or 0, and a missing list counts as 0. For example, an
                // item with two white entries and no black list gets whiteCount 2 and blackCount
                // 0.
                callerAppModel.setAllowAll(installPermissionItemDTO.allowAll ? 1 : 0);
                List<ApkPackageInfoDTO> whiteList = installPermissionItemDTO.whiteList;
                callerAppModel.setWhiteCount(whiteList == null ? 0 : whiteList.size());
                List<ApkPackageInfoDTO> blackList = installPermissionItemDTO.blackList;
                callerAppModel.setBlackCount(blackList == null ? 0 : blackList.size());

                // White entries go in first with type 0, then black entries with type 1, all in
                // one list, so the type field is the only thing that separates them.
                ArrayList<InstallApkModel> apkModels = new ArrayList<>();
                List<ApkPackageInfoDTO> whiteApkPackages = installPermissionItemDTO.whiteList;
                if (whiteApkPackages != null)
                {
                    for (ApkPackageInfoDTO apkPackageInfoDTO : whiteApkPackages)
                    {
                        InstallApkModel installApkModel = new InstallApkModel();
                        installApkModel.setPackage(apkPackageInfoDTO.packageName);
                        installApkModel.setSignature(apkPackageInfoDTO.releaseKeyHash);
                        installApkModel.setType(0);
                        apkModels.add(installApkModel);
                    }
                }
                List<ApkPackageInfoDTO> blackApkPackages = installPermissionItemDTO.blackList;
                if (blackApkPackages != null)
                {
                    for (ApkPackageInfoDTO apkPackageInfoDTO : blackApkPackages)
                    {
                        InstallApkModel installApkModel = new InstallApkModel();
                        installApkModel.setPackage(apkPackageInfoDTO.packageName);
                        installApkModel.setSignature(apkPackageInfoDTO.releaseKeyHash);
                        installApkModel.setType(1);
                        apkModels.add(installApkModel);
                    }
                }
                callerAppModel.setApkModels(apkModels);
                callerAppModels.add(callerAppModel);
            }
            configModel.setCallerAppInfos(callerAppModels);
            // Replaces the previous model as a whole, and entries from the earlier model are not
            // merged in.
            mConfigModel = configModel;
            Log.i(TAG, "prepare save install guard config, contain "
                    + configModel.getCallerAppInfos().size() + " caller package info.");

            return;
        }
        // Reached only when isValidValue fails; the log shows the received value next to the
        // expected md5 field.
        Log.w(TAG, String.format("Invalid value, md5(%s) not match %s.", installPermissionDTO.value, installPermissionDTO.md5));
    }
}
