/*
 * Holds one AppListRepository and passes its paged app list on; initRepository must be called
 * before getAppList because the repository is lateinit, and each call replaces the repository, so
 * LiveData obtained earlier still comes from the old one.
 */
package com.xiaomi.appuniverse.ui.applist

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.xiaomi.appuniverse.common.network.retrofit.response.bean.AppJsonInfo

import androidx.paging.PagedList

class AppListViewModel(application: Application) : AndroidViewModel(application) {

    private lateinit var  mAppListRepository: AppListRepository

    fun getAppList(): LiveData<PagedList<AppJsonInfo>>{
        return mAppListRepository.mPagedAppInfo
    }

    fun initRepository(loadType: AppListRepository.TYPE, params: AppListRepository.Params){
        mAppListRepository = AppListRepository()
        mAppListRepository.initData(loadType, params)
    }
}
