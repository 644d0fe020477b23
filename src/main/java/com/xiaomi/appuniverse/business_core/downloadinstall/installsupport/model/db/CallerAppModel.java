/*
 * Stores, for each calling app identified by package and signature, whether it may install other
 * apks: an allow-all flag, saved white and black list counts, and a one-to-many list of
 * InstallApkModel entries. isGrantPermission reads these fields together to decide for one target
 * apk. equals and hashCode use only package and signature, so two rows for the same caller compare
 * equal whatever their lists hold.
 */
package com.xiaomi.appuniverse.business_core.downloadinstall.installsupport.model.db;

import com.litesuits.orm.db.enums.Relation;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.MapCollection;
import com.litesuits.orm.db.annotation.Mapping;
import com.litesuits.orm.db.annotation.Table;

import java.util.ArrayList;
import java.util.List;

@Table(DatabaseContract.CallerApp.TABLE)
public class CallerAppModel extends BaseModel {
    public static final int ALLOW_ALL = 1;
    public static final int NOT_ALLOW_ALL = 0;

    @Column(DatabaseContract.CallerApp.PACKAGE)
    private String mPackage;
    @Column(DatabaseContract.CallerApp.ALLOW_ALL)
    private int mAllowAll;
    /**
     * These counts are stored values, not derived from mApkModels, and isGrantPermission trusts
     * them to tell whether a white list exists.
     */
    @Column(DatabaseContract.CallerApp.WHITE_COUNT)
    private int mWhiteCount;
    @Column(DatabaseContract.CallerApp.BLACK_COUNT)
    private int mBlackCount;

    /**
     * Entries from the install_app table owned by this caller; isGrantPermission calls size() on
     * this list after the allow-all check, so it has to be loaded.
     */
    @Column
    @MapCollection(value = ArrayList.class)
    @Mapping(Relation.OneToMany)
    private List<InstallApkModel> mApkModels;

    @Column(DatabaseContract.CallerApp.SIGNATURE)
    private String mSignature;

    public String getPackage() {
        return mPackage;
    }

    public void setPackage(String packageName) {
        mPackage = packageName;
    }

    public int getAllowAll() {
        return mAllowAll;
    }

    public void setAllowAll(int allowAll) {
        mAllowAll = allowAll;
    }

    public int getWhiteCount() {
        return mWhiteCount;
    }

    public void setWhiteCount(int whiteCount) {
        mWhiteCount = whiteCount;
    }

    public int getBlackCount() {
        return mBlackCount;
    }

    public void setBlackCount(int blackCount) {
        mBlackCount = blackCount;
    }

    public List<InstallApkModel> getApkModels() {
        return mApkModels;
    }

    public void setApkModels(List<InstallApkModel> apkModels) {
        mApkModels = apkModels;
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

        if (null == o || CallerAppModel.class != o.getClass()) return false;

        CallerAppModel that = (CallerAppModel)o;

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

    public boolean isGrantPermission(String packageName, String signature) {
        // Builds a probe with only package and signature so InstallApkModel.equals can find the
        // stored entry; its type is ignored by equals.
        InstallApkModel install = new InstallApkModel();
        install.setPackage(packageName);
        install.setSignature(signature);

        if (ALLOW_ALL == mAllowAll) {
            //allow all
            return true;
        }

        if (mApkModels.size() == 0) {
            return false;
        }

        // The first entry with the same package and signature decides: WHITE grants and any other
        // type refuses.
        for (InstallApkModel model : mApkModels) {
            if (model.equals(install)) {
                return model.isGrantPermission();
            }
        }

        // only a black list exists and the apk is not on it
        if (0 == mWhiteCount && 0 != mBlackCount) {
            return true;
        }

        // Reached for an unlisted apk when a white list exists or both counts are zero; for
        // example, whiteCount 1 and blackCount 0 refuses it, while whiteCount 0 and blackCount 2
        // is allowed above.
        return false;
    }
}
