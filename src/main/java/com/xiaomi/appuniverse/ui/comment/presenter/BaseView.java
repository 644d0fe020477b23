/*
 * View side of the view–presenter pairing: each view is typed to its presenter and receives it
 * through setPresenter.
 */
package com.xiaomi.appuniverse.ui.comment.presenter;

public interface BaseView<T extends BasePresenter> {
    void setPresenter(T presenter);
}
