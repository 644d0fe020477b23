/*
 * Fetches an app's permission list from the server and turns it into the rows of a permission
 * screen or dialog. loadPermissionData builds the request from the app's package name and version
 * code. It keeps only permissions that are forced or found in the locally loaded permission map,
 * and hands the result to the registered PermissionLoadListener on the main thread. The caller
 * then passes that response to mapRespondToViewItem to build display items. The listener must be
 * set before loading, and dispose cancels the request held in disposable.
 */
package com.xiaomi.appuniverse.ui.permission

import android.content.Context

import com.xiaomi.appuniverse.AppGlobals
import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.permission.AppPermissionInfo
import com.xiaomi.appuniverse.business_ui.permission.AppPermissionResponse
import com.xiaomi.appuniverse.business_ui.permission.Permission
import com.xiaomi.appuniverse.business_ui.permission.PermissionLoader
import com.xiaomi.appuniverse.common.network.connection.Parameter
import com.xiaomi.appuniverse.common.network.retrofit.repository.DefaultRepository
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.Constants
import com.xiaomi.appuniverse.util.Log

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.schedulers.Schedulers

class PermissionDataLoader() {
    /**
     * Each load call replaces this, so dispose cancels only the latest request.
     */
    var disposable: Disposable? = null
    /**
     * Stays null until setPermissionLoadListener is called; results that arrive while it is null
     * are dropped without notice.
     */
    private var listener: PermissionLoadListener? = null

    companion object {
        const val TAG = "PermissionDataLoader"
    }

    fun dispose() {
        if (disposable != null && !disposable!!.isDisposed) {
            disposable!!.dispose()
        }
    }

    /**
     * A null appInfo returns without a request or any listener callback, so the caller gets
     * neither success nor error.
     */
    fun loadPermissionData(appInfo: AppInfo?) {
        if (appInfo == null) {
            return
        }
        val parameter = Parameter()
        parameter.add("packageName", appInfo.packageName)
        parameter.add("versionCode", appInfo.versionCode)
        // Filled when the request is subscribed, before the response arrives, and read later by
        // the map step.
        var permissionMap: Map<String, Permission>? =
            null

        disposable = DefaultRepository().commonServiceApi.getAppPermissionInfo(
            Constants.APP_PERMISSION_INFO_URL, parameter.params
        )
            .doOnSubscribe(Consumer<Disposable> {
                // Runs at subscription time on the io thread, because the subscribeOn below sets
                // where subscription happens.
                permissionMap = PermissionLoader.getAllPermissions(
                    AppGlobals.getContext()
                )
            })
            .firstOrError()
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .map(Function<AppPermissionResponse, AppPermissionResponse> {
                val list = ArrayList<AppPermissionInfo>()
                for (appPermissionInfo in it.permissionInfoList) {
                    if (appPermissionInfo.forceDisplay || permissionMap?.get(appPermissionInfo.name) != null) {
                        // Entries whose custom value is 1 get a leading space added to their
                        // description, changing the response object in place.
                        if (appPermissionInfo.custom == 1) {
                            appPermissionInfo.description = " " + appPermissionInfo.description
                        }
                        list.add(appPermissionInfo)
                    }
                }
                // The filtered list replaces the response's own list, and that same response
                // object is passed on.
                it.permissionInfoList = list
                it
            }).subscribeBy(
            onError = { e ->
                Log.e(TAG, "request failed! e = ${e.message}")
                listener?.loadError()
            },
            onSuccess = { response: AppPermissionResponse ->
                listener?.loadSuccess(response)
                Log.i(TAG, "request success")
            }
        )
    }

    /**
     * Builds rows in a fixed order: optional app header, sensitive permissions (type 1) grouped by
     * category, base permissions (any other type) in one group, then a bottom item. needMoreInfo
     * true selects full-screen items with group headers and a bottom item; false selects dialog
     * items without them. Example: A(type 1, cam), B(type 1, loc), C(type 0), categoryOrder [loc,
     * cam], an appInfo and needMoreInfo true give HeaderItem, GroupHeaderItem, loc, cam,
     * GroupHeaderItem, base GroupItem, GroupBottomItem.
     */
    fun mapRespondToViewItem(
        context: Context,
        respond: AppPermissionResponse,
        needMoreInfo: Boolean,
        appInfo: AppInfo? = null
    ): List<AppPermissionBaseItem> {
        val basePermissionList = ArrayList<AppPermissionInfo>()
        val sensitivePermissionList = ArrayList<AppPermissionInfo>()

        for (permission in respond.permissionInfoList) {
            if (permission.type == 1) {
                sensitivePermissionList.add(permission)
            } else {
                basePermissionList.add(permission)
            }
        }
        val resultList = ArrayList<AppPermissionBaseItem>()
        if (appInfo != null) {
            resultList.add(HeaderItem(appInfo))
        }

        if (sensitivePermissionList.size > 0) {
            if (needMoreInfo) {
                val title =
                    context.resources.getString(R.string.permission_sensitive_group_title)
                val subTitle =
                    context.resources.getString(R.string.permission_sensitive_group_subtitle_title)
                resultList.add(GroupHeaderItem(title, subTitle))
            }

            // One item per category, created the first time that category appears; permissions
            // keep their response order inside each category.
            val itemMap = HashMap<String, GroupItem>()
            for (permission in sensitivePermissionList) {
                var item = itemMap[permission.category]
                if (item == null) {
                    item = if (needMoreInfo) {
                        GroupItem(permission.category, ArrayList())
                    } else {
                        GroupItemForDialog(permission.category, ArrayList())
                    }
                    itemMap[permission.category] = item
                }
                item.permissionts.add(permission)
            }
            // Only categories named in categoryOrder are shown, in that order; a sensitive
            // category missing from it is dropped, and a name listed twice adds the same item
            // twice.
            for (categoryOrder in respond.categoryOrder) {
                itemMap[categoryOrder]?.let {
                    resultList.add(it)
                }
            }
        }
        if (basePermissionList.size > 0) {
            if (needMoreInfo) {
                val title =
                    context.resources.getString(R.string.permission_base_group_title)
                val subTitle =
                    context.resources.getString(R.string.permission_base_group_subtitle_title)
                resultList.add(GroupHeaderItem(title, subTitle))
            }
            // The full-screen base group has an empty category name and takes its title from the
            // header above; the dialog version carries the base group title itself.
            resultList.add(
                if (needMoreInfo) GroupItem(
                    "",
                    basePermissionList
                ) else GroupItemForDialog(
                    context.resources.getString(
                        R.string.permission_base_group_title
                    ), basePermissionList
                )
            )
        }

        // With an appInfo the header alone makes the list non-empty, so the bottom item is added
        // even when there are no permissions.
        if (!resultList.isEmpty() && needMoreInfo) {
            resultList.add(GroupBottomItem())
        }
        return resultList
    }

    /**
     * Must be called before loadPermissionData, or that request's result has nowhere to go.
     */
    fun setPermissionLoadListener(listener: PermissionLoadListener) {
        this.listener = listener
    }

    interface PermissionLoadListener {
        fun loadSuccess(appPermissionResponse: AppPermissionResponse)

        fun loadError()
    }
}
