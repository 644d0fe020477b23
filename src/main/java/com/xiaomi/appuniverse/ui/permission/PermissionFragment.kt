/*
 * Shows the permission list for one app, whose id comes from the host activity's intent. After the
 * view is built, handleIntent resolves the app and loadPermissionInfo starts a request through
 * PermissionDataLoader, with this fragment as the listener. A loading view covers the list until
 * one of two callbacks arrives. loadSuccess maps the response into rows for PermissionListAdapter,
 * while loadError shows the failure state, whose retry button sends a new request.
 */
package com.xiaomi.appuniverse.ui.permission

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager

import com.xiaomi.appuniverse.R
import com.xiaomi.appuniverse.business_ui.permission.AppPermissionResponse
import com.xiaomi.appuniverse.common.view.NativeEmptyLoadingView
import com.xiaomi.appuniverse.model.AppInfo
import com.xiaomi.appuniverse.util.ExtraParser
import com.xiaomi.appuniverse.util.TextUtils

import miuix.recyclerview.widget.RecyclerView

import org.json.JSONObject

import retrofit2.Call

/**
 * 应用权限信息界面
 */
class PermissionFragment : Fragment(), PermissionDataLoader.PermissionLoadListener {
    private var mAppId: String? = null
    private var mAppInfo: AppInfo? = null
    lateinit var mListView: RecyclerView
    lateinit var mAdapter: PermissionListAdapter
    lateinit var mLoadingView: NativeEmptyLoadingView

    /**
     * Replaced by a fresh loader in onCreateView, which runs before any request, so the instance
     * created here never loads anything.
     */
    private var permissionDataManager = PermissionDataLoader()
    private var mCall: Call<JSONObject>? = null


    companion object {
        const val TAG = "PermissionFragment"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view: View =
            inflater.inflate(R.layout.permission_list_container, container, false)
        mListView = view.findViewById(R.id.list_view) as RecyclerView
        mListView.setBackgroundResource(R.color.app_detail_window_bg_color)
        mListView.layoutManager = LinearLayoutManager(activity)
        mListView.setSpringEnabled(false)
        mAdapter = PermissionListAdapter()
        mListView.adapter = mAdapter
        permissionDataManager = PermissionDataLoader()
        permissionDataManager.setPermissionLoadListener(this)
        mLoadingView = view.findViewById(R.id.empty_loading_view) as NativeEmptyLoadingView
        mLoadingView.setOnRetryButtonClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                loadPermissionInfo()
            }
        })
        return view
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the latest pending request so its callback does not run after the fragment is
        // destroyed.
        permissionDataManager.dispose()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // handleIntent must run first because loadPermissionInfo sends mAppInfo; if that stays
        // null the loader returns without calling back.
        handleIntent()
        loadPermissionInfo()
    }

    private fun handleIntent() {
        activity?.intent?.let {
            mAppId = ExtraParser.getStringFromIntent(it, "appId")
            if (TextUtils.isEmpty(mAppId)) {
                activity?.finish()
            }
            mAppInfo = AppInfo.getFromMemory(mAppId)
        }
    }

    @SuppressLint("CheckResult")
    private fun loadPermissionInfo() {
        if (mCall != null) {
            return
        }

        mLoadingView.visibility = View.VISIBLE
        mLoadingView.startLoading()
        permissionDataManager.loadPermissionData(mAppInfo)
    }

    override fun loadError() {
        mListView.visibility = View.GONE
        mLoadingView.loadFailedOrNoNetWork()
    }

    override fun loadSuccess(appPermissionResponse: AppPermissionResponse) {
        mLoadingView.loadSuccess()
        mListView.visibility = View.VISIBLE
        // Rows are built only while a context is attached. The true flag selects the full-screen
        // layout with group headers and a bottom item, and mAppInfo adds the app header row.
        context?.let {
            val items = permissionDataManager.mapRespondToViewItem(
                it,
                appPermissionResponse, true, mAppInfo
            )
            mAdapter.bindData(items)
            // bindData only swaps the list, so the adapter must be told to redraw here.
            mAdapter.notifyDataSetChanged()
        }
    }
}
