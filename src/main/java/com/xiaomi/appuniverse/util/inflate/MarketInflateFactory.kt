/*
 * Builds views from layout tag names by calling their constructors directly, for a fixed set of
 * framework widgets and app components. The inflater passes each tag to onCreateView. createView
 * then sends names without a dot to the framework table and qualified names to the app table. Any
 * name not listed gives null, which under the Factory2 contract lets the inflater create that view
 * itself. The parent argument is never used.
 */
package com.xiaomi.appuniverse.util.inflate

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.CheckBox
import android.widget.CheckedTextView
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView

import com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView
import com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer
import com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemWrapperView
import com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView
import com.xiaomi.appuniverse.common.component.label.CommonLabelView
import com.xiaomi.appuniverse.common.player.PlayerViewWithCover
import com.xiaomi.appuniverse.common.view.ListAppsView
import com.xiaomi.appuniverse.common.view.ShadowLayout
import com.xiaomi.appuniverse.widget.BottomTabLayout

class MarketInflateFactory : LayoutInflater.Factory2{

    /**
     * Matches exact short names only. "TextView" gets a TextView, "android.widget.TextView" never
     * reaches here, and an unlisted short name such as "WebView" falls through to null.
     */
    private fun createSystemView(context: Context, name: String, attrs: AttributeSet): View? {
        var view: View? = null

        when (name) {
            "TextView" -> view = TextView(context, attrs)
            "Button" -> view = Button(context, attrs)
            "ImageView" -> view = ImageView(context, attrs)
            "ImageButton" -> view = ImageButton(context, attrs)
            "EditText" -> view = EditText(context, attrs)
            "FrameLayout" -> view = FrameLayout(context, attrs)
            "LinearLayout" -> view = LinearLayout(context, attrs)
            "RelativeLayout" -> view = RelativeLayout(context, attrs)
            "View" -> view = View(context, attrs)
            "CheckedTextView" -> view = CheckedTextView(context, attrs)
            "AutoCompleteTextView" -> view = AutoCompleteTextView(context, attrs)
            "CheckBox" -> view = CheckBox(context, attrs)
            "RadioButton" -> view = RadioButton(context, attrs)
            "SeekBar" -> view = SeekBar(context, attrs)
        }
        return view
    }

    /**
     * Keys are full class names compared exactly, so a renamed or moved class stops matching
     * without error and falls back to the inflater. Every entry must be a ViewGroup subclass to
     * fit this return type; a plain View would need the type widened.
     */
    private fun createMarketView(context: Context, name: String, attrs: AttributeSet): ViewGroup? {
        var view: ViewGroup? = null

        when (name) {
            "com.xiaomi.appuniverse.widget.BottomTabLayout" -> view = BottomTabLayout(context, attrs)
            "com.xiaomi.appuniverse.common.view.ListAppsView" -> view = ListAppsView(context, attrs)
            "com.xiaomi.appuniverse.common.component.label.CommonLabelView" -> view = CommonLabelView(context, attrs)
            "com.xiaomi.appuniverse.common.view.ShadowLayout" -> view = ShadowLayout(context, attrs)
            "com.xiaomi.appuniverse.common.component.cards.HorizontalCardsItemView" -> view = HorizontalCardsItemView(context, attrs)
            "com.xiaomi.appuniverse.common.component.downloadbutton.ActionContainer" -> view = ActionContainer(context, attrs)
            "com.xiaomi.appuniverse.common.component.horizontalapps.view.VerAppItemWrapperView" -> view = VerAppItemWrapperView(context, attrs)
            "com.xiaomi.appuniverse.common.component.item_view.FeaturedListAppItemView" -> view = FeaturedListAppItemView(context, attrs)
            "com.xiaomi.appuniverse.common.player.PlayerViewWithCover" -> view = PlayerViewWithCover(context, attrs)
        }
        return view
    }

    private fun createView(context: Context, name: String, attrs: AttributeSet): View? {
        // For example, "TextView" gives -1 and goes to the framework table, while
        // "com.xiaomi.appuniverse.common.view.ShadowLayout" gives 3 and goes to the app table.
        if (-1 == name.indexOf('.')) {// view without package is a system view
            return createSystemView(context, name, attrs)
        }
        return createMarketView(context, name, attrs)
    }

    override fun onCreateView(parent: View?, name: String, context: Context, attrs: AttributeSet): View? {
        return createView(context, name, attrs)
    }

    /**
     * The older Factory entry point is routed through the Factory2 form with a null parent, which
     * the lookup ignores anyway.
     */
    override fun onCreateView(name: String, context: Context, attrs: AttributeSet): View? {
        return onCreateView(null, name, context, attrs)
    }

}
