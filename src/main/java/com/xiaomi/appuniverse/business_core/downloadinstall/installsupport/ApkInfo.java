/*
 * Resolves an APK referenced by a Uri into a readable local file and reads its package name and
 * signature, so the installer can compare the APK with the calling app. prepare must run first,
 * because it sets the file, package name and signature that the getters, isSameSignature and
 * toString read. A content Uri is copied into a temporary file in the app cache dir, and
 * cleanApkFile removes that copy later. A file Uri is used in place.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.xiaomi.appuniverse.util.FileUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.PkgUtils;
import com.xiaomi.appuniverse.util.UiThreadEventChecker;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

public class ApkInfo
{
    private final Uri mApkUri;
    private final Context mContext;

    /**
     * Set by prepare and null until then, so getApkUri and toString depend on prepare having run.
     */
    private File mApk;
    /**
     * Null until prepare succeeds, and isSameSignature returns false for any input while it is
     * null.
     */
    private String mApkSignature;
    private String mApkPackageName;

    public ApkInfo(Context context, Uri apkUri)
    {
        this.mContext = context;
        this.mApkUri = apkUri;
    }

    /**
     * Returns a File for a file Uri that has a path, a fresh temp copy for a content Uri, and null
     * for any other scheme or for a file Uri without a path.
     */
    private File getApkFile(Uri apkUri)
    {
        File apkFile = null;
        if ("file".equals(apkUri.getScheme()) && apkUri.getPath() != null)
        {
            apkFile = new File(apkUri.getPath());
        }
        else if ("content".equals(apkUri.getScheme()))
        {
            try
            {
                File localCacheDir = this.mContext.getCacheDir();
                // With a null suffix, createTempFile gives the name a .tmp ending, which is the
                // ending cleanApkFile checks before it deletes anything.
                apkFile = File.createTempFile(UUID.randomUUID().toString(),
                        null, localCacheDir);

                InputStream inputStream = this.mContext.getContentResolver().openInputStream(apkUri);
                // When the resolver gives no stream, the still-empty temp file is returned as is.
                if (inputStream == null)
                {
                    return apkFile;
                }
                byte[] buffer = new byte[65536];

                UiThreadEventChecker.Companion.checkEventIfUiThread();

                // Copy the content into a temporary file in the cache dir
                try (BufferedInputStream bufferedInputStream = new BufferedInputStream(inputStream))
                {
                    try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
                            new FileOutputStream(apkFile)))
                    {
                        while (true)
                        {
                            int contentLength = bufferedInputStream.read(buffer);
                            if (contentLength == -1)
                            {
                                break;
                            }
                            bufferedOutputStream.write(buffer, 0, contentLength);
                            bufferedOutputStream.flush();
                        }
                    }
                }
            }
            catch (IOException e)
            {
                Log.w("MarketInstallerService", "Fail to copy "
                        + apkUri + " to temp file.", e);
                // The reference to the deleted file is still returned, and prepare rejects it
                // because a missing file cannot be read.
                if (apkFile != null && apkFile.exists())
                {
                    apkFile.delete();
                }
            }
        }
        return apkFile;
    }

    public void cleanApkFile()
    {
        File file = this.mApk;
        // The .tmp check limits deletion to files named like the temp copies from getApkFile, so a
        // file Uri supplied by the caller is left in place unless its name also ends in .tmp.
        if ((file != null) && file.isFile() && file.getName().endsWith(".tmp"))
        {
            boolean delete = file.delete();
            Log.i("MarketInstallerService", "Clean apk file " + file.getName() + " " + delete);
        }
    }

    public void deleteCacheAPKFile() {
        // Removes the file at the original Uri's path, but only when FileUtils reports that path
        // as inside a cache dir.
        String path = this.mApkUri.getPath();
        if (FileUtils.isCacheDir(path)) {
            FileUtils.remove(path);
        }
    }

    public String getApkPackageName()
    {
        return this.mApkPackageName;
    }

    public String getApkSignature()
    {
        return this.mApkSignature;
    }

    public Uri getApkUri()
    {
        // Points at the resolved file rather than the original Uri, so it reflects what prepare
        // produced.
        return Uri.fromFile(this.mApk);
    }

    public boolean isSameSignature(String signature)
    {
        String apkSignature = this.mApkSignature;
        return apkSignature != null && apkSignature.equals(signature);
    }

    public boolean prepare()
    {
        this.mApk = getApkFile(this.mApkUri);
        File file = this.mApk;
        if (file == null || !file.canRead())
        {
            return false;
        }
        // 64 is PackageManager.GET_SIGNATURES, so the returned info carries the signatures that
        // loadPkgSignature reads.
        PackageInfo packageArchiveInfo = PkgUtils.getPackageArchiveInfo(this.mApk.getAbsolutePath(), 64);
        if (packageArchiveInfo == null)
        {
            return false;
        }
        this.mApkPackageName = packageArchiveInfo.packageName;
        this.mApkSignature = PkgUtils.loadPkgSignature(packageArchiveInfo);
        return true;
    }

    @Override
    public String toString()
    {
        return "ApkInfo{mApkUri=" + getApkUri() + ", mApkPackageName='" + getApkPackageName() + "', mApkSignature='" + getApkSignature() + "'}";
    }
}
