/*
 * One white or black list entry for a target apk, identified by package and signature. Equality
 * and hashing ignore type and id, so CallerAppModel can look up an entry with a probe that carries
 * only package and signature, then read the stored entry's type through isGrantPermission.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.Table;

@Table(DatabaseContract.InstallApp.TABLE)
public class InstallApkModel extends BaseModel {
    public static final int WHITE = 0;
    public static final int BLACK = 1;
    @Column(DatabaseContract.InstallApp.PACKAGE)
    private String mPackage;

    /**
     * WHITE or BLACK; a new instance defaults to 0, which is WHITE.
     */
    @Column(DatabaseContract.InstallApp.TYPE)
    private int mType;

    @Column(DatabaseContract.InstallApp.SIGNATURE)
    private String mSignature;

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String apkPackage) {
        mPackage = apkPackage;
    }

    public int getType() {
        return mType;
    }

    public void setType(int type) {
        mType = type;
    }

    public String getSignature() {
        return mSignature;
    }

    public void setSignature(String signature) {
        mSignature = signature;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (null == o || InstallApkModel.class != o.getClass()) return false;

        InstallApkModel that = (InstallApkModel)o;

        if (null != mPackage ? !mPackage.equals(that.mPackage) : null != that.mPackage) {
            return false;
        }

        return null != mSignature ? mSignature.equals(that.mSignature) : null == that.mSignature;
    }

    @Override
    public int hashCode() {
        int result = null != mPackage ? mPackage.hashCode() : 0;
        result = 31 * result + (null != mSignature ? mSignature.hashCode() : 0);
        return result;
    }

    /**
     * Only WHITE grants; BLACK or any other stored value refuses.
     */
    public boolean isGrantPermission() {
        return mType == WHITE;
    }
}
