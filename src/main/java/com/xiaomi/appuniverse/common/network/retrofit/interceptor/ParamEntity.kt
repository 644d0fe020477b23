/*
 * Bundles one request's parameters, URL, HTTP method and flags into a mutable record; the form
 * body builder stays null unless set, and the method defaults to GET.
 */
package com.xiaomi.appuniverse.common.network.retrofit.interceptor

import com.xiaomi.appuniverse.common.network.connection.Parameter

import okhttp3.FormBody

data class ParamEntity(
    var parameter: Parameter = Parameter(),
    var formBodyBuilder: FormBody.Builder? = null,
    var url: String = "",
    var paramConfig:ParamConfig = ParamConfig(),
    var method:String = "GET"
)
