/*
 * Parcels an image string and an optional nested UI config. The nested object's presence is marked
 * with 1 or 0 before its contents are handed to UiConfig's own parcel methods.
 */
package com.xiaomi.appuniverse.common.network.retrofit.response.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * @description: 拉起小卡片的配置
 */
data class MiniCardConfig(
    val image: String? = null,
    val detailUiConfig: UiConfig? = null
):Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(image)
        if (detailUiConfig != null) {
            parcel.writeInt(1)
            detailUiConfig.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MiniCardConfig> {
        override fun createFromParcel(parcel: Parcel): MiniCardConfig {
            return MiniCardConfig(
                parcel.readString(),
                if (parcel.readInt() != 0) UiConfig.CREATOR.createFromParcel(parcel) else null
            )
        }

        override fun newArray(size: Int): Array<MiniCardConfig?> {
            return arrayOfNulls(size)
        }
    }
}
