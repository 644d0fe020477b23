/*
 * Adds or removes a favorite for an app id given by the caller, with the wanted direction passed
 * in rather than read from an app's status. tryProcessFavorite stores the id and direction in
 * fields so the login callback can replay them. It then picks activation, login or the request by
 * account state. The listener hears the new state before the network call and the old one again on
 * any result but success. On success the AppInfo that AppInfo.get returns for the id, when there
 * is one, has its status set, its favorite callback run and a broadcast sent.
 */
package com.xiaomi.appuniverse.ui;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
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

public class FavoriteControllerH5 {
    /**
     * Add and delete share these codes, 1 success and -1 failure; any other code matches neither
     * case and shows no toast.
     */
    private static final int CODE_FAVORITE_SUCCESS = 1;
    private static final int CODE_FAVORITE_DELETE_SUCCESS = 1;
    private static final int CODE_FAVORITE_FAIL = -1;
    private static final int CODE_FAVORITE_DELETE_FAIL = -1;

    private Context mContext;
    private AppInfo mAppInfo;
    private FavoriteUpdateListener mFavoriteUpdateListener;

    /**
     * Written by tryProcessFavorite and read by both requests and the login callback; each new
     * call replaces them.
     */
    private String mAppId;
    private boolean mToFavorite;

    /**
     * The context is used only to load toast strings.
     */
    public FavoriteControllerH5(Context context) {
        mContext = context;
    }

    private void addFavorite() {
        // 添加收藏的网络请求
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // No AppInfo status is changed up front; only the listener hears the new state.
                if (mFavoriteUpdateListener != null) {
                    mFavoriteUpdateListener.onFavoriteChanged(true);
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                Connection conn = ConnectionBuilder.newBuilder(Constants.ADD_FAVORITE_URL).setUseGet(false).newLoginConnection();
                Parameter p = conn.getParameter();

                // On the background thread, takes the AppInfo from AppInfo.get and, if that is
                // null, from AppInfo.getFromServer; the request itself sends only mAppId.
                mAppInfo = AppInfo.get(mAppId);
                if (mAppInfo == null) {
                    mAppInfo = AppInfo.getFromServer(mAppId, null);
                }

                p.add("appId", mAppId);
                conn.requestJSON();
                return conn.getResponse();
            }

            @Override
            protected void onPostExecute(JSONObject result) {
                boolean favoriteChangedFailed = true;
                if (result != null) {
                    // A missing code gives 0, which matches neither case: no toast, and the
                    // listener is reverted.
                    int code = result.optInt("code");
                    switch (code) {
                        case CODE_FAVORITE_FAIL:
                            // 收藏失败
                            MarketApp.showToast(mContext.getString(R.string.favorite_fail), Toast.LENGTH_SHORT);
                            break;
                        case CODE_FAVORITE_SUCCESS:
                            // 收藏成功
                            favoriteChangedFailed = false;
                            MarketApp.showToast(mContext.getString(R.string.favorite_success), Toast.LENGTH_SHORT);
                            // The app is looked up again by id; if AppInfo.get returns null, only
                            // the toast shows.
                            AppInfo info = AppInfo.get(mAppId);
                            if (info != null) {
                                info.favorite = AppInfo.FAVORITED;
                                info.onAddFavorite();
                                FavoriteUtil.sendFavoriteBroadcast(info, true);
                            }

                            break;
                    }
                } else {
                    MarketApp.showToast(mContext.getString(R.string.no_network_description), Toast.LENGTH_SHORT);
                }

                // Reached on a failure code, an unknown code or a null response.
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
     * Mirror of addFavorite for removal: the listener is told false first and true again on
     * failure.
     */
    private void cancelFavorite() {
        // 取消收藏的网络请求
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                if (mFavoriteUpdateListener != null) {
                    mFavoriteUpdateListener.onFavoriteChanged(false);
                }
            }

            @Override
            protected JSONObject doInBackground(Void... params) {
                Connection conn = ConnectionBuilder.newBuilder(Constants.DELETE_FAVORITE_URL).setUseGet(false).newLoginConnection();
                Parameter p = conn.getParameter();
                p.add("appId", mAppId);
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
                            break;
                        case CODE_FAVORITE_DELETE_SUCCESS:
                            // 取消收藏成功
                            favoriteChangedFailed = false;
                            MarketApp.showToast(mContext.getString(R.string.favorite_delete_success), Toast.LENGTH_SHORT);
                            AppInfo info = AppInfo.get(mAppId);
                            if (info != null) {
                                info.favorite = AppInfo.UNFAVORITED;
                                info.onCancelFavorite();
                                FavoriteUtil.sendFavoriteBroadcast(info, false);
                            }

                            break;
                    }
                } else {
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

    private void processFavorite(String appId, boolean toFavorite) {
        // The direction alone picks the request; both requests take the id from mAppId.
        if (toFavorite) {
            // 需要加入收藏
            addFavorite();
        } else {
            // 需要取消收藏
            cancelFavorite();
        }
    }

    public void setFavoriteUpdateListener(FavoriteUpdateListener favoriteUpdateListener) {
        this.mFavoriteUpdateListener = favoriteUpdateListener;
    }

    public void tryProcessFavorite(Activity activity, String appId, boolean toFavorite) {
        // An empty or null id, or no activity, does nothing and leaves the stored id and direction
        // as they were.
        if (TextUtils.isEmpty(appId) || activity == null) {
            return;
        }
        mAppId = appId;
        mToFavorite = toFavorite;
        int loginStatus = LoginManager.getManager().hasLogin();
        // Any other status is ignored.
        switch (loginStatus) {
            case LoginManager.STATUS_SYSTEM_UNACTIVE:
                LoginManager.getManager().showActiveDialog(activity, R.string.favorite_account_need_activitied);
                break;
            case LoginManager.STATUS_SYSTEM_LOGOUT:
            case LoginManager.STATUS_SYSTEM_NO_ACCOUNT:
            case LoginManager.STATUS_MARKET_LOGOUT:
                // Both directions open the same login dialog; the stored direction is applied once
                // login succeeds.
                if (mToFavorite) {
                    // 需要加入收藏
                    LoginManager.getManager().showLoginDialog(activity, mLoginCallback);
                } else {
                    // 需要取消收藏
                    LoginManager.getManager().showLoginDialog(activity, mLoginCallback);
                }
                break;
            case LoginManager.STATUS_SYSTEM_LOGIN:
                processFavorite(appId, toFavorite);
                break;
        }
    }

    /**
     * Replays the last stored id and direction after a successful login.
     */
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {
        @Override
        public void onLoginSucceed(String userId, String token, String email) {
            processFavorite(mAppId, mToFavorite);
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
