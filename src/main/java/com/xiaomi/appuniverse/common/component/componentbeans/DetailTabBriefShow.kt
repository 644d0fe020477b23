/*
 * Holds the brief details shown on an app detail tab (description, publisher, change log, version,
 * permissions and privacy text) as a native component bean that passes "app_info" to
 * BaseNativeBean and reports its type as detailBriefShow. Both initRefInfo overloads set up
 * tracking. One builds a RefInfo around the id. The other copies appId and packageName from the
 * page's ref info onto the item's ref info. writeToParcel and CREATOR must keep the same field
 * order for the bean to survive a Parcel round trip.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import android.os.Parcel
import android.os.Parcelable
import com.xiaomi.appuniverse.common.component.base.INativeFragmentContext
import com.xiaomi.appuniverse.model.RefInfo
import com.xiaomi.appuniverse.ui.BaseFragment
import com.xiaomi.appuniverse.util.NonNullMap
import java.util.HashMap

data class DetailTabBriefShow(
    val briefShow: String? = null,
    val publisherName: String? = null,
    val changeLog: String? = null,
    val updateTime: Long? = null,
    val versionName: String? = null,
    val displayName: String? = null,
    val introduction: String? = null,
    val id: Long? = null,
    val permissionIds: String? = null,
    val privacyUrl: String? = null,
    val appPrivacy: String? = null,
) : BaseNativeBean("app_info"), Parcelable {

    /**
     * Starts from a RefInfo carrying ref, position and id; only a non-null id adds local tracking
     * params, with item_id set to the id and item_name fixed to detailBrief.
     */
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        return RefInfo(ref, refPosition).addId(id).apply {
            id?.let {
                addLocalOneTrackParams(NonNullMap<String, Any>(HashMap()).apply {
                    put("item_id", it)
                    put("item_name", "detailBrief")
                })
            }
        }
    }

    override fun initRefInfo(
        iNativeContext: INativeFragmentContext<BaseFragment>,
        refPosition: Long,
        pos: String?
    ) {
        // The base setup runs before getItemRefInfo() is read; the item then takes appId and
        // packageName from the page's ref info.
        super.initRefInfo(iNativeContext, refPosition, pos)
        getItemRefInfo().addExtraParam(
            "appId",
            iNativeContext.pageRefInfo.getExtraParam("appId")
        )
            .addExtraParam(
                "packageName",
                iNativeContext.pageRefInfo.getExtraParam("packageName")
            )
    }

    /**
     * Valid whatever fields are null.
     */
    override fun checkValid(): Boolean = true

    override val componentType: String get() = "detailBriefShow"

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(briefShow)
        parcel.writeString(publisherName)
        parcel.writeString(changeLog)
        // A nullable Long is written as a presence int, then the value only if present: null
        // writes 0, while 42 writes 1 then 42.
        updateTime?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(versionName)
        parcel.writeString(displayName)
        parcel.writeString(introduction)
        id?.let {
            parcel.writeInt(1)
            parcel.writeLong(it)
        } ?: parcel.writeInt(0)
        parcel.writeString(permissionIds)
        parcel.writeString(privacyUrl)
        parcel.writeString(appPrivacy)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<DetailTabBriefShow> {
            override fun createFromParcel(parcel: Parcel): DetailTabBriefShow {
                // Arguments are positional, so the reads must match both the write order and the
                // constructor order.
                return DetailTabBriefShow(
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString(),
                    if (parcel.readInt() == 0) null else parcel.readLong(),
                    parcel.readString(),
                    parcel.readString(),
                    parcel.readString()
                )
            }

            override fun newArray(size: Int): Array<DetailTabBriefShow?> {
                return arrayOfNulls(size)
            }
        }
    }
}
