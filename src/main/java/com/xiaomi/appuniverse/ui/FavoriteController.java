/*
 * Adds or removes one app from favorites after checking the account state. setAppInfo supplies the
 * app and a listener. tryProcessFavorite then does one of three things: asks for activation, shows
 * a login dialog whose success callback resumes the work, or calls processFavorite directly when
 * logged in. processFavorite flips the app's status: a favorited app is removed, an unfavorited
 * one added, and the default status sends nothing. Each request is optimistic: the new status and
 * listener call come before the network call. Any result but success puts the old status back and
 * tells the listener.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.xiaomi.appuniverse.MarketApp;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.common.network.connection.Connection;
import com.xiaomi.appuniverse.common.network.connection.ConnectionBuilder;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.model.AppInfo;
import com.xiaomi.appuniverse.model.FavoriteUpdateListener;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.FavoriteUtil;
import com.xiaomi.appuniverse.util.ThreadExecutors;
import com.xiaomi.xmsf.account.LoginManager;

import org.json.JSONObject;

public class FavoriteController {
    /**
     * Add and delete share these codes: 1 is success and -1 failure.
     */
    private static final int CODE_FAVORITE_SUCCESS = 1;
    private static final int CODE_FAVORITE_DELETE_SUCCESS = 1;
    private static final int CODE_FAVORITE_FAIL = -1;
    private static final int CODE_FAVORITE_DELETE_FAIL = -1;

    private Context mContext;
    private AppInfo mAppInfo;
    private FavoriteUpdateListener mFavoriteUpdateListener;

    /**
     * The context is used only to load toast strings.
     */
    public FavoriteController(Context context) {
        mContext = context;
    }

    private void addFavorite() {
        // 添加收藏的网络请求
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The status flips before the request so the listener can show it at once;
                // onPostExecute undoes it on failure.
                mAppInfo.favorite = AppInfo.FAVORITED;
                if (mFavoriteUpdateListener != null) {
                    mFavoriteUpdateListener.onFavoriteChanged(true);
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                // A POST to the add endpoint on a login connection, carrying only the app id.
                Connection conn = ConnectionBuilder.newBuilder(Constants.ADD_FAVORITE_URL).setUseGet(false).newLoginConnection();
                Parameter p = conn.getParameter();
                p.add("appId", mAppInfo.appId);
                conn.requestJSON();
                return conn.getResponse();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                boolean favoriteChangedFailed = true;
                if (result != null) {
                    // optInt gives 0 when the response has no code, which falls to default: the
                    // status reverts with no toast.
                    int code = result.optInt("code");
                    switch (code) {
                        case CODE_FAVORITE_FAIL:
                            // 收藏失败
                            MarketApp.showToast(mContext.getString(R.string.favorite_fail), Toast.LENGTH_SHORT);
                            mAppInfo.favorite = AppInfo.UNFAVORITED;

                            break;
                        case CODE_FAVORITE_SUCCESS:
                            // 收藏成功
                            favoriteChangedFailed = false;
                            mAppInfo.favorite = AppInfo.FAVORITED;
                            // Only success updates the model further, sends the favorite broadcast
                            // and shows the success toast.
                            mAppInfo.onAddFavorite();
                            FavoriteUtil.sendFavoriteBroadcast(mAppInfo, true);
                            MarketApp.showToast(mContext.getString(R.string.favorite_success), Toast.LENGTH_SHORT);

                            break;
                        default:
                            mAppInfo.favorite = AppInfo.UNFAVORITED;
                            break;
                    }
                } else {
                    // A null response is treated as no network.
                    mAppInfo.favorite = AppInfo.UNFAVORITED;
                    MarketApp.showToast(mContext.getString(R.string.no_network_description), Toast.LENGTH_SHORT);
                }

                // Every path but success reaches this, so the listener sees the pre-request state
                // again.
                if (favoriteChangedFailed) {
                    // 如果失败了. refresh the view back to the status before the request.
                    if (mFavoriteUpdateListener != null) {
                        mFavoriteUpdateListener.onFavoriteChanged(false);
                    }
                }
            }
        }.executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
    }

    /**
     * Mirror of addFavorite: UNFAVORITED is set up front, and FAVORITED is restored on any
     * failure.
     */
    private void cancelFavorite() {
        // 取消收藏的网络请求
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mAppInfo.favorite = AppInfo.UNFAVORITED;
                if (mFavoriteUpdateListener != null) {
                    mFavoriteUpdateListener.onFavoriteChanged(false);
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                Connection conn = ConnectionBuilder.newBuilder(Constants.DELETE_FAVORITE_URL).setUseGet(false).newLoginConnection();
                Parameter p = conn.getParameter();
                p.add("appId", mAppInfo.appId);
                conn.requestJSON();
                return conn.getResponse();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                boolean favoriteChangedFailed = true;
                if (result != null) {
                    int code = result.optInt("code");
                    switch (code) {
                        case CODE_FAVORITE_DELETE_FAIL:
                            // 取消收藏失败
                            MarketApp.showToast(mContext.getString(R.string.favorite_delete_fail), Toast.LENGTH_SHORT);
                            mAppInfo.favorite = AppInfo.FAVORITED;

                            break;
                        case CODE_FAVORITE_DELETE_SUCCESS:
                            // 取消收藏成功
                            favoriteChangedFailed = false;
                            mAppInfo.favorite = AppInfo.UNFAVORITED;
                            MarketApp.showToast(mContext.getString(R.string.favorite_delete_success), Toast.LENGTH_SHORT);
                            FavoriteUtil.sendFavoriteBroadcast(mAppInfo, false);
                            mAppInfo.onCancelFavorite();
                            break;
                        default:
                            mAppInfo.favorite = AppInfo.FAVORITED;
                            break;
                    }
                } else {
                    mAppInfo.favorite = AppInfo.FAVORITED;
                    MarketApp.showToast(mContext.getString(R.string.no_network_description), Toast.LENGTH_SHORT);
                }

                if (favoriteChangedFailed) {
                    // 如果失败了. refresh the view back to the status before the request.
                    if (mFavoriteUpdateListener != null) {
                        mFavoriteUpdateListener.onFavoriteChanged(true);
                    }
                }
            }
        }.executeOnExecutor(ThreadExecutors.EXECUTOR_ASYNC_TASK);
    }

    /**
     * Nothing is sent without an app, for an app from another market (only a toast), or for
     * DEFAULT_FAVORITE status.
     */
    private void processFavorite() {
        if (mAppInfo == null) {
            return;
        }
        if (mAppInfo.isFromThirdPartMarket()) {
            MarketApp.showToast(mContext.getString(R.string.favorite_fail_other_market), Toast.LENGTH_SHORT);
            return;
        }
        int status = mAppInfo.favorite;
        if (status == AppInfo.DEFAULT_FAVORITE) {
            return;
        } else if (status == AppInfo.FAVORITED) {
            // 需要取消收藏
            cancelFavorite();
        } else if (status == AppInfo.UNFAVORITED) {
            // 需要加入收藏
            addFavorite();
        }
    }

    public void setAppInfo(AppInfo appInfo, FavoriteUpdateListener favoriteUpdateListener) {
        this.mAppInfo = appInfo;
        this.mFavoriteUpdateListener = favoriteUpdateListener;
    }

    /**
     * Both arguments must be non-null; the activity hosts the activation and login dialogs.
     */
    public void tryProcessFavorite(Activity activity) {
        if (mAppInfo == null || activity == null) {
            return;
        }
        // Any other status is ignored.
        int loginStatus = LoginManager.getManager().hasLogin();
        switch (loginStatus) {
            case LoginManager.STATUS_SYSTEM_UNACTIVE:
                // An inactive system account only gets the activation dialog; no request is made.
                LoginManager.getManager().showActiveDialog(activity, R.string.favorite_account_need_activitied);
                break;
            case LoginManager.STATUS_SYSTEM_LOGOUT:
            case LoginManager.STATUS_SYSTEM_NO_ACCOUNT:
            case LoginManager.STATUS_MARKET_LOGOUT:
                int status = mAppInfo.favorite;
                // Both branches open the same login dialog; with DEFAULT_FAVORITE status no dialog
                // appears.
                if (status == AppInfo.FAVORITED) {
                    // 需要取消收藏
                    LoginManager.getManager().showLoginDialog(activity, mLoginCallback);
                } else if (status == AppInfo.UNFAVORITED) {
                    // 需要加入收藏
                    LoginManager.getManager().showLoginDialog(activity, mLoginCallback);
                }
                break;
            case LoginManager.STATUS_SYSTEM_LOGIN:
                // Only a system login goes straight to the request.
                processFavorite();
                break;
        }
    }

    /**
     * Resumes the toggle after login, using whatever mAppInfo holds when login completes.
     */
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {
        @Override
        public void onLoginSucceed(String userId, String token, String email) {
            processFavorite();
        }

        @Override
        public void onLoginFailed(int errCode) {
            // Only an unactivated account gets a toast, and other login failures are silent.
            if (errCode == LoginManager.ERROR_LOGIN_UNACTIVE) {
                MarketApp.showToast(mContext.getString(R.string.account_not_activated), Toast.LENGTH_SHORT);
            }
        }
    };
}
