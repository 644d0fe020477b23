/*
 * A base search bar for the action bar that owns the text field, back button, download view and an
 * AI assistant icon, and passes search events to weakly held listeners. Subclasses supply query
 * and setSearchHint. onFinishInflate must run before most methods because it looks up the child
 * views they use. updateAiIcon reads the shared AiConfigInfo and the login state to choose the
 * icon's image and click target, and reports expose and click events with tracking parameters
 * taken from the hosting SearchActivityPhone. When AI is open, tapping the icon saves the current
 * query as a conversation in H5 storage on a background task and opens the chat page.
 */
package com.xiaomi.appuniverse.ui;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.business_ui.search.AiConfigHelperKt;
import com.xiaomi.appuniverse.business_ui.search.AiConfigInfo;
import com.xiaomi.appuniverse.business_ui.search.AiConfigType;
import com.xiaomi.appuniverse.business_ui.search.NativeBaseSearchFragment;
import com.xiaomi.appuniverse.common.analytics.onetrack.OneTrackAnalyticUtils;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiConversation;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReply;
import com.xiaomi.appuniverse.common.component.search_app_ai_recommend.AiReplyType;
import com.xiaomi.appuniverse.common.network.connection.Parameter;
import com.xiaomi.appuniverse.common.view.ShadowLayout;
import com.xiaomi.appuniverse.model.RefInfo;
import com.xiaomi.appuniverse.model.SearchQuery;
import com.xiaomi.appuniverse.util.Algorithms;
import com.xiaomi.appuniverse.util.CollectionUtils;
import com.xiaomi.appuniverse.util.Constants;
import com.xiaomi.appuniverse.util.DarkUtils;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.MarketUtils;
import com.xiaomi.appuniverse.util.PrefUtils;
import com.xiaomi.appuniverse.util.TextUtils;
import com.xiaomi.appuniverse.util.ThreadUtils;
import com.xiaomi.appuniverse.widget.ClearableAutoCompleteTextView;
import com.xiaomi.appuniverse.widget.MainDownloadView;
import com.xiaomi.xmsf.account.LoginManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class ActionBarSearchView extends RelativeLayout {
    /**
     * Set after the first expose event, so later updateAiIcon calls report again only when
     * AiConfigInfo asks for a re-exposure.
     */
    protected boolean aiIconExposed = false;
    protected MainDownloadView downloadView;
    protected BaseActivity mActivity;
    protected ImageView mActionButton;
    protected ImageView mAiIcon;
    protected ImageView mInputIconIv;
    protected ClearableAutoCompleteTextView mSearchEditText;
    protected ShadowLayout mShadowLayout;
    protected View searchViewBg;
    private Gson gson = new Gson();
    /**
     * Receives the result of the login started by jumpToLogin, and does nothing once the activity
     * is gone or finishing. On success inside SearchActivityPhone it reloads the AI config,
     * through the current fragment when that is a NativeBaseSearchFragment and directly otherwise.
     */
    private final LoginManager.LoginCallback mLoginCallback = new LoginManager.LoginCallback() {
        @Override
        public void onLoginFailed(int errorCode) {
            if (mActivity != null && !mActivity.isFinishing()) {
                Log.i("ActionBarSearchView", "onLoginFailed");
            }
        }

        @Override
        public void onLoginSucceed(String userId, String cUserId, String sServiceToken) {
            if (mActivity != null && !mActivity.isFinishing()) {
                if (mActivity instanceof SearchActivityPhone) {
                    BaseFragment baseFragment = mActivity.getCurrentFragment();
                    Log.i("ActionBarSearchView", "登录成功，重新请求AiConfig");
                    if (baseFragment instanceof NativeBaseSearchFragment) {
                        ((NativeBaseSearchFragment) baseFragment).initAiData();
                    } else {
                        AiConfigHelperKt.fetchAiConfig(Parameter.getBaseParametersForH5ToNative(mActivity),
                                mActivity);
                    }
                }
                Log.i("ActionBarSearchView", "onLoginSucceed");
            }
        }
    };
    /**
     * Listeners are held weakly, so registering one does not keep it alive. The copy-on-write set
     * lets the notify loops iterate over a snapshot while listeners are added or removed.
     */
    protected CopyOnWriteArraySet<WeakReference<SearchTextListener>> mSearchTextListeners =
            CollectionUtils.newCopyOnWriteArraySet();

    /**
     * Builds the tracking map stored with a saved AI question: the query, plus the activity's
     * common AI params, plus the fragment's query_group and search_session when the fragment is a
     * SearchFragmentInterface. Outside SearchActivityPhone the map holds only the query.
     */
    private HashMap<String, Object> getCommonTrackParams(String query) {
        HashMap<String, Object> extra = new HashMap<>();
        extra.put("query", query);

        if (mActivity instanceof SearchActivityPhone) {
            extra.putAll(((SearchActivityPhone)mActivity).getSearchAiCommonParams());
            BaseFragment currentFragment = mActivity.getCurrentFragment();
            if (currentFragment instanceof SearchFragmentInterface) {
                RefInfo fragmentRefInfo = ((SearchFragmentInterface)currentFragment).getFragmentRefInfo();
                String queryGroup = fragmentRefInfo.getLocalOneTrackParam("query_group");
                String searchSession = fragmentRefInfo.getLocalOneTrackParam("search_session");
                extra.put("query_group", queryGroup);
                extra.put("search_session", searchSession);
            }
        }
        return extra;
    }

    /**
     * Opens the AI chat web page with the current fragment ref and the entry type icon_search. The
     * ref stays empty outside SearchActivityPhone. The conversation is saved on a background task
     * before the page opens.
     */
    View.OnClickListener jumpToChatPage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String ref = "";
            if (mActivity instanceof SearchActivityPhone) {
                ref = ((SearchActivityPhone) mActivity).getCurrentFragmentRef();
            }
            updateAiAnswerInfo(mSearchEditText.getText().toString());
            Uri uri = Uri.parse(Constants.AI_RECOMMEND_URL);
            Uri aiRecommendUri = uri.buildUpon()
                    .appendQueryParameter("ref", ref)
                    .appendQueryParameter("chatEntryType", "icon_search")
                    .build();
            MarketUtils.startCommonWebActivity(mActivity, aiRecommendUri.toString());
            trackAiIconEvent("click");
        }
    };

    /**
     * Used when the user is logged in but AI is not started, so the icon leads to the apply page
     * instead of the chat.
     */
    View.OnClickListener jumpToApply = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Uri uri = Uri.parse(Constants.AI_APPLY_PAGE_URL);
            MarketUtils.startCommonWebActivity(getContext(), uri.toString());
            trackAiIconEvent("click");
        }
    };


    /**
     * Used when the user is not logged in; the login result arrives in mLoginCallback.
     */
    View.OnClickListener jumpToLogin = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            LoginManager.getManager().loginWithWeakCallback(mActivity, mLoginCallback);
            trackAiIconEvent("click");
        }
    };

    public ActionBarSearchView(Context context) {
        this(context, null, 0);
    }

    public ActionBarSearchView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The context must be a BaseActivity; any other context throws ClassCastException here.
     */
    public ActionBarSearchView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mActivity = (BaseActivity) context;
    }

    public void addSearchTextListener(SearchTextListener listener) {
        mSearchTextListeners.add(new WeakReference<>(listener));
    }

    private void initViewDarkMode() {
        DarkUtils.adaptDarkBackground(mSearchEditText, R.drawable.native_main_searchbox_bg_dark);
        DarkUtils.adaptDarkTextColor(mSearchEditText, R.color.white_90_transparent);
        DarkUtils.adaptDarkHintTextColor(mSearchEditText, R.color.white_30_transparent);
        DarkUtils.adaptDarkBackground(searchViewBg, R.drawable.native_main_searchbox_bg_dark);
        mInputIconIv.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_icon_search_v2_black,
                R.drawable.native_icon_search_v2_gray));
        mActionButton.setImageResource(DarkUtils.adaptDarkRes(R.drawable.native_action_bar_back_search_normal_light,
                R.drawable.native_action_bar_back_search_normal_dark));
        mShadowLayout.setBorderColor(getResources().getColor(DarkUtils.adaptDarkRes(R.color.color_4D4D4D, R.color.black)));
    }

    /**
     * Returns true when the conversation stored in H5 storage already holds this exact question,
     * so that updateAiAnswerInfo keeps the existing dialogue. JSON that fails to parse is printed
     * and treated as a different question.
     */
    private boolean isSameQuestion (String question) {
        String dataJSON = PrefUtils.getString("pref_ai_dialogue", "emptyResult",
            PrefUtils.PrefFile.H5_STORAGE);
        if (dataJSON != "emptyResult") {
            try {
                AiConversation aiConversationData = gson.fromJson(dataJSON, AiConversation.class);
                if (aiConversationData != null && question.equals(aiConversationData.getQuestion())) {
                        return true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
            }
        }
        return false;
    }

    public abstract void query(SearchQuery query);

    /**
     * Chooses the icon state. It is hidden when it should not show. A logged-in user with AI
     * started gets the dark-aware started image and the chat page. A logged-in user without AI
     * started is sent to the apply page. A logged-out user is sent to login. Both of the last two
     * cases use the not-started image.
     */
    private void refreshAiIcon(boolean hasLogin, boolean aiEntranceNeedShow, boolean isOpenAi) {
        if (mAiIcon == null) {
            return;
        }
        if (aiEntranceNeedShow) {
            mAiIcon.setVisibility(VISIBLE);
            if (hasLogin) {
                if (isOpenAi) {
                    mAiIcon.setImageResource(DarkUtils.adaptDarkRes(R.drawable.ai_icon_started,
                            R.drawable.ai_icon_enabled_dark));
                    mAiIcon.setOnClickListener(jumpToChatPage);
                } else {
                    mAiIcon.setImageResource(R.drawable.ai_icon_not_started);
                    mAiIcon.setOnClickListener(jumpToApply);
                }
            } else {
                mAiIcon.setImageResource(R.drawable.ai_icon_not_started);
                mAiIcon.setOnClickListener(jumpToLogin);
            }
            return;
        }
        mAiIcon.setVisibility(GONE);
    }

    public void recycle() {
        mSearchEditText.recycle();
    }

    /**
     * The set holds WeakReference wrappers rather than the listeners, so removal goes through a
     * helper instead of a plain set remove.
     */
    public void removeSearchTextListener(SearchTextListener listener) {
        Algorithms.removeWeakReference(mSearchTextListeners, listener);
    }

    /**
     * Clears the text and reopens the keyboard; does nothing before the field has been inflated.
     */
    public void reset() {
        if (mSearchEditText != null) {
            mSearchEditText.setText("");
            showSoftInputMethod();
        }
    }

    public void setSoftInputMode(int mode) {
        mActivity.getWindow().setSoftInputMode(mode);
    }

    public abstract void setSearchHint(String hint);

    /**
     * If the window has no focus yet, showing the keyboard waits for the first time the window
     * gains focus, and that one-shot listener then removes itself. Otherwise the keyboard is shown
     * at once.
     */
    public void showSoftInputMethod() {
        mSearchEditText.requestFocus();
        if (!mSearchEditText.hasWindowFocus()) {
            mSearchEditText.setOnWindowFocusChangeListener(new ClearableAutoCompleteTextView.OnWindowFocusChangedListener() {

                @Override
                public void onWindowFocusChanged(boolean hasFocus) {
                    if (hasFocus) {
                        MarketUtils.showSoftInputMethod(mSearchEditText);
                        mSearchEditText.setOnWindowFocusChangeListener(null);
                    }
                }
            });
        } else {
            MarketUtils.showSoftInputMethod(mSearchEditText);
        }
    }


    /**
     * Reports an AI icon event with the login state, the AIGC status and the current query. ref,
     * query_group and search_session are added only inside SearchActivityPhone when the current
     * fragment is a SearchFragmentInterface.
     */
    private void trackAiIconEvent(String btEvent) {
        boolean isLogined = LoginManager.getManager().hasLogin() == LoginManager.STATUS_SYSTEM_LOGIN;

        HashMap<String, Object> params = new HashMap<>();
        params.put("item_type", "button");
        params.put("item_name", "ai_btn");
        params.put("is_login", isLogined);
        params.put("aigc_status", AiConfigInfo.INSTANCE.getAigcStatus(isLogined));
        params.put("query", mSearchEditText.getText().toString());

        if (mActivity instanceof SearchActivityPhone) {
            String ref = ((SearchActivityPhone) mActivity).getCurrentFragmentRef();
            params.putAll(((SearchActivityPhone)mActivity).getSearchAiCommonParams());

            BaseFragment currentFragment = mActivity.getCurrentFragment();
            if (currentFragment instanceof SearchFragmentInterface) {
                RefInfo fragmentRefInfo = ((SearchFragmentInterface)currentFragment).getFragmentRefInfo();
                String queryGroup = fragmentRefInfo.getLocalOneTrackParam("query_group");
                String searchSession = fragmentRefInfo.getLocalOneTrackParam("search_session");
                params.put("ref", ref);
                params.put("query_group", queryGroup);
                params.put("search_session", searchSession);
            }
        }

        OneTrackAnalyticUtils.trackEvent(btEvent, params);
        Log.i("TAG", "trackAiIconEvent: " + btEvent);
    }

    /**
     * Returns without touching the icon when the icon is absent or AIGC is disabled, so its
     * previous state stays as it was.
     */
    public void updateAiIcon() {
        boolean isOpenAi = false;

        if (mAiIcon == null) {
            return;
        }

        if (!AiConfigInfo.INSTANCE.aigcEnabled()) {
            return;
        }

        boolean hasLogin = LoginManager.getManager().hasLogin() == LoginManager.STATUS_SYSTEM_LOGIN;
        boolean showIcon = false;

        AiConfigType curStatus = AiConfigInfo.INSTANCE.getApplyStatus();

        // With the invite bar on, the status alone decides visibility. Otherwise the icon needs
        // both a system login and APPLY_SUCCESS. For example, a logged-out user with APPLY_SUCCESS
        // sees the icon only when the invite bar is on.
        if (AiConfigInfo.INSTANCE.getInviteBarConfig()) {
            if (curStatus.getCanShowIcon()) {
                showIcon = true;
            }

        } else {
            if (hasLogin && curStatus == AiConfigType.APPLY_SUCCESS) {
                showIcon = true;
            }
        }

        // isOpenAi only matters for a logged-in user; refreshAiIcon ignores it otherwise.
        if (curStatus.isStarted()) {
            isOpenAi = true;
        }

        refreshAiIcon(hasLogin, showIcon, isOpenAi);

        // The first visible update reports expose. Later updates report only when the shared
        // re-expose flag is set, and that flag is then cleared in AiConfigInfo for every caller.
        if (mAiIcon.getVisibility() == VISIBLE) {
            if (!aiIconExposed) {
                trackAiIconEvent("expose");
                aiIconExposed = true;
            } else {
                if (AiConfigInfo.INSTANCE.getAiIconNeedReExpose()) {
                    trackAiIconEvent("expose");
                    AiConfigInfo.INSTANCE.setAiIconNeedReExpose(false);
                }
            }
        }
    }

    /**
     * Replaces the stored dialogue with a single QUESTION reply that carries the question and its
     * tracking params. It skips this when the same question is already stored, so reopening the
     * chat with an unchanged query keeps the earlier conversation.
     */
    private void updateAiAnswerInfo(String question) {
        ThreadUtils.runInAsyncTask(new Runnable() {
            @Override
            public void run() {
                if (isSameQuestion(question)) {
                    return;
                }
                PrefUtils.remove("pref_ai_dialogue", PrefUtils.PrefFile.H5_STORAGE);
                AiConversation aiConversationData = new AiConversation();
                ArrayList<AiReply> contentList = new ArrayList<>();
                aiConversationData.setQuestion(question);
                AiReply aiReply = new AiReply();
                aiReply.setType(AiReplyType.QUESTION.getType());
                aiReply.setQuestion(question);
                aiReply.setTrackParams(gson.toJson(getCommonTrackParams(question)));
                contentList.add(aiReply);
                aiConversationData.setContent(contentList);
                PrefUtils.setString("pref_ai_dialogue", gson.toJson(aiConversationData),
                        PrefUtils.PrefFile.H5_STORAGE);
            }
        });
    }

    /**
     * Hides the keyboard and keeps it hidden for this window before notifying listeners;
     * references that have been cleared are skipped.
     */
    public void notifySearchSubmit(SearchQuery query) {
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        MarketUtils.collapseSoftInputMethod(mSearchEditText);
        for (WeakReference<SearchTextListener> listener : mSearchTextListeners) {
            if (listener.get() != null) {
                listener.get().onSearchSubmit(query);
            }
        }
    }

    public void notifySearchTextChanged(String query) {
        for (WeakReference<SearchTextListener> listener : mSearchTextListeners) {
            if (listener.get() != null) {
                listener.get().onSearchTextChanged(query);
            }
        }
    }


    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSearchEditText = (ClearableAutoCompleteTextView) findViewById(android.R.id.input);
        mSearchEditText.requestFocus();
        mSearchEditText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a finger lifted strictly inside the field's bounds, with non-empty text,
                // re-sends the current text as a text change. Returning false lets the field still
                // handle the touch as usual.
                if (event.getAction() == MotionEvent.ACTION_UP
                        && event.getY() < mSearchEditText.getHeight() && event.getY() > 0
                        && event.getX() < mSearchEditText.getWidth() && event.getX() > 0) {
                    if (!TextUtils.isEmpty(mSearchEditText.getText())) {
                        notifySearchTextChanged(mSearchEditText.getText().toString());
                    }
                }
                return false;
            }
        });

        mActionButton = (ImageView) findViewById(R.id.search_btn_cancel);
        mActionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button collapses the keyboard first, then hands over to the activity's
                // back handling.
                if (mActivity != null) {
                    MarketUtils.collapseSoftInputMethod(mSearchEditText);
                    mActivity.onBackPressed();
                }
            }
        });

        // The download view is set up with the activity's page tag. Dark-mode styling runs last
        // because it needs every view found above.
        downloadView = (MainDownloadView)findViewById(R.id.download_view);
        downloadView.initView(true, mActivity.getPageTag());
        mInputIconIv = (ImageView) findViewById(R.id.input_icon);
        mShadowLayout = (ShadowLayout) findViewById(R.id.search_shadow_content);
        mAiIcon = (ImageView) findViewById(R.id.ai_icon);
        searchViewBg = findViewById(R.id.search_view_background);
        initViewDarkMode();
    }

    public interface SearchTextListener {
        public void onSearchSubmit(SearchQuery query);

        public void onSearchTextChanged(String keyword);
    }

}
