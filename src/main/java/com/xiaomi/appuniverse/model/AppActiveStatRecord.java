/*
 * Stores one activation record per package in the app_active_stat table through the ORM
 * annotations. The same record can cross process boundaries as a Parcelable. getInstance loads the
 * row keyed by package name, or returns a new unsaved record holding only that name when no row
 * exists; remove deletes the row. The parcel constructor, readFromParcel and writeToParcel must
 * keep one field order, because Parcel reads values by position.
 */
package com.xiaomi.appuniverse.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.litesuits.orm.db.enums.AssignType;
import com.xiaomi.appuniverse.common.db.Db;

import com.litesuits.orm.db.annotation.Column;
import com.litesuits.orm.db.annotation.PrimaryKey;
import com.litesuits.orm.db.annotation.Table;

@Table("app_active_stat")
public class AppActiveStatRecord extends DatabaseModel implements Parcelable {

    /**
     * The caller supplies this key, not the database; getInstance and remove both find rows by it.
     */
    @Column
    @PrimaryKey(AssignType.BY_MYSELF)
    public String packageName;

    @Column
    public int versionCode;

    @Column
    public String versionName;

    @Column
    public String installer;

    @Column
    public String channel;

    /**
     * 激活时间
     */
    @Column
    public long activeTime;

    /**
     * 是否是更新
     */
    @Column
    public boolean isUpdate;

    /**
     * 安装包的哈希值
     */
    @Column
    public String apkHash;

    /**
     * 应用安装的来源
     */
    @Column("install_ref")
    public RefInfo installRefInfo;

    /**
     * 应用激活的来源
     */
    @Column("active_ref")
    public RefInfo activeRefInfo;

    @Column
    public long firstInstallTime;

    @Column
    public long lastUpdateTime;

    /**
     * 激活流程的唯一ID
     */
    @Column
    public String traceId;

    @Column
    public String miuiActiveId;

    @Column
    public long miuiActiveTime;

    @Column
    public int activeType;

    @Column
    public int userId;

    /**
     * 数据库激活记录是否汇报onetrack
     */
    @Column
    public boolean isOneTrackReported;

    private AppActiveStatRecord() {
    }

    public AppActiveStatRecord(String pkg) {
        packageName = pkg;
    }

    /**
     * A new record is not inserted here; it exists only in memory until something saves it.
     */
    public static AppActiveStatRecord getInstance(String pkg) {
        AppActiveStatRecord instance = Db.MAIN.queryByPrimaryKey(AppActiveStatRecord.class, pkg);
        if (instance == null) {
            instance = new AppActiveStatRecord(pkg);
        }
        return instance;
    }

    public static void remove(String pkg) {
        Db.MAIN.deleteByPrimaryKey(AppActiveStatRecord.class, pkg);
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. The boolean travels as a byte,
     * and any nonzero value means true.
     */
    protected AppActiveStatRecord(Parcel in) {
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        installer = in.readString();
        channel = in.readString();
        activeTime = in.readLong();
        isUpdate = in.readByte() != 0;
        apkHash = in.readString();
        // Both ref infos are unparceled with the current thread's context class loader, which must
        // be able to load RefInfo.
        installRefInfo = in.readParcelable(Thread.currentThread().getContextClassLoader());
        activeRefInfo = in.readParcelable(Thread.currentThread().getContextClassLoader());
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        traceId = in.readString();
        miuiActiveId = in.readString();
        miuiActiveTime = in.readLong();
        activeType = in.readInt();
        userId = in.readInt();
    }

    /**
     * Same read sequence as the parcel constructor, but it fills an existing instance. A change to
     * the field order must be made here, in that constructor and in writeToParcel together.
     */
    public void readFromParcel(Parcel in){
        packageName = in.readString();
        versionCode = in.readInt();
        versionName = in.readString();
        installer = in.readString();
        channel = in.readString();
        activeTime = in.readLong();
        isUpdate = in.readByte() != 0;
        apkHash = in.readString();
        installRefInfo = in.readParcelable(Thread.currentThread().getContextClassLoader());
        activeRefInfo = in.readParcelable(Thread.currentThread().getContextClassLoader());
        firstInstallTime = in.readLong();
        lastUpdateTime = in.readLong();
        traceId = in.readString();
        miuiActiveId = in.readString();
        miuiActiveTime = in.readLong();
        activeType = in.readInt();
        userId = in.readInt();
    }

    /**
     * Prints only the identity and activation fields, not the version, hash, times or ref infos.
     */
    @Override
    public String toString() {
        return "AppActiveStatRecord{" +
                "packageName='" + packageName + '\'' +
                ", installer='" + installer + '\'' +
                ", miuiActiveId='" + miuiActiveId + '\'' +
                ", miuiActiveTime=" + miuiActiveTime +
                ", activeTime=" + activeTime +
                ", activeType=" + activeType +
                ", userId=" + userId +
                '}';
    }

    /**
     * Lets Parcel rebuild records through the protected parcel constructor and create typed arrays
     * of them.
     */
    public static final Creator<AppActiveStatRecord> CREATOR = new Creator<AppActiveStatRecord>() {
        @Override
        public AppActiveStatRecord createFromParcel(Parcel in) {
            return new AppActiveStatRecord(in);
        }

        @Override
        public AppActiveStatRecord[] newArray(int size) {
            return new AppActiveStatRecord[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write order is the contract both readers depend on. Adding or moving a field here
     * without the same change in the parcel constructor and readFromParcel shifts every later
     * value.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(packageName);
        dest.writeInt(versionCode);
        dest.writeString(versionName);
        dest.writeString(installer);
        dest.writeString(channel);
        dest.writeLong(activeTime);
        // Written as 1 or 0 because the readers decode it with readByte() != 0.
        dest.writeByte((byte) (isUpdate ? 1 : 0));
        dest.writeString(apkHash);
        dest.writeParcelable(installRefInfo, flags);
        dest.writeParcelable(activeRefInfo, flags);
        dest.writeLong(firstInstallTime);
        dest.writeLong(lastUpdateTime);
        dest.writeString(traceId);
        dest.writeString(miuiActiveId);
        dest.writeLong(miuiActiveTime);
        dest.writeInt(activeType);
        dest.writeInt(userId);
    }
}
