/*
 * Supplies the views, menu item and action-bar changes for the comment screen through one static
 * strategy object, IMPL. Each static helper forwards its call to IMPL, which starts out as a
 * PhoneViewCreator. ViewCreatorBase gives the fallbacks: null views and menu items, a title update
 * that does nothing, every tab enabled, and a config step that returns its view unchanged.
 * PhoneViewCreator overrides only list-item inflation, the submit menu item and the title update,
 * so the action-bar and tab helpers keep the base results.
 */
package com.xiaomi.appuniverse.ui.comment;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.xiaomi.appuniverse.R;

import miuix.appcompat.app.ActionBar;

public class CommentsViewCompat {

    /**
     * Strategy contract that IMPL fulfils; each static helper of the outer class maps to one
     * method here.
     */
    interface ViewCreator  {
        boolean isTabEnable(String tab);

        View onCreateActionBarCustomView(ActionBar actionBar, Context context);

        View onCreateCommentViewItem(LayoutInflater inflater, ViewGroup parent);

        MenuItem onCreateMenuItem(Menu menu);

        void onUpdateActionBarTitle(ActionBar actionBar, String title);

        <T extends View> T onConfigView(View view);
    }

    /**
     * Package-visible and not final, so code in this package can swap it; every helper reads it
     * again on each call.
     */
    static ViewCreator IMPL = new PhoneViewCreator();

    public static View createCommentViewItem(LayoutInflater inflater, ViewGroup viewGroup) {
        return IMPL.onCreateCommentViewItem(inflater, viewGroup);
    }

    static MenuItem onCreateMenuItem(Menu menu) {
        return IMPL.onCreateMenuItem(menu);
    }

    /**
     * The creator's returned custom view is dropped. With the phone creator it is null anyway, so
     * the action bar comes back unchanged.
     */
    static ActionBar configActionBar(ActionBar actionBar, Context context) {
        IMPL.onCreateActionBarCustomView(actionBar, context);
        return actionBar;
    }

    static void updateActionBarTitle(ActionBar actionBar, String title) {
        IMPL.onUpdateActionBarTitle(actionBar, title);
    }

    static boolean isTabEnable(String priceType) {
        return IMPL.isTabEnable(priceType);
    }

    /**
     * The cast to T is unchecked, so a wrong type shows up as a ClassCastException where the
     * caller assigns the result.
     */
    static <T extends View> T configView(View view) {
        return IMPL.onConfigView(view);
    }

    /**Phone screen*/
    private static class PhoneViewCreator extends ViewCreatorBase {

        @Override
        public View onCreateCommentViewItem(LayoutInflater inflater, ViewGroup parent) {
            // Passing the parent gives the row its layout params; attachToRoot false leaves adding
            // the row to the caller.
            return inflater.inflate(R.layout.app_comments_list_item2, parent, false);
        }

        @Override
        public MenuItem onCreateMenuItem(Menu menu) {
            // The string resource is used as both item id and title, so click handling must match
            // the id R.string.edit_comment.
            MenuItem commentSubmitItem =
                    menu.add(0, R.string.edit_comment, 0, R.string.edit_comment);
            commentSubmitItem.setIcon(R.drawable.ic_menu_comment).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            return commentSubmitItem;
        }

        @Override
        public void onUpdateActionBarTitle(ActionBar actionBar, String text) {
            actionBar.setTitle(text);
        }
    }

    /**
     * Fallbacks for each ViewCreator method, for subclasses to override selectively.
     */
    private static class ViewCreatorBase implements ViewCreator {

        @Override
        public View onCreateCommentViewItem(LayoutInflater inflater, ViewGroup parent) {
            return null;
        }

        @Override
        public MenuItem onCreateMenuItem(Menu menu) {
            return null;
        }

        @Override
        public View onCreateActionBarCustomView(ActionBar actionBar, Context context) {
            return null;
        }

        @Override
        public void onUpdateActionBarTitle(ActionBar actionBar, String title) {

        }

        @Override
        public boolean isTabEnable(String title) {
            // Any tab name counts as enabled unless a subclass overrides this.
            return true;
        }

        @Override
        public <T extends View> T onConfigView(View view) {
            return (T) view;
        }
    }
}
