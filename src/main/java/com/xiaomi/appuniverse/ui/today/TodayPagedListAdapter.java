/*
 * Adapts a paged list of feed beans to card view holders, using each bean's data type as the view
 * type. The diff callback identifies items by type plus one key field per bean class, and compares
 * contents with equals. onCreateViewHolder inflates a layout per view type and falls back to an
 * empty card. onBindViewHolder casts the bean and the holder to the matching pair and binds them
 * with the shared context, the position and, for some cards, the bottom-tab flag. Registered data
 * observers are wrapped in proxies, and a map keeps each wrapper so it can be unregistered later.
 */
package com.xiaomi.appuniverse.ui.today;

import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import com.xiaomi.appuniverse.R;
import com.xiaomi.appuniverse.ui.UIContext;
import com.xiaomi.appuniverse.ui.comment.ui.BaseItemViewHolder;
import com.xiaomi.appuniverse.ui.today.beans.ArticleCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.CollectionCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.DateCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TodayListDataBean;
import com.xiaomi.appuniverse.ui.today.beans.TopicCardTodayDataBean;
import com.xiaomi.appuniverse.ui.today.holder.TodayArticleCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayCollectionCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayDateCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayEmptyCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayFooterCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayListCardHolder;
import com.xiaomi.appuniverse.ui.today.holder.TodayTopicCardHolder;
import com.xiaomi.appuniverse.util.Log;
import com.xiaomi.appuniverse.util.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class TodayPagedListAdapter extends PagedListAdapter<TodayDataBean, BaseItemViewHolder> {
    private static final String TAG = TodayPagedListAdapter.class.getSimpleName();
    private LayoutInflater layoutInflater;
    private UIContext uiContext;
    /**
     * Read only during binding, so a change affects cards bound afterwards, not ones already on
     * screen.
     */
    private boolean isBottomTab = true;
    /**
     * Typefaces are created once here and shared by every holder that takes them.
     */
    private Typeface robotoBold;
    private Typeface robotoMedium;
    private Typeface robotoRegular;
    /**
     * Maps each observer passed in to the proxy actually registered with the base class.
     */
    private final Map<RecyclerView.AdapterDataObserver, RecyclerView.AdapterDataObserver> observerProxies = new HashMap<>();

    public TodayPagedListAdapter(UIContext uiContext) {
        super(DIFF_CALLBACK);
        this.uiContext = uiContext;
        this.robotoBold = Typeface.create("Roboto-Bold", Typeface.BOLD);
        this.robotoMedium = Typeface.create("Roboto-Medium", Typeface.BOLD);
        this.robotoRegular = Typeface.create("Roboto-Regular", Typeface.NORMAL);
    }

    public void setIsBottomTab(boolean isBottomTab) {
        this.isBottomTab = isBottomTab;
    }

    /**
     * Beans with different data types never match. Otherwise, date cards match on online time,
     * collection cards on image URL, articles on article id and list cards on the banner field.
     * Any other bean class, topic cards included, never matches and is treated as removed and
     * reinserted. The casts of newItem assume that an equal data type means the same bean class.
     */
    private static final DiffUtil.ItemCallback<TodayDataBean> DIFF_CALLBACK = new DiffUtil.ItemCallback<TodayDataBean>() {
        @Override
        public boolean areItemsTheSame(@NonNull TodayDataBean oldItem, @NonNull TodayDataBean newItem) {
            if (oldItem.getDataType() != newItem.getDataType()) {
                return false;
            } else if (oldItem instanceof DateCardTodayDataBean) {
                return TextUtils.equals(((DateCardTodayDataBean) oldItem).getOnlineTime(),
                        ((DateCardTodayDataBean) newItem).getOnlineTime());
            } else if (oldItem instanceof CollectionCardTodayDataBean) {
                return TextUtils.equals(((CollectionCardTodayDataBean) oldItem).getImageUrl(),
                        ((CollectionCardTodayDataBean) newItem).getImageUrl());
            } else if (oldItem instanceof ArticleCardTodayDataBean) {
                return ((ArticleCardTodayDataBean) oldItem).getArticleId() ==
                        ((ArticleCardTodayDataBean) newItem).getArticleId();
            } else if (oldItem instanceof TodayListDataBean) {
                return TextUtils.equals(((TodayListDataBean) oldItem).getBannerV3(),
                        ((TodayListDataBean) newItem).getBannerV3());
            }else {
                return false;
            }
        }

        @Override
        public boolean areContentsTheSame(@NonNull TodayDataBean oldItem,
                                          @NonNull TodayDataBean newItem) {
            // Content equality rests entirely on each bean's equals; with Object's default, only
            // the same instance counts as unchanged.
            return oldItem.equals(newItem);
        }
    };

    @Override
    public int getItemViewType(int position) {
        // An unloaded placeholder is null and falls back to the base type, which is 0 for
        // RecyclerView.Adapter; 0 reaches the default branch of onCreateViewHolder and gets an
        // empty card.
        TodayDataBean todayDataBean = super.getItem(position);
        if (todayDataBean != null) {
            return todayDataBean.getDataType();
        }
        return super.getItemViewType(position);
    }

    @Override
    public void registerAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        // Every observer is wrapped before registration, so the base class only ever sees proxies
        // created here.
        RecyclerView.AdapterDataObserver proxy = new AdapterDataObserverProxy(observer, 0);
        observerProxies.put(observer, proxy);
        super.registerAdapterDataObserver(proxy);
    }

    @Override
    public void unregisterAdapterDataObserver(RecyclerView.AdapterDataObserver observer) {
        RecyclerView.AdapterDataObserver proxy = observerProxies.remove(observer);
        // Falls back to the observer itself when it was never wrapped here.
        super.unregisterAdapterDataObserver(proxy != null ? proxy : observer);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseItemViewHolder holder, int position) {
        TodayDataBean todayDataBean = super.getItem(position);
        // The casts below depend on the data type matching the bean class, and on the holder
        // having been created for the same type; a mismatch throws ClassCastException.
        int itemViewType = todayDataBean == null ? -1 : todayDataBean.getDataType();
        if (todayDataBean != null) {
            // Null placeholders and types without a case bind nothing; collection, article and
            // list cards are the only ones that also receive isBottomTab.
            switch (itemViewType) {
                case 4099: {
                    DateCardTodayDataBean dateCardTodayDataBean = (DateCardTodayDataBean) todayDataBean;
                    ((TodayDateCardHolder) holder).bindTo(uiContext, dateCardTodayDataBean, position);
                    break;
                }
                case 4100: {
                    CollectionCardTodayDataBean collectionCardTodayDataBean =
                            (CollectionCardTodayDataBean) todayDataBean;
                    ((TodayCollectionCardHolder) holder).bindTo(uiContext,
                            collectionCardTodayDataBean, isBottomTab, position);
                    break;
                }
                case 4101: {
                    ArticleCardTodayDataBean articleCardTodayDataBean =
                            (ArticleCardTodayDataBean) todayDataBean;
                    ((TodayArticleCardHolder) holder).bindTo(uiContext,
                            articleCardTodayDataBean, isBottomTab, position);
                    break;
                }
                case 4102: {
                    TopicCardTodayDataBean topicCardTodayDataBean =
                            (TopicCardTodayDataBean) todayDataBean;
                    ((TodayTopicCardHolder) holder).bindTo(uiContext, topicCardTodayDataBean, position);
                    break;
                }
                case 4103: {
                    TodayListDataBean listDataBean = (TodayListDataBean) todayDataBean;
                    ((TodayListCardHolder) holder).bindTo(uiContext, listDataBean, isBottomTab, position);
                    break;
                }
                default:
            }
        }
    }

    @NonNull
    @Override
    public BaseItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The inflater is created from the context on first use and reused for later holders.
        if (this.layoutInflater == null) {
            this.layoutInflater = LayoutInflater.from(uiContext.context());
        }
        Log.d(TAG, "onCreateViewHolder: viewType = " + viewType);
        BaseItemViewHolder viewHolder;
        // View types must agree with the cases in onBindViewHolder; 4098 and 4097 create holders
        // that are never bound there, and any unknown type, including a placeholder's 0, gets the
        // empty layout.
        switch (viewType) {
            case 4099:
                // Inflating against the parent with attachToRoot false applies the parent's layout
                // params without adding the view; RecyclerView attaches it itself.
                View dateCardView = layoutInflater.inflate(R.layout.today_date_card_view, parent, false);
                viewHolder = new TodayDateCardHolder(dateCardView, robotoBold);
                break;
            case 4100:
                View collectionCardView = layoutInflater.inflate(R.layout.today_collection_card_view, parent, false);
                viewHolder = new TodayCollectionCardHolder(uiContext.context(), collectionCardView);
                break;
            case 4101:
                View articleCardView = layoutInflater.inflate(R.layout.today_article_card_view, parent, false);
                viewHolder = new TodayArticleCardHolder(uiContext.context(), articleCardView, robotoMedium, robotoRegular);
                break;
            case 4102:
                View topicCardView = layoutInflater.inflate(R.layout.today_topic_card_view, parent, false);
                viewHolder = new TodayTopicCardHolder(topicCardView);
                break;
            case 4103:
                View listCardView = layoutInflater.inflate(R.layout.today_list_card_view, parent, false);
                viewHolder = new TodayListCardHolder(uiContext.context(), listCardView, robotoMedium, robotoRegular);
                break;
            case 4098:
                View footerView = layoutInflater.inflate(R.layout.today_footer_card_view, parent, false);
                viewHolder = new TodayFooterCardHolder(footerView);
                break;
            case 4097:
            default:
                View emptyView = layoutInflater.inflate(R.layout.today_empty_layout, parent, false);
                viewHolder = new TodayEmptyCardHolder(emptyView);
        }
        return viewHolder;
    }
}
