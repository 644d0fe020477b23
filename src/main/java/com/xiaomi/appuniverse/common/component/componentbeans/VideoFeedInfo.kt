/*
 * Holds the display data for one video or live feed item and decides which parts of its card are
 * shown. Each needShow check is true only when its string field is non-null and non-empty, so the
 * "" and null defaults both hide that part. The item passes "collection" to BaseNativeBean and
 * builds its RefInfo only from the arguments it is given. isExposed and position are declared in
 * the body, so the generated equals, hashCode and copy ignore them.
 */
package com.xiaomi.appuniverse.common.component.componentbeans

import com.xiaomi.appuniverse.model.RefInfo

/**
 * Every property except anchorName is var, so it can be filled in after construction.
 */
data class VideoFeedInfo(
    var videoUrl : String? = "",                       // 视频链接
    var image : String? = "",                          // 视频封面
    var title : String? = null,                        // 视频标题
    var setInfo : String? = null,                      // 视频分集信息
    var hotInfo : String? = null,                      // 视频热度信息
    var description : String? = "",                    // 视频描述
    var updateInfo : String? = "",                     // 视频更新信息
    var topInfo : String? = null,                      // 视频置顶信息
    var locationInfo : String? = null,                 // 视频定位信息
    var tagInfo : String? = null,                      // Tag标签信息
    var liveUrl : String? = null,                      // 直播链接信息
    var liveCover : String? = "",                      // 直播封面
    val anchorName : String? = "",                     // 主播名称
    var anchorAvatar : String? = "",                   // 主播头像
    var anchorPlatform : String? = "",                 // 主播来源
    var showType : Int = 1,                            // 展示形式
    var recQueue : String? = null,
    var source : String? = null,                       // 数据来源
    var showBottomStyle : Boolean? = true,             // 是否展示底部样式
    var gameNodeTypeText : String? = "",               // 节点名称
    var gameNodeTag : String? = null,                  // 节点标识
    var id : String? = null,                           // 唯一性标识
    var subCategory : String? = null,
    var recommendType : String? = null,                // 推荐类型相关信息
    var recommendInfo : String? = null,                // 推荐信息
    var albumType: Int? = 0,                           // 专辑类型
    var recommendQueueDayPosition: String? = null,     // 天内排序
    var recommendQueueDay: String? = null,             // 天排序
    var playCount: Int? = 0                            // 播放量
) : BaseNativeBean("collection"){

    // 判断是否需要展示视频
    fun needShowVideo(): Boolean{
        // videoUrl defaults to "", so this stays false until a real URL is set.
        return !this.videoUrl.isNullOrEmpty()
    }

    // 判断直播相关
    fun needShowLive(): Boolean{
        // This is checked apart from videoUrl, so both this and needShowVideo can be true at once.
        return !this.liveUrl.isNullOrEmpty()
    }

    // 判断是否为普通内容模式
    fun isNormalContentType(): Boolean{
        // showBottomStyle must be exactly false; the default true, or null, gives false even when
        // showType is 1.
        return showType == 1 && showBottomStyle == false
    }

    // 判断gameNodeTypeText是否为空
    fun needShowTopTag():Boolean{
        return !this.gameNodeTypeText.isNullOrEmpty()
    }

    // 判断topInfo是否为空
    fun needShowTopInfo():Boolean{
        return !this.topInfo.isNullOrEmpty()
    }

    // 判断locationInfo是否为空
    fun needShowLocationInfo():Boolean{
        return !this.locationInfo.isNullOrEmpty()
    }

    // 判断tagInfo是否为空
    fun needShowTagInfo():Boolean{
        return !this.tagInfo.isNullOrEmpty()
    }

    // 判断来源是否为空
    fun needShowSource():Boolean{
        return !this.source.isNullOrEmpty()
    }

    // 初始化
    override fun initRefInfo(ref: String, refPosition: Long): RefInfo {
        // Neither argument is checked, and none of the item's own fields are used.
        return RefInfo(ref, refPosition)
    }

    // 校验
    override fun checkValid(): Boolean {
        // id defaults to null, so an item stays invalid until an id is set.
        return !this.id.isNullOrEmpty()
    }

    // 判断是否被上报过
    var isExposed: Boolean = false

    // 当前视频在列表中的位置
    var position: Int = -1
}
