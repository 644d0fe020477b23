/*
 * Gives boolean-named entries int identifiers as public static final fields. Nine fields have
 * literal initializers and are compile-time constants. Four are blank finals assigned in the
 * trailing static block, so their values are read at run time. Values rise down the list from
 * 2131034112 to 2131034133, with gaps.
 */
package app.drawables;

public final class BoolIds
{
    public final static int abc_action_bar_embed_tabs = 2131034112;
    public final static int abc_action_bar_expanded_action_views_exclusive;
    public final static int abc_allow_stacked_button_bar = 2131034114;
    public final static int abc_config_actionMenuItemAllCaps = 2131034115;
    public final static int abc_config_showMenuShortcutsWhenKeyboardPresent;
    public final static int abc_split_action_bar_is_narrow;
    public final static int action_bar_embed_tabs = 2131034118;
    public final static int action_bar_tight_title = 2131034119;
    public final static int check_widget_anim_enable = 2131034122;
    public final static int miuix_appcompat_floating_window_is_translucent = 2131034126;
    public final static int miuix_appcompat_window_floating = 2131034127;
    public final static int spinner_popup_item_bg_enable_variablePadding = 2131034131;
    /**
     * The static block gives this field 2131034133, the highest value in the class.
     */
    public final static int treat_as_land;
    static {treat_as_land=2131034133;abc_split_action_bar_is_narrow=2131034117;abc_config_showMenuShortcutsWhenKeyboardPresent=2131034116;abc_action_bar_expanded_action_views_exclusive=2131034113;}
}
