/*
 * Gives each drawable-named entry an int identifier, so other code can use the name instead of the
 * number. Every field except the two visibility selector fields has a literal initializer and is a
 * compile-time constant that javac inlines into the classes that read it. The two visibility
 * selectors are blank finals assigned in the trailing static block, which makes them run-time
 * values. Values increase down the list in the alphabetical order of the names. Runs of
 * consecutive numbers are broken by gaps, and many entries come as _dark/_light pairs or numbered
 * frame pairs.
 */
package app.res.drawable;

public final class DrawableIds {
    /**
     * This field starts an unbroken run of 86 abc_ fields with consecutive values, from 2131230851
     * here to abc_vector_test at 2131230936.
     */
    public final static int abc_ab_share_pack_mtrl_alpha = 2131230851;
    public final static int abc_action_bar_item_background_material = 2131230852;
    public final static int abc_btn_borderless_material = 2131230853;
    public final static int abc_btn_check_material = 2131230854;
    public final static int abc_btn_check_material_anim = 2131230855;
    /**
     * Numbered frame fields sit side by side. abc_btn_check_to_on_mtrl_000 is 2131230856 and _015
     * is 2131230857. The radio pair below follows the same pattern at 2131230862 and 2131230863.
     */
    public final static int abc_btn_check_to_on_mtrl_000 = 2131230856;
    public final static int abc_btn_check_to_on_mtrl_015 = 2131230857;
    public final static int abc_btn_colored_material = 2131230858;
    public final static int abc_btn_default_mtrl_shape = 2131230859;
    public final static int abc_btn_radio_material = 2131230860;
    public final static int abc_btn_radio_material_anim = 2131230861;
    public final static int abc_btn_radio_to_on_mtrl_000 = 2131230862;
    public final static int abc_btn_radio_to_on_mtrl_015 = 2131230863;
    /**
     * The switch frames use five-digit suffixes, 00001 and 00012, and take 2131230864 and
     * 2131230865.
     */
    public final static int abc_btn_switch_to_on_mtrl_00001 = 2131230864;
    public final static int abc_btn_switch_to_on_mtrl_00012 = 2131230865;
    public final static int abc_cab_background_internal_bg = 2131230866;
    public final static int abc_cab_background_top_material = 2131230867;
    public final static int abc_cab_background_top_mtrl_alpha = 2131230868;
    public final static int abc_control_background_material = 2131230869;
    public final static int abc_dialog_material_background = 2131230870;
    public final static int abc_edit_text_material = 2131230871;
    public final static int abc_ic_ab_back_material = 2131230872;
    public final static int abc_ic_arrow_drop_right_black_24dp = 2131230873;
    public final static int abc_ic_clear_material = 2131230874;
    public final static int abc_ic_commit_search_api_mtrl_alpha = 2131230875;
    public final static int abc_ic_go_search_api_material = 2131230876;
    public final static int abc_ic_menu_copy_mtrl_am_alpha = 2131230877;
    public final static int abc_ic_menu_cut_mtrl_alpha = 2131230878;
    public final static int abc_ic_menu_overflow_material = 2131230879;
    public final static int abc_ic_menu_paste_mtrl_am_alpha = 2131230880;
    public final static int abc_ic_menu_selectall_mtrl_alpha = 2131230881;
    public final static int abc_ic_menu_share_mtrl_alpha = 2131230882;
    public final static int abc_ic_search_api_material = 2131230883;
    /**
     * The star fields cover three sizes, first for the full star at 2131230884 to 2131230886 and
     * then for the half star at 2131230887 to 2131230889. The size order repeats inside each
     * shape.
     */
    public final static int abc_ic_star_black_16dp = 2131230884;
    public final static int abc_ic_star_black_36dp = 2131230885;
    public final static int abc_ic_star_black_48dp = 2131230886;
    public final static int abc_ic_star_half_black_16dp = 2131230887;
    public final static int abc_ic_star_half_black_36dp = 2131230888;
    public final static int abc_ic_star_half_black_48dp = 2131230889;
    public final static int abc_ic_voice_search_api_material = 2131230890;
    /**
     * In every holo pair in this block the _dark field comes directly before its _light field. For
     * example, abc_list_pressed_holo_dark is 2131230897 and abc_list_pressed_holo_light is
     * 2131230898.
     */
    public final static int abc_item_background_holo_dark = 2131230891;
    public final static int abc_item_background_holo_light = 2131230892;
    public final static int abc_list_divider_material = 2131230893;
    public final static int abc_list_divider_mtrl_alpha = 2131230894;
    public final static int abc_list_focused_holo = 2131230895;
    public final static int abc_list_longpressed_holo = 2131230896;
    public final static int abc_list_pressed_holo_dark = 2131230897;
    public final static int abc_list_pressed_holo_light = 2131230898;
    public final static int abc_list_selector_background_transition_holo_dark = 2131230899;
    public final static int abc_list_selector_background_transition_holo_light = 2131230900;
    public final static int abc_list_selector_disabled_holo_dark = 2131230901;
    public final static int abc_list_selector_disabled_holo_light = 2131230902;
    public final static int abc_list_selector_holo_dark = 2131230903;
    public final static int abc_list_selector_holo_light = 2131230904;
    public final static int abc_menu_hardkey_panel_mtrl_mult = 2131230905;
    public final static int abc_popup_background_mtrl_mult = 2131230906;
    public final static int abc_ratingbar_indicator_material = 2131230907;
    public final static int abc_ratingbar_material = 2131230908;
    public final static int abc_ratingbar_small_material = 2131230909;
    public final static int abc_scrubber_control_off_mtrl_alpha = 2131230910;
    public final static int abc_scrubber_control_to_pressed_mtrl_000 = 2131230911;
    public final static int abc_scrubber_control_to_pressed_mtrl_005 = 2131230912;
    public final static int abc_scrubber_primary_mtrl_alpha = 2131230913;
    public final static int abc_scrubber_track_mtrl_alpha = 2131230914;
    public final static int abc_seekbar_thumb_material = 2131230915;
    public final static int abc_seekbar_tick_mark_material = 2131230916;
    public final static int abc_seekbar_track_material = 2131230917;
    public final static int abc_spinner_mtrl_am_alpha = 2131230918;
    public final static int abc_spinner_textfield_background_material = 2131230919;
    public final static int abc_switch_thumb_material = 2131230920;
    public final static int abc_switch_track_mtrl_alpha = 2131230921;
    public final static int abc_tab_indicator_material = 2131230922;
    public final static int abc_tab_indicator_mtrl_alpha = 2131230923;
    public final static int abc_text_cursor_material = 2131230924;
    /**
     * The left, middle and right select handles each take a dark value followed by a light value,
     * filling 2131230925 through 2131230930.
     */
    public final static int abc_text_select_handle_left_mtrl_dark = 2131230925;
    public final static int abc_text_select_handle_left_mtrl_light = 2131230926;
    public final static int abc_text_select_handle_middle_mtrl_dark = 2131230927;
    public final static int abc_text_select_handle_middle_mtrl_light = 2131230928;
    public final static int abc_text_select_handle_right_mtrl_dark = 2131230929;
    public final static int abc_text_select_handle_right_mtrl_light = 2131230930;
    public final static int abc_textfield_activated_mtrl_alpha = 2131230931;
    public final static int abc_textfield_default_mtrl_alpha = 2131230932;
    public final static int abc_textfield_search_activated_mtrl_alpha = 2131230933;
    public final static int abc_textfield_search_default_mtrl_alpha = 2131230934;
    public final static int abc_textfield_search_material = 2131230935;
    public final static int abc_vector_test = 2131230936;
    /**
     * After abc_vector_test the values jump to 2131231167. From there to 2131231174, resting-state
     * fields alternate with transition fields. For example, btn_checkbox_checked_mtrl is
     * 2131231167, followed by its checked_to_unchecked animation at 2131231168.
     */
    public final static int btn_checkbox_checked_mtrl = 2131231167;
    public final static int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231168;
    public final static int btn_checkbox_unchecked_mtrl = 2131231169;
    public final static int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231170;
    public final static int btn_radio_off_mtrl = 2131231171;
    public final static int btn_radio_off_to_on_mtrl_animation = 2131231172;
    public final static int btn_radio_on_mtrl = 2131231173;
    public final static int btn_radio_on_to_off_mtrl_animation = 2131231174;
    /**
     * These four fields take 2131232222 to 2131232225: invisible dark and light, then visible dark
     * and light.
     */
    public final static int miuix_appcompat_default_ic_invisible_dark = 2131232222;
    public final static int miuix_appcompat_default_ic_invisible_light = 2131232223;
    public final static int miuix_appcompat_default_ic_visible_dark = 2131232224;
    public final static int miuix_appcompat_default_ic_visible_light = 2131232225;
    /**
     * edit_text_bg_dark is 2131232259 and edit_text_bg_light is 2131232262, so they are not
     * adjacent. Do not assume a _light value is always its _dark value plus one. The clear_btn
     * fields that follow are consecutive from 2131232263 to 2131232266.
     */
    public final static int miuix_appcompat_edit_text_bg_dark = 2131232259;
    public final static int miuix_appcompat_edit_text_bg_light = 2131232262;
    public final static int miuix_appcompat_edit_text_clear_btn_dark = 2131232263;
    public final static int miuix_appcompat_edit_text_clear_btn_light = 2131232264;
    public final static int miuix_appcompat_edit_text_clear_btn_on_dark = 2131232265;
    public final static int miuix_appcompat_edit_text_clear_btn_on_light = 2131232266;
    /**
     * This blank final and the next get their values (dark 2131232313, light 2131232314) only in
     * the static block at the end of the class. Reading either field therefore triggers
     * initialization of DrawableIds, and javac rejects both as switch case labels.
     */
    public final static int miuix_appcompat_ic_visibility_selector_dark;
    public final static int miuix_appcompat_ic_visibility_selector_light;
    /**
     * The twelve progressbar fields take 2131232430 to 2131232441 as dark/light pairs. The pairs
     * are horizontal_bg, horizontal, horizontal_primary, indeterminate_bg, indeterminate_circle
     * and indeterminate.
     */
    public final static int miuix_appcompat_progressbar_horizontal_bg_dark = 2131232430;
    public final static int miuix_appcompat_progressbar_horizontal_bg_light = 2131232431;
    public final static int miuix_appcompat_progressbar_horizontal_dark = 2131232432;
    public final static int miuix_appcompat_progressbar_horizontal_light = 2131232433;
    public final static int miuix_appcompat_progressbar_horizontal_primary_dark = 2131232434;
    public final static int miuix_appcompat_progressbar_horizontal_primary_light = 2131232435;
    public final static int miuix_appcompat_progressbar_indeterminate_bg_dark = 2131232436;
    public final static int miuix_appcompat_progressbar_indeterminate_bg_light = 2131232437;
    public final static int miuix_appcompat_progressbar_indeterminate_circle_dark = 2131232438;
    public final static int miuix_appcompat_progressbar_indeterminate_circle_light = 2131232439;
    public final static int miuix_appcompat_progressbar_indeterminate_dark = 2131232440;
    public final static int miuix_appcompat_progressbar_indeterminate_light = 2131232441;
    /**
     * The seekbar fields are consecutive from 2131232461 to 2131232464: progress_bg dark and
     * light, then progress dark and light.
     */
    public final static int miuix_appcompat_seekbar_progress_bg_dark = 2131232461;
    public final static int miuix_appcompat_seekbar_progress_bg_light = 2131232462;
    public final static int miuix_appcompat_seekbar_progress_dark = 2131232463;
    public final static int miuix_appcompat_seekbar_progress_light = 2131232464;
    /**
     * This field has no _dark or _light counterpart in this class.
     */
    public final static int miuix_appcompat_sliding_btn_slider_shadow = 2131232487;
    /**
     * Each select handle side has four consecutive fields: an unsuffixed one, then _dark, _light
     * and _mtrl_alpha. Left starts at 2131232495, middle at 2131232499 (that is, 495 plus 4) and
     * right at 2131232503, ending at 2131232506.
     */
    public final static int miuix_appcompat_text_select_handle_left = 2131232495;
    public final static int miuix_appcompat_text_select_handle_left_dark = 2131232496;
    public final static int miuix_appcompat_text_select_handle_left_light = 2131232497;
    public final static int miuix_appcompat_text_select_handle_left_mtrl_alpha = 2131232498;
    public final static int miuix_appcompat_text_select_handle_middle = 2131232499;
    public final static int miuix_appcompat_text_select_handle_middle_dark = 2131232500;
    public final static int miuix_appcompat_text_select_handle_middle_light = 2131232501;
    public final static int miuix_appcompat_text_select_handle_middle_mtrl_alpha = 2131232502;
    public final static int miuix_appcompat_text_select_handle_right = 2131232503;
    public final static int miuix_appcompat_text_select_handle_right_dark = 2131232504;
    public final static int miuix_appcompat_text_select_handle_right_light = 2131232505;
    public final static int miuix_appcompat_text_select_handle_right_mtrl_alpha = 2131232506;
    /**
     * The notification fields span 2131232791 to 2131232807. The values 2131232792 to 2131232794,
     * 2131232801 and 2131232803 belong to no field in this class.
     */
    public final static int notification_action_background = 2131232791;
    public final static int notification_bg = 2131232795;
    public final static int notification_bg_low = 2131232796;
    public final static int notification_bg_low_normal = 2131232797;
    public final static int notification_bg_low_pressed = 2131232798;
    public final static int notification_bg_normal = 2131232799;
    public final static int notification_bg_normal_pressed = 2131232800;
    public final static int notification_icon_background = 2131232802;
    public final static int notification_template_icon_bg = 2131232804;
    public final static int notification_template_icon_low_bg = 2131232805;
    public final static int notification_tile_bg = 2131232806;
    public final static int notify_panel_notification_icon_bg = 2131232807;
    /**
     * The tooltip_frame pair, dark 2131233179 and light 2131233180, holds the highest values in
     * the class.
     */
    public final static int tooltip_frame_dark = 2131233179;
    /**
     * After this last field, the static block assigns the two visibility selector blank finals.
     * Java requires each blank final static to be assigned exactly once there, so a new field
     * without an initializer needs a matching assignment in that block, or compilation fails.
     */
    public final static int tooltip_frame_light = 2131233180;
    static {miuix_appcompat_ic_visibility_selector_light=2131232314;miuix_appcompat_ic_visibility_selector_dark=2131232313;}
}
