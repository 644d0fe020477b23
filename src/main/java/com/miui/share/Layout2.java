package com.miui.share;

/**
 * Table of named int constants, one per layout name, grouped by prefix and listed in strictly
 * ascending value order, so every value is distinct. Most are compile-time constants, which javac
 * copies into any class that reads them, so changing a value here means recompiling those callers.
 * share_chooser and share_list_item are blank finals set in the static initializer instead, so
 * callers read them through the field at run time and they cannot be used as switch case labels.
 */
public final class Layout2 {
    /**
     * The abc_ entries run in steps of one from 2131623936 to 2131623963, so each of these 28
     * names is its predecessor plus one.
     */
    public static final int abc_action_bar_title_item = 2131623936;
    public static final int abc_action_bar_up_container = 2131623937;
    public static final int abc_action_menu_item_layout = 2131623938;
    public static final int abc_action_menu_layout = 2131623939;
    public static final int abc_action_mode_bar = 2131623940;
    public static final int abc_action_mode_close_item_material = 2131623941;
    public static final int abc_activity_chooser_view = 2131623942;
    public static final int abc_activity_chooser_view_list_item = 2131623943;
    public static final int abc_alert_dialog_button_bar_material = 2131623944;
    public static final int abc_alert_dialog_material = 2131623945;
    public static final int abc_alert_dialog_title_material = 2131623946;
    public static final int abc_cascading_menu_item_layout = 2131623947;
    public static final int abc_dialog_title_material = 2131623948;
    public static final int abc_expanded_menu_layout = 2131623949;
    public static final int abc_list_menu_item_checkbox = 2131623950;
    public static final int abc_list_menu_item_icon = 2131623951;
    public static final int abc_list_menu_item_layout = 2131623952;
    public static final int abc_list_menu_item_radio = 2131623953;
    public static final int abc_popup_menu_header_item_layout = 2131623954;
    public static final int abc_popup_menu_item_layout = 2131623955;
    public static final int abc_screen_content_include = 2131623956;
    public static final int abc_screen_simple = 2131623957;
    public static final int abc_screen_simple_overlay_action_mode = 2131623958;
    public static final int abc_screen_toolbar = 2131623959;
    public static final int abc_search_dropdown_item_icons_2line = 2131623960;
    public static final int abc_search_view = 2131623961;
    public static final int abc_select_dialog_material = 2131623962;
    public static final int abc_tooltip = 2131623963;
    /**
     * After the abc_ run the values jump: custom_dialog is 2131624106, and the edit_dialog pair
     * that follows is consecutive only with each other, at 2131624187 and 2131624188.
     */
    public static final int custom_dialog = 2131624106;
    public static final int edit_dialog = 2131624187;
    public static final int edit_dialog_content = 2131624188;
    /**
     * Stands alone between the edit_dialog pair and the miuix block.
     */
    public static final int layout_filter_tab_view = 2131624319;
    /**
     * The miuix_appcompat_ names form one unbroken run of 69 values, 2131624366 to 2131624434, so
     * a name added inside it cannot keep the run without renumbering every name after it.
     */
    public static final int miuix_appcompat_action_bar_expanded_menu_layout = 2131624366;
    public static final int miuix_appcompat_action_bar_home = 2131624367;
    public static final int miuix_appcompat_action_bar_immersion = 2131624368;
    public static final int miuix_appcompat_action_bar_list_menu_item_layout = 2131624369;
    public static final int miuix_appcompat_action_bar_tab = 2131624370;
    public static final int miuix_appcompat_action_bar_tab_expand = 2131624371;
    public static final int miuix_appcompat_action_bar_tab_secondary = 2131624372;
    public static final int miuix_appcompat_action_bar_tabbar = 2131624373;
    public static final int miuix_appcompat_action_bar_tabbar_collapse_secondary = 2131624374;
    public static final int miuix_appcompat_action_bar_tabbar_expand = 2131624375;
    public static final int miuix_appcompat_action_bar_tabbar_secondary = 2131624376;
    public static final int miuix_appcompat_action_bar_title_up = 2131624377;
    public static final int miuix_appcompat_action_menu_item_child_layout = 2131624378;
    public static final int miuix_appcompat_action_menu_item_layout = 2131624379;
    public static final int miuix_appcompat_action_menu_layout = 2131624380;
    public static final int miuix_appcompat_action_mode_menu_item_layout = 2131624381;
    public static final int miuix_appcompat_action_mode_title_item = 2131624382;
    public static final int miuix_appcompat_alert_dialog = 2131624383;
    public static final int miuix_appcompat_alert_dialog_button_panel = 2131624384;
    public static final int miuix_appcompat_alert_dialog_checkbox = 2131624385;
    public static final int miuix_appcompat_alert_dialog_content = 2131624386;
    public static final int miuix_appcompat_alert_dialog_content_land = 2131624387;
    public static final int miuix_appcompat_alert_dialog_dim_bg = 2131624388;
    public static final int miuix_appcompat_alert_dialog_progress = 2131624389;
    public static final int miuix_appcompat_arrow_popup_view = 2131624390;
    public static final int miuix_appcompat_date_picker = 2131624391;
    public static final int miuix_appcompat_date_picker_dialog = 2131624392;
    public static final int miuix_appcompat_date_time_picker = 2131624393;
    public static final int miuix_appcompat_datetime_picker_dialog = 2131624394;
    public static final int miuix_appcompat_drop_down_popup_list = 2131624395;
    public static final int miuix_appcompat_edit_mode_title = 2131624396;
    public static final int miuix_appcompat_expanded_menu_layout = 2131624397;
    public static final int miuix_appcompat_filter_sort_tab_view = 2131624398;
    public static final int miuix_appcompat_guide_popup_content_view = 2131624399;
    public static final int miuix_appcompat_guide_popup_text_view = 2131624400;
    public static final int miuix_appcompat_guide_popup_view = 2131624401;
    public static final int miuix_appcompat_immersion_popup_menu_item = 2131624402;
    public static final int miuix_appcompat_list_menu_item_checkbox = 2131624403;
    public static final int miuix_appcompat_list_menu_item_icon = 2131624404;
    public static final int miuix_appcompat_list_menu_item_layout = 2131624405;
    public static final int miuix_appcompat_list_menu_item_radio = 2131624406;
    public static final int miuix_appcompat_list_popup_list = 2131624407;
    public static final int miuix_appcompat_number_picker_layout = 2131624408;
    public static final int miuix_appcompat_overflow_popup_menu_item_layout = 2131624409;
    public static final int miuix_appcompat_popup_menu_item = 2131624410;
    public static final int miuix_appcompat_popup_menu_item_layout = 2131624411;
    public static final int miuix_appcompat_progress_dialog = 2131624412;
    public static final int miuix_appcompat_screen_action_bar = 2131624413;
    public static final int miuix_appcompat_screen_action_bar_contentmask_layout = 2131624414;
    public static final int miuix_appcompat_screen_action_bar_context_layout = 2131624415;
    public static final int miuix_appcompat_screen_action_bar_movable = 2131624416;
    public static final int miuix_appcompat_screen_action_bar_searchmask_layout = 2131624417;
    public static final int miuix_appcompat_screen_action_bar_split_layout = 2131624418;
    public static final int miuix_appcompat_screen_floating_window = 2131624419;
    public static final int miuix_appcompat_screen_simple = 2131624420;
    public static final int miuix_appcompat_search_action_mode_view = 2131624421;
    public static final int miuix_appcompat_search_stub = 2131624422;
    public static final int miuix_appcompat_select_dialog = 2131624423;
    public static final int miuix_appcompat_select_dialog_item = 2131624424;
    public static final int miuix_appcompat_select_dialog_multichoice = 2131624425;
    public static final int miuix_appcompat_select_dialog_singlechoice = 2131624426;
    public static final int miuix_appcompat_select_dropdown_popup_singlechoice = 2131624427;
    public static final int miuix_appcompat_simple_spinner_dropdown_item = 2131624428;
    public static final int miuix_appcompat_simple_spinner_layout = 2131624429;
    public static final int miuix_appcompat_simple_spinner_layout_integrated = 2131624430;
    public static final int miuix_appcompat_spiner_dropdown_view_double_line = 2131624431;
    public static final int miuix_appcompat_spinner_dropdown_checkable_item = 2131624432;
    public static final int miuix_appcompat_time_picker = 2131624433;
    public static final int miuix_appcompat_time_picker_dialog = 2131624434;
    /**
     * The miuix_sbl_ entries and the two miuix_stretchable_ entries after them form a second run,
     * 2131624453 to 2131624461, which starts 19 above the last miuix_appcompat_ value.
     */
    public static final int miuix_sbl_simple_indicator = 2131624453;
    public static final int miuix_sbl_trigger_base_layout = 2131624454;
    public static final int miuix_sbl_trigger_layout = 2131624455;
    public static final int miuix_sbl_trigger_loading_progress = 2131624456;
    public static final int miuix_sbl_trigger_tracking_progress = 2131624457;
    public static final int miuix_sbl_trigger_tracking_progress_label = 2131624458;
    public static final int miuix_sbl_trigger_up_layout = 2131624459;
    public static final int miuix_stretchable_widget_layout = 2131624460;
    public static final int miuix_stretchable_widget_picker_part = 2131624461;
    /**
     * The notification_ entries come in consecutive pairs, 2131624644 and 2131624645, 2131624652
     * and 2131624653, then 2131624657 and 2131624658, with gaps between the pairs.
     */
    public static final int notification_action = 2131624644;
    public static final int notification_action_tombstone = 2131624645;
    public static final int notification_template_custom_big = 2131624652;
    public static final int notification_template_icon_group = 2131624653;
    public static final int notification_template_part_chronometer = 2131624657;
    public static final int notification_template_part_time = 2131624658;
    /**
     * The three select_dialog_ entries are consecutive, 2131624773 to 2131624775.
     */
    public static final int select_dialog_item_material = 2131624773;
    public static final int select_dialog_multichoice_material = 2131624774;
    public static final int select_dialog_singlechoice_material = 2131624775;
    /**
     * Declared without a value, so it is not a constant expression; the static initializer assigns
     * it 2131624778.
     */
    public static final int share_chooser;
    /**
     * Literal 2131624779, one above share_chooser, so it sits between the two values that the
     * static block sets.
     */
    public static final int share_editor = 2131624779;
    /**
     * Also set in the static block, to share_chooser's value plus 3, giving 2131624781; no name
     * here uses 2131624780.
     */
    public static final int share_list_item;
    /**
     * Last and largest value in the table.
     */
    public static final int support_simple_spinner_dropdown_item = 2131624808;

    static {
        // i holds the base value once so both assignments derive from it; changing it moves
        // share_chooser and share_list_item together, while share_editor keeps its own literal and
        // does not follow.
        int i = 2131624778;
        share_chooser = i;
        // 2131624778 + 3 = 2131624781, still below Integer.MAX_VALUE (2147483647), so the addition
        // does not overflow.
        share_list_item = i + 3;
    }
}
