/*
 * RxJava mapping step for Retrofit responses. apply returns the body of a successful response.
 * Otherwise it throws ConnectionException with a NetworkError chosen from the HTTP status. For a
 * 401 it first asks LoginManager to invalidate and reacquire the auth token.
 */
package com.xiaomi.appuniverse.common.network.retrofit

import com.xiaomi.appuniverse.common.network.connection.Connection
import com.xiaomi.appuniverse.common.network.connection.ConnectionException
import com.xiaomi.appuniverse.util.Log
import com.xiaomi.xmsf.account.LoginManager
import io.reactivex.functions.Function
import retrofit2.Response

/**
 * 统一处理Retrofit异常结果 & 具体订阅结果
 *
 */
class ApiResponseFunc<T> : Function<Response<T>, T> {

    val TAG: String = "Retrofit"

    /**
     * Declared as Nothing because every branch throws. It is called only when isSuccessful is
     * false, so 1xx codes and any 4xx other than 401 fall to UNKNOWN_ERROR. For example, 404 gives
     * UNKNOWN_ERROR, 302 gives REDIRECT and 503 gives SERVER_ERROR.
     */
    private fun handleErrorResponse(code: Int): Nothing {
        when (code) {
            in 300..399 -> {
                // redirect error
                Log.d(TAG, "Redirect: $code")
                throw ConnectionException(
                    Connection.NetworkError.REDIRECT,
                    "status code: $code"
                )
            }
            401 -> {
                // unauthorized error
                Log.d(TAG, "Http UnAuthorized Error: $code")
                // The token is invalidated before the throw, and the current call still fails with
                // AUTH_ERROR.
                LoginManager.getManager().invalidAuthTokenAndReacquire()
                throw ConnectionException(
                    Connection.NetworkError.AUTH_ERROR,
                    "status code: $code"
                )
            }
            in 500..599 -> {
                // server error
                Log.d(TAG, "Server Error: $code")
                throw ConnectionException(
                    Connection.NetworkError.SERVER_ERROR,
                    "status code: $code"
                )
            }
            else -> {
                // other error
                Log.d(TAG, "Other Http Error: $code")
                throw ConnectionException(
                    Connection.NetworkError.UNKNOWN_ERROR,
                    "status code: $code"
                )
            }
        }
    }

    override fun apply(response: Response<T>): T {
        if (!response.isSuccessful) {
            // not success
            handleErrorResponse(response.code())
        }

        // A successful response with no body, such as a 204, throws RESULT_ERROR instead of
        // returning null.
        if (response.body() == null) {
            // result empty
            throw ConnectionException(Connection.NetworkError.RESULT_ERROR)
        }

        return response.body()!!
    }
}
