/*
 * Holds a flat table of named int constants that other code reads by name to get a fixed integer;
 * nothing here computes anything or keeps any state beyond these values. Every value but one is
 * written inline, so Java treats it as a constant variable and copies the number into each class
 * that reads it; changing a number here reaches those classes only after they are recompiled. The
 * one exception, `more`, is declared without a value and set in the static initializer at the end,
 * so its value is read from this class at run time. Values climb strictly from top to bottom, in
 * runs of consecutive integers separated by gaps.
 */
package com.miui.share;

/**
 * Declared final, so no subclass can add to the table or hide its names. No constructor is
 * written, so Java supplies a public no-argument one; an instance would carry no state, since
 * every member is static. All the constants are plain int, so the compiler cannot stop one being
 * passed where another kind of int is expected.
 */
public final class DrawableIds {
    /**
     * Starts a run of 86 consecutive values: 2131230851 here, up to 2131230936 at abc_vector_test,
     * since 2131230936 − 2131230851 + 1 = 86, which matches the 86 declarations from here to
     * there. A new name added inside this run needs a number that no other constant uses, or two
     * names would share one value.
     */
    public static final int abc_ab_share_pack_mtrl_alpha = 2131230851;
    public static final int abc_action_bar_item_background_material = 2131230852;
    public static final int abc_btn_borderless_material = 2131230853;
    public static final int abc_btn_check_material = 2131230854;
    public static final int abc_btn_check_material_anim = 2131230855;
    public static final int abc_btn_check_to_on_mtrl_000 = 2131230856;
    public static final int abc_btn_check_to_on_mtrl_015 = 2131230857;
    public static final int abc_btn_colored_material = 2131230858;
    public static final int abc_btn_default_mtrl_shape = 2131230859;
    public static final int abc_btn_radio_material = 2131230860;
    public static final int abc_btn_radio_material_anim = 2131230861;
    public static final int abc_btn_radio_to_on_mtrl_000 = 2131230862;
    public static final int abc_btn_radio_to_on_mtrl_015 = 2131230863;
    public static final int abc_btn_switch_to_on_mtrl_00001 = 2131230864;
    public static final int abc_btn_switch_to_on_mtrl_00012 = 2131230865;
    public static final int abc_cab_background_internal_bg = 2131230866;
    public static final int abc_cab_background_top_material = 2131230867;
    /**
     * Names that differ only in a suffix still get separate numbers:
     * abc_cab_background_top_material is 2131230867 and abc_cab_background_top_mtrl_alpha is
     * 2131230868, so code must name the exact constant and not derive one from the other.
     */
    public static final int abc_cab_background_top_mtrl_alpha = 2131230868;
    public static final int abc_control_background_material = 2131230869;
    public static final int abc_dialog_material_background = 2131230870;
    public static final int abc_edit_text_material = 2131230871;
    public static final int abc_ic_ab_back_material = 2131230872;
    public static final int abc_ic_arrow_drop_right_black_24dp = 2131230873;
    public static final int abc_ic_clear_material = 2131230874;
    public static final int abc_ic_commit_search_api_mtrl_alpha = 2131230875;
    public static final int abc_ic_go_search_api_material = 2131230876;
    public static final int abc_ic_menu_copy_mtrl_am_alpha = 2131230877;
    public static final int abc_ic_menu_cut_mtrl_alpha = 2131230878;
    public static final int abc_ic_menu_overflow_material = 2131230879;
    public static final int abc_ic_menu_paste_mtrl_am_alpha = 2131230880;
    public static final int abc_ic_menu_selectall_mtrl_alpha = 2131230881;
    public static final int abc_ic_menu_share_mtrl_alpha = 2131230882;
    public static final int abc_ic_search_api_material = 2131230883;
    /**
     * The three star sizes take consecutive values, 2131230884, 2131230885 and 2131230886, and the
     * half-star names follow at 2131230887 to 2131230889, so the two groups sit next to each other
     * in number as well as in name.
     */
    public static final int abc_ic_star_black_16dp = 2131230884;
    public static final int abc_ic_star_black_36dp = 2131230885;
    public static final int abc_ic_star_black_48dp = 2131230886;
    public static final int abc_ic_star_half_black_16dp = 2131230887;
    public static final int abc_ic_star_half_black_36dp = 2131230888;
    public static final int abc_ic_star_half_black_48dp = 2131230889;
    public static final int abc_ic_voice_search_api_material = 2131230890;
    public static final int abc_item_background_holo_dark = 2131230891;
    public static final int abc_item_background_holo_light = 2131230892;
    public static final int abc_list_divider_material = 2131230893;
    public static final int abc_list_divider_mtrl_alpha = 2131230894;
    public static final int abc_list_focused_holo = 2131230895;
    public static final int abc_list_longpressed_holo = 2131230896;
    public static final int abc_list_pressed_holo_dark = 2131230897;
    public static final int abc_list_pressed_holo_light = 2131230898;
    public static final int abc_list_selector_background_transition_holo_dark = 2131230899;
    public static final int abc_list_selector_background_transition_holo_light = 2131230900;
    public static final int abc_list_selector_disabled_holo_dark = 2131230901;
    public static final int abc_list_selector_disabled_holo_light = 2131230902;
    public static final int abc_list_selector_holo_dark = 2131230903;
    public static final int abc_list_selector_holo_light = 2131230904;
    public static final int abc_menu_hardkey_panel_mtrl_mult = 2131230905;
    public static final int abc_popup_background_mtrl_mult = 2131230906;
    public static final int abc_ratingbar_indicator_material = 2131230907;
    public static final int abc_ratingbar_material = 2131230908;
    public static final int abc_ratingbar_small_material = 2131230909;
    public static final int abc_scrubber_control_off_mtrl_alpha = 2131230910;
    public static final int abc_scrubber_control_to_pressed_mtrl_000 = 2131230911;
    public static final int abc_scrubber_control_to_pressed_mtrl_005 = 2131230912;
    public static final int abc_scrubber_primary_mtrl_alpha = 2131230913;
    public static final int abc_scrubber_track_mtrl_alpha = 2131230914;
    public static final int abc_seekbar_thumb_material = 2131230915;
    public static final int abc_seekbar_tick_mark_material = 2131230916;
    public static final int abc_seekbar_track_material = 2131230917;
    public static final int abc_spinner_mtrl_am_alpha = 2131230918;
    public static final int abc_spinner_textfield_background_material = 2131230919;
    public static final int abc_switch_thumb_material = 2131230920;
    public static final int abc_switch_track_mtrl_alpha = 2131230921;
    public static final int abc_tab_indicator_material = 2131230922;
    public static final int abc_tab_indicator_mtrl_alpha = 2131230923;
    public static final int abc_text_cursor_material = 2131230924;
    public static final int abc_text_select_handle_left_mtrl_dark = 2131230925;
    public static final int abc_text_select_handle_left_mtrl_light = 2131230926;
    public static final int abc_text_select_handle_middle_mtrl_dark = 2131230927;
    public static final int abc_text_select_handle_middle_mtrl_light = 2131230928;
    public static final int abc_text_select_handle_right_mtrl_dark = 2131230929;
    public static final int abc_text_select_handle_right_mtrl_light = 2131230930;
    public static final int abc_textfield_activated_mtrl_alpha = 2131230931;
    public static final int abc_textfield_default_mtrl_alpha = 2131230932;
    public static final int abc_textfield_search_activated_mtrl_alpha = 2131230933;
    public static final int abc_textfield_search_default_mtrl_alpha = 2131230934;
    public static final int abc_textfield_search_material = 2131230935;
    public static final int abc_vector_test = 2131230936;
    /**
     * The previous run ends at 2131230936 and this one starts at 2131231167, a jump of 231, so no
     * constant in this table holds the 230 integers in between. The eight values from here through
     * btn_radio_on_to_off_mtrl_animation run without a break from 2131231167 to 2131231174.
     */
    public static final int btn_checkbox_checked_mtrl = 2131231167;
    public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 2131231168;
    public static final int btn_checkbox_unchecked_mtrl = 2131231169;
    public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 2131231170;
    public static final int btn_radio_off_mtrl = 2131231171;
    public static final int btn_radio_off_to_on_mtrl_animation = 2131231172;
    public static final int btn_radio_on_mtrl = 2131231173;
    public static final int btn_radio_on_to_off_mtrl_animation = 2131231174;
    /**
     * Starts a run of 34 consecutive values, 2131231460 here up to 2131231493 at file_icon_zip.
     * The 285 integers between 2131231174 and 2131231460 have no name here, so code that maps a
     * value back to a name must handle values the table does not contain.
     */
    public static final int file_icon_3gpp = 2131231460;
    public static final int file_icon_aac = 2131231461;
    public static final int file_icon_amr = 2131231462;
    public static final int file_icon_ape = 2131231463;
    public static final int file_icon_apk = 2131231464;
    public static final int file_icon_audio = 2131231465;
    /**
     * The declarations are ordered by name, not by role, so file_icon_default gets 2131231466, in
     * the middle of the file_icon run between audio at 2131231465 and doc at 2131231467, rather
     * than the lowest or highest value of the group.
     */
    public static final int file_icon_default = 2131231466;
    public static final int file_icon_doc = 2131231467;
    public static final int file_icon_dps = 2131231468;
    public static final int file_icon_dpt = 2131231469;
    public static final int file_icon_et = 2131231470;
    public static final int file_icon_ett = 2131231471;
    public static final int file_icon_flac = 2131231472;
    public static final int file_icon_html = 2131231473;
    public static final int file_icon_m4a = 2131231474;
    public static final int file_icon_mid = 2131231475;
    public static final int file_icon_mp3 = 2131231476;
    public static final int file_icon_ogg = 2131231477;
    public static final int file_icon_pdf = 2131231478;
    public static final int file_icon_picture = 2131231479;
    public static final int file_icon_pps = 2131231480;
    public static final int file_icon_ppt = 2131231481;
    public static final int file_icon_rar = 2131231482;
    public static final int file_icon_theme = 2131231483;
    public static final int file_icon_txt = 2131231484;
    public static final int file_icon_vcf = 2131231485;
    public static final int file_icon_video = 2131231486;
    public static final int file_icon_wav = 2131231487;
    public static final int file_icon_wma = 2131231488;
    public static final int file_icon_wps = 2131231489;
    public static final int file_icon_wpt = 2131231490;
    public static final int file_icon_xls = 2131231491;
    public static final int file_icon_xml = 2131231492;
    public static final int file_icon_zip = 2131231493;
    /**
     * Three consecutive values, 2131231547 to 2131231549, placed after a gap of 53 integers that
     * follows file_icon_zip at 2131231493.
     */
    public static final int ic_contact_photo_bg = 2131231547;
    public static final int ic_contact_photo_fg = 2131231548;
    public static final int ic_contact_photo_mask = 2131231549;
    /**
     * Starts the longest unbroken run: 305 consecutive values, from 2131231788 here to 2131232092
     * at miuix_appcompat_arrow_popup_top_right_light, since 2131232092 − 2131231788 + 1 = 305,
     * which matches the declarations through that line.
     */
    public static final int miuix_appcompat_action_bar_back_dark = 2131231788;
    public static final int miuix_appcompat_action_bar_back_light = 2131231789;
    /**
     * Most light and dark variants come in adjacent pairs, with the dark name first because it
     * sorts first: here the dark value is 2131231790 and the light one is 2131231791.
     */
    public static final int miuix_appcompat_action_bar_bg_dark = 2131231790;
    public static final int miuix_appcompat_action_bar_bg_light = 2131231791;
    public static final int miuix_appcompat_action_bar_bg_navigation_dark = 2131231792;
    public static final int miuix_appcompat_action_bar_bg_navigation_light = 2131231793;
    public static final int miuix_appcompat_action_bar_embeded_tabs_bg_dark = 2131231794;
    public static final int miuix_appcompat_action_bar_embeded_tabs_bg_light = 2131231795;
    public static final int miuix_appcompat_action_bar_split_bg_dark = 2131231796;
    public static final int miuix_appcompat_action_bar_split_bg_expanded_dark = 2131231797;
    public static final int miuix_appcompat_action_bar_split_bg_expanded_light = 2131231798;
    public static final int miuix_appcompat_action_bar_split_bg_light = 2131231799;
    public static final int miuix_appcompat_action_bar_split_bg_navigation_dark = 2131231800;
    public static final int miuix_appcompat_action_bar_split_bg_navigation_light = 2131231801;
    public static final int miuix_appcompat_action_bar_stack_bg_dark = 2131231802;
    public static final int miuix_appcompat_action_bar_stack_bg_light = 2131231803;
    public static final int miuix_appcompat_action_bar_subtitle_bg_land = 2131231804;
    public static final int miuix_appcompat_action_bar_tab_bg = 2131231805;
    public static final int miuix_appcompat_action_bar_title_stack_bg_dark = 2131231806;
    public static final int miuix_appcompat_action_bar_title_stack_bg_light = 2131231807;
    /**
     * Most action button names form families of six in this order: the plain dark name,
     * disable_dark, disable_light, the plain light name, normal_dark and normal_light. For
     * add_secret these take 2131231808 through 2131231813.
     */
    public static final int miuix_appcompat_action_button_add_secret_dark = 2131231808;
    public static final int miuix_appcompat_action_button_add_secret_disable_dark = 2131231809;
    public static final int miuix_appcompat_action_button_add_secret_disable_light = 2131231810;
    public static final int miuix_appcompat_action_button_add_secret_light = 2131231811;
    public static final int miuix_appcompat_action_button_add_secret_normal_dark = 2131231812;
    public static final int miuix_appcompat_action_button_add_secret_normal_light = 2131231813;
    /**
     * This single entry, 2131231814, sits between two families, so the blacklist family below
     * starts at 2131231815 rather than at 2131231814. The distance from one family's start to the
     * next is not always six.
     */
    public static final int miuix_appcompat_action_button_bg = 2131231814;
    public static final int miuix_appcompat_action_button_blacklist_dark = 2131231815;
    public static final int miuix_appcompat_action_button_blacklist_disable_dark = 2131231816;
    public static final int miuix_appcompat_action_button_blacklist_disable_light = 2131231817;
    public static final int miuix_appcompat_action_button_blacklist_light = 2131231818;
    public static final int miuix_appcompat_action_button_blacklist_normal_dark = 2131231819;
    public static final int miuix_appcompat_action_button_blacklist_normal_light = 2131231820;
    public static final int miuix_appcompat_action_button_copy_dark = 2131231821;
    public static final int miuix_appcompat_action_button_copy_disable_dark = 2131231822;
    public static final int miuix_appcompat_action_button_copy_disable_light = 2131231823;
    public static final int miuix_appcompat_action_button_copy_light = 2131231824;
    public static final int miuix_appcompat_action_button_copy_normal_dark = 2131231825;
    public static final int miuix_appcompat_action_button_copy_normal_light = 2131231826;
    public static final int miuix_appcompat_action_button_cut_dark = 2131231827;
    public static final int miuix_appcompat_action_button_cut_disable_dark = 2131231828;
    public static final int miuix_appcompat_action_button_cut_disable_light = 2131231829;
    public static final int miuix_appcompat_action_button_cut_light = 2131231830;
    public static final int miuix_appcompat_action_button_cut_normal_dark = 2131231831;
    public static final int miuix_appcompat_action_button_cut_normal_light = 2131231832;
    public static final int miuix_appcompat_action_button_delete_dark = 2131231833;
    public static final int miuix_appcompat_action_button_delete_disable_dark = 2131231834;
    public static final int miuix_appcompat_action_button_delete_disable_light = 2131231835;
    public static final int miuix_appcompat_action_button_delete_light = 2131231836;
    public static final int miuix_appcompat_action_button_delete_normal_dark = 2131231837;
    public static final int miuix_appcompat_action_button_delete_normal_light = 2131231838;
    public static final int miuix_appcompat_action_button_discard_dark = 2131231839;
    public static final int miuix_appcompat_action_button_discard_disable_dark = 2131231840;
    public static final int miuix_appcompat_action_button_discard_disable_light = 2131231841;
    public static final int miuix_appcompat_action_button_discard_light = 2131231842;
    public static final int miuix_appcompat_action_button_discard_normal_dark = 2131231843;
    public static final int miuix_appcompat_action_button_discard_normal_light = 2131231844;
    /**
     * The edit family is split by name order: edit_dark, edit_disable_dark, edit_disable_light and
     * edit_light take 2131231845 to 2131231848, the six edit_message names take 2131231849 to
     * 2131231854, and edit_normal_dark and edit_normal_light resume at 2131231855 and 2131231856.
     * One family's values are therefore not always contiguous.
     */
    public static final int miuix_appcompat_action_button_edit_dark = 2131231845;
    public static final int miuix_appcompat_action_button_edit_disable_dark = 2131231846;
    public static final int miuix_appcompat_action_button_edit_disable_light = 2131231847;
    public static final int miuix_appcompat_action_button_edit_light = 2131231848;
    public static final int miuix_appcompat_action_button_edit_message_dark = 2131231849;
    public static final int miuix_appcompat_action_button_edit_message_disable_dark = 2131231850;
    public static final int miuix_appcompat_action_button_edit_message_disable_light = 2131231851;
    public static final int miuix_appcompat_action_button_edit_message_light = 2131231852;
    public static final int miuix_appcompat_action_button_edit_message_normal_dark = 2131231853;
    public static final int miuix_appcompat_action_button_edit_message_normal_light = 2131231854;
    public static final int miuix_appcompat_action_button_edit_normal_dark = 2131231855;
    public static final int miuix_appcompat_action_button_edit_normal_light = 2131231856;
    public static final int miuix_appcompat_action_button_favorite_dark = 2131231857;
    public static final int miuix_appcompat_action_button_favorite_disable_dark = 2131231858;
    public static final int miuix_appcompat_action_button_favorite_disable_light = 2131231859;
    public static final int miuix_appcompat_action_button_favorite_light = 2131231860;
    public static final int miuix_appcompat_action_button_favorite_normal_dark = 2131231861;
    public static final int miuix_appcompat_action_button_favorite_normal_light = 2131231862;
    /**
     * The main_ names do not follow the six-state pattern: seven names take 2131231863 to
     * 2131231869, and only new has separate normal_light and pressed_light entries.
     */
    public static final int miuix_appcompat_action_button_main_bg = 2131231863;
    public static final int miuix_appcompat_action_button_main_delete = 2131231864;
    public static final int miuix_appcompat_action_button_main_edit = 2131231865;
    public static final int miuix_appcompat_action_button_main_new = 2131231866;
    public static final int miuix_appcompat_action_button_main_new_light = 2131231867;
    public static final int miuix_appcompat_action_button_main_new_normal_light = 2131231868;
    public static final int miuix_appcompat_action_button_main_new_pressed_light = 2131231869;
    public static final int miuix_appcompat_action_button_move_dark = 2131231870;
    public static final int miuix_appcompat_action_button_move_disable_dark = 2131231871;
    public static final int miuix_appcompat_action_button_move_disable_light = 2131231872;
    public static final int miuix_appcompat_action_button_move_light = 2131231873;
    public static final int miuix_appcompat_action_button_move_normal_dark = 2131231874;
    public static final int miuix_appcompat_action_button_move_normal_light = 2131231875;
    /**
     * The new family, 2131231876 to 2131231881, sorts after the main_ and move names because
     * "move" and "new" come after "main" letter by letter, so it lies far from main_new at
     * 2131231866 in number.
     */
    public static final int miuix_appcompat_action_button_new_dark = 2131231876;
    public static final int miuix_appcompat_action_button_new_disable_dark = 2131231877;
    public static final int miuix_appcompat_action_button_new_disable_light = 2131231878;
    public static final int miuix_appcompat_action_button_new_light = 2131231879;
    public static final int miuix_appcompat_action_button_new_normal_dark = 2131231880;
    public static final int miuix_appcompat_action_button_new_normal_light = 2131231881;
    public static final int miuix_appcompat_action_button_paste_dark = 2131231882;
    public static final int miuix_appcompat_action_button_paste_disable_dark = 2131231883;
    public static final int miuix_appcompat_action_button_paste_disable_light = 2131231884;
    public static final int miuix_appcompat_action_button_paste_light = 2131231885;
    public static final int miuix_appcompat_action_button_paste_normal_dark = 2131231886;
    public static final int miuix_appcompat_action_button_paste_normal_light = 2131231887;
    public static final int miuix_appcompat_action_button_pause_dark = 2131231888;
    public static final int miuix_appcompat_action_button_pause_disable_dark = 2131231889;
    public static final int miuix_appcompat_action_button_pause_disable_light = 2131231890;
    public static final int miuix_appcompat_action_button_pause_light = 2131231891;
    public static final int miuix_appcompat_action_button_pause_normal_dark = 2131231892;
    public static final int miuix_appcompat_action_button_pause_normal_light = 2131231893;
    public static final int miuix_appcompat_action_button_refresh_dark = 2131231894;
    public static final int miuix_appcompat_action_button_refresh_disable_dark = 2131231895;
    public static final int miuix_appcompat_action_button_refresh_disable_light = 2131231896;
    public static final int miuix_appcompat_action_button_refresh_light = 2131231897;
    public static final int miuix_appcompat_action_button_refresh_normal_dark = 2131231898;
    public static final int miuix_appcompat_action_button_refresh_normal_light = 2131231899;
    /**
     * remove_blacklist sorts under "r" with its own six values, 2131231900 to 2131231905, well
     * away from the blacklist family at 2131231815 to 2131231820; the two are not next to each
     * other in number.
     */
    public static final int miuix_appcompat_action_button_remove_blacklist_dark = 2131231900;
    public static final int miuix_appcompat_action_button_remove_blacklist_disable_dark = 2131231901;
    public static final int miuix_appcompat_action_button_remove_blacklist_disable_light = 2131231902;
    public static final int miuix_appcompat_action_button_remove_blacklist_light = 2131231903;
    public static final int miuix_appcompat_action_button_remove_blacklist_normal_dark = 2131231904;
    public static final int miuix_appcompat_action_button_remove_blacklist_normal_light = 2131231905;
    public static final int miuix_appcompat_action_button_remove_secret_dark = 2131231906;
    public static final int miuix_appcompat_action_button_remove_secret_disable_dark = 2131231907;
    public static final int miuix_appcompat_action_button_remove_secret_disable_light = 2131231908;
    public static final int miuix_appcompat_action_button_remove_secret_light = 2131231909;
    public static final int miuix_appcompat_action_button_remove_secret_normal_dark = 2131231910;
    public static final int miuix_appcompat_action_button_remove_secret_normal_light = 2131231911;
    public static final int miuix_appcompat_action_button_rename_dark = 2131231912;
    public static final int miuix_appcompat_action_button_rename_disable_dark = 2131231913;
    public static final int miuix_appcompat_action_button_rename_disable_light = 2131231914;
    public static final int miuix_appcompat_action_button_rename_light = 2131231915;
    public static final int miuix_appcompat_action_button_rename_normal_dark = 2131231916;
    public static final int miuix_appcompat_action_button_rename_normal_light = 2131231917;
    public static final int miuix_appcompat_action_button_save_dark = 2131231918;
    public static final int miuix_appcompat_action_button_save_disable_dark = 2131231919;
    public static final int miuix_appcompat_action_button_save_disable_light = 2131231920;
    public static final int miuix_appcompat_action_button_save_light = 2131231921;
    public static final int miuix_appcompat_action_button_save_normal_dark = 2131231922;
    public static final int miuix_appcompat_action_button_save_normal_light = 2131231923;
    public static final int miuix_appcompat_action_button_search_dark = 2131231924;
    public static final int miuix_appcompat_action_button_search_disable_dark = 2131231925;
    public static final int miuix_appcompat_action_button_search_disable_light = 2131231926;
    public static final int miuix_appcompat_action_button_search_light = 2131231927;
    public static final int miuix_appcompat_action_button_search_normal_dark = 2131231928;
    public static final int miuix_appcompat_action_button_search_normal_light = 2131231929;
    public static final int miuix_appcompat_action_button_send_dark = 2131231930;
    public static final int miuix_appcompat_action_button_send_disable_dark = 2131231931;
    public static final int miuix_appcompat_action_button_send_disable_light = 2131231932;
    public static final int miuix_appcompat_action_button_send_light = 2131231933;
    public static final int miuix_appcompat_action_button_send_normal_dark = 2131231934;
    public static final int miuix_appcompat_action_button_send_normal_light = 2131231935;
    public static final int miuix_appcompat_action_button_setting_dark = 2131231936;
    public static final int miuix_appcompat_action_button_setting_disable_dark = 2131231937;
    public static final int miuix_appcompat_action_button_setting_disable_light = 2131231938;
    public static final int miuix_appcompat_action_button_setting_light = 2131231939;
    public static final int miuix_appcompat_action_button_setting_normal_dark = 2131231940;
    public static final int miuix_appcompat_action_button_setting_normal_light = 2131231941;
    public static final int miuix_appcompat_action_button_share_dark = 2131231942;
    public static final int miuix_appcompat_action_button_share_disable_dark = 2131231943;
    public static final int miuix_appcompat_action_button_share_disable_light = 2131231944;
    public static final int miuix_appcompat_action_button_share_light = 2131231945;
    public static final int miuix_appcompat_action_button_share_normal_dark = 2131231946;
    public static final int miuix_appcompat_action_button_share_normal_light = 2131231947;
    public static final int miuix_appcompat_action_button_start_dark = 2131231948;
    public static final int miuix_appcompat_action_button_start_disable_dark = 2131231949;
    public static final int miuix_appcompat_action_button_start_disable_light = 2131231950;
    public static final int miuix_appcompat_action_button_start_light = 2131231951;
    public static final int miuix_appcompat_action_button_start_normal_dark = 2131231952;
    public static final int miuix_appcompat_action_button_start_normal_light = 2131231953;
    public static final int miuix_appcompat_action_button_stick_dark = 2131231954;
    public static final int miuix_appcompat_action_button_stick_disable_dark = 2131231955;
    public static final int miuix_appcompat_action_button_stick_disable_light = 2131231956;
    public static final int miuix_appcompat_action_button_stick_light = 2131231957;
    public static final int miuix_appcompat_action_button_stick_normal_dark = 2131231958;
    public static final int miuix_appcompat_action_button_stick_normal_light = 2131231959;
    /**
     * unfavorite takes 2131231960 to 2131231965, far from favorite at 2131231857 to 2131231862,
     * because name order decides where each family's numbers fall.
     */
    public static final int miuix_appcompat_action_button_unfavorite_dark = 2131231960;
    public static final int miuix_appcompat_action_button_unfavorite_disable_dark = 2131231961;
    public static final int miuix_appcompat_action_button_unfavorite_disable_light = 2131231962;
    public static final int miuix_appcompat_action_button_unfavorite_light = 2131231963;
    public static final int miuix_appcompat_action_button_unfavorite_normal_dark = 2131231964;
    public static final int miuix_appcompat_action_button_unfavorite_normal_light = 2131231965;
    public static final int miuix_appcompat_action_button_unstick_dark = 2131231966;
    public static final int miuix_appcompat_action_button_unstick_disable_dark = 2131231967;
    public static final int miuix_appcompat_action_button_unstick_disable_light = 2131231968;
    public static final int miuix_appcompat_action_button_unstick_light = 2131231969;
    public static final int miuix_appcompat_action_button_unstick_normal_dark = 2131231970;
    public static final int miuix_appcompat_action_button_unstick_normal_light = 2131231971;
    public static final int miuix_appcompat_action_button_update_dark = 2131231972;
    public static final int miuix_appcompat_action_button_update_disable_dark = 2131231973;
    public static final int miuix_appcompat_action_button_update_disable_light = 2131231974;
    public static final int miuix_appcompat_action_button_update_light = 2131231975;
    public static final int miuix_appcompat_action_button_update_normal_dark = 2131231976;
    public static final int miuix_appcompat_action_button_update_normal_light = 2131231977;
    /**
     * The action_mode section starts here at 2131231978, right after update_normal_light at
     * 2131231977, so the unbroken run simply carries on into it.
     */
    public static final int miuix_appcompat_action_mode_bg_dark = 2131231978;
    public static final int miuix_appcompat_action_mode_bg_light = 2131231979;
    public static final int miuix_appcompat_action_mode_bg_navigation_dark = 2131231980;
    public static final int miuix_appcompat_action_mode_bg_navigation_light = 2131231981;
    /**
     * The button_bg group has twelve values, 2131231982 to 2131231993: the plain dark and light
     * pair first, then the single_ state pairs for disable, normal, pressed, selected and
     * selected_pressed, each dark before light.
     */
    public static final int miuix_appcompat_action_mode_button_bg_dark = 2131231982;
    public static final int miuix_appcompat_action_mode_button_bg_light = 2131231983;
    public static final int miuix_appcompat_action_mode_button_bg_single_disable_dark = 2131231984;
    public static final int miuix_appcompat_action_mode_button_bg_single_disable_light = 2131231985;
    public static final int miuix_appcompat_action_mode_button_bg_single_normal_dark = 2131231986;
    public static final int miuix_appcompat_action_mode_button_bg_single_normal_light = 2131231987;
    public static final int miuix_appcompat_action_mode_button_bg_single_pressed_dark = 2131231988;
    public static final int miuix_appcompat_action_mode_button_bg_single_pressed_light = 2131231989;
    public static final int miuix_appcompat_action_mode_button_bg_single_selected_dark = 2131231990;
    public static final int miuix_appcompat_action_mode_button_bg_single_selected_light = 2131231991;
    public static final int miuix_appcompat_action_mode_button_bg_single_selected_pressed_dark = 2131231992;
    public static final int miuix_appcompat_action_mode_button_bg_single_selected_pressed_light = 2131231993;
    /**
     * The more group has eight names, 2131231994 to 2131232001, because it adds a selected pair to
     * the usual six-state pattern.
     */
    public static final int miuix_appcompat_action_mode_button_more_dark = 2131231994;
    public static final int miuix_appcompat_action_mode_button_more_disable_dark = 2131231995;
    public static final int miuix_appcompat_action_mode_button_more_disable_light = 2131231996;
    public static final int miuix_appcompat_action_mode_button_more_light = 2131231997;
    public static final int miuix_appcompat_action_mode_button_more_normal_dark = 2131231998;
    public static final int miuix_appcompat_action_mode_button_more_normal_light = 2131231999;
    public static final int miuix_appcompat_action_mode_button_more_selected_dark = 2131232000;
    public static final int miuix_appcompat_action_mode_button_more_selected_light = 2131232001;
    /**
     * Each of the three immersion groups (close, done, more) follows the six-state pattern;
     * together they take 18 consecutive values, 2131232002 to 2131232019.
     */
    public static final int miuix_appcompat_action_mode_immersion_close_dark = 2131232002;
    public static final int miuix_appcompat_action_mode_immersion_close_disable_dark = 2131232003;
    public static final int miuix_appcompat_action_mode_immersion_close_disable_light = 2131232004;
    public static final int miuix_appcompat_action_mode_immersion_close_light = 2131232005;
    public static final int miuix_appcompat_action_mode_immersion_close_normal_dark = 2131232006;
    public static final int miuix_appcompat_action_mode_immersion_close_normal_light = 2131232007;
    public static final int miuix_appcompat_action_mode_immersion_done_dark = 2131232008;
    public static final int miuix_appcompat_action_mode_immersion_done_disable_dark = 2131232009;
    public static final int miuix_appcompat_action_mode_immersion_done_disable_light = 2131232010;
    public static final int miuix_appcompat_action_mode_immersion_done_light = 2131232011;
    public static final int miuix_appcompat_action_mode_immersion_done_normal_dark = 2131232012;
    public static final int miuix_appcompat_action_mode_immersion_done_normal_light = 2131232013;
    public static final int miuix_appcompat_action_mode_immersion_more_dark = 2131232014;
    public static final int miuix_appcompat_action_mode_immersion_more_disable_dark = 2131232015;
    public static final int miuix_appcompat_action_mode_immersion_more_disable_light = 2131232016;
    public static final int miuix_appcompat_action_mode_immersion_more_light = 2131232017;
    public static final int miuix_appcompat_action_mode_immersion_more_normal_dark = 2131232018;
    public static final int miuix_appcompat_action_mode_immersion_more_normal_light = 2131232019;
    public static final int miuix_appcompat_action_mode_split_bg_navigation_dark = 2131232020;
    public static final int miuix_appcompat_action_mode_split_bg_navigation_light = 2131232021;
    /**
     * title_button_bg has eight names, 2131232022 to 2131232029, adding a pressed pair to the
     * usual six. The later title_button groups cancel, confirm, delete, deselect_all and
     * select_all each have six.
     */
    public static final int miuix_appcompat_action_mode_title_button_bg_dark = 2131232022;
    public static final int miuix_appcompat_action_mode_title_button_bg_disable_dark = 2131232023;
    public static final int miuix_appcompat_action_mode_title_button_bg_disable_light = 2131232024;
    public static final int miuix_appcompat_action_mode_title_button_bg_light = 2131232025;
    public static final int miuix_appcompat_action_mode_title_button_bg_normal_dark = 2131232026;
    public static final int miuix_appcompat_action_mode_title_button_bg_normal_light = 2131232027;
    public static final int miuix_appcompat_action_mode_title_button_bg_pressed_dark = 2131232028;
    public static final int miuix_appcompat_action_mode_title_button_bg_pressed_light = 2131232029;
    public static final int miuix_appcompat_action_mode_title_button_cancel_dark = 2131232030;
    public static final int miuix_appcompat_action_mode_title_button_cancel_disable_dark = 2131232031;
    public static final int miuix_appcompat_action_mode_title_button_cancel_disable_light = 2131232032;
    public static final int miuix_appcompat_action_mode_title_button_cancel_light = 2131232033;
    public static final int miuix_appcompat_action_mode_title_button_cancel_normal_dark = 2131232034;
    public static final int miuix_appcompat_action_mode_title_button_cancel_normal_light = 2131232035;
    public static final int miuix_appcompat_action_mode_title_button_confirm_dark = 2131232036;
    public static final int miuix_appcompat_action_mode_title_button_confirm_disable_dark = 2131232037;
    public static final int miuix_appcompat_action_mode_title_button_confirm_disable_light = 2131232038;
    public static final int miuix_appcompat_action_mode_title_button_confirm_light = 2131232039;
    public static final int miuix_appcompat_action_mode_title_button_confirm_normal_dark = 2131232040;
    public static final int miuix_appcompat_action_mode_title_button_confirm_normal_light = 2131232041;
    public static final int miuix_appcompat_action_mode_title_button_delete_dark = 2131232042;
    public static final int miuix_appcompat_action_mode_title_button_delete_disable_dark = 2131232043;
    public static final int miuix_appcompat_action_mode_title_button_delete_disable_light = 2131232044;
    public static final int miuix_appcompat_action_mode_title_button_delete_light = 2131232045;
    public static final int miuix_appcompat_action_mode_title_button_delete_normal_dark = 2131232046;
    public static final int miuix_appcompat_action_mode_title_button_delete_normal_light = 2131232047;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_dark = 2131232048;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_disable_dark = 2131232049;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_disable_light = 2131232050;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_light = 2131232051;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_normal_dark = 2131232052;
    public static final int miuix_appcompat_action_mode_title_button_deselect_all_normal_light = 2131232053;
    public static final int miuix_appcompat_action_mode_title_button_select_all_dark = 2131232054;
    public static final int miuix_appcompat_action_mode_title_button_select_all_disable_dark = 2131232055;
    public static final int miuix_appcompat_action_mode_title_button_select_all_disable_light = 2131232056;
    public static final int miuix_appcompat_action_mode_title_button_select_all_light = 2131232057;
    public static final int miuix_appcompat_action_mode_title_button_select_all_normal_dark = 2131232058;
    public static final int miuix_appcompat_action_mode_title_button_select_all_normal_light = 2131232059;
    /**
     * title_default_button_bg has eight names, 2131232060 to 2131232067, with the same extra
     * pressed pair as title_button_bg.
     */
    public static final int miuix_appcompat_action_mode_title_default_button_bg_dark = 2131232060;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_disable_dark = 2131232061;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_disable_light = 2131232062;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_light = 2131232063;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_normal_dark = 2131232064;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_normal_light = 2131232065;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_pressed_dark = 2131232066;
    public static final int miuix_appcompat_action_mode_title_default_button_bg_pressed_light = 2131232067;
    public static final int miuix_appcompat_action_tab_badge = 2131232068;
    public static final int miuix_appcompat_alphabet_indexer_bg = 2131232069;
    public static final int miuix_appcompat_alphabet_indexer_bg_dark = 2131232070;
    public static final int miuix_appcompat_alphabet_indexer_overlay_dark = 2131232071;
    public static final int miuix_appcompat_alphabet_indexer_overlay_light = 2131232072;
    public static final int miuix_appcompat_arrow_filter_sort_tab_view_dark = 2131232073;
    public static final int miuix_appcompat_arrow_filter_sort_tab_view_light = 2131232074;
    /**
     * The arrow_popup names run from bg_dark at 2131232075 to top_right_light at 2131232092, 18
     * values in name order, so bottom, left, right and top positions are grouped by word rather
     * than by screen layout.
     */
    public static final int miuix_appcompat_arrow_popup_bg_dark = 2131232075;
    public static final int miuix_appcompat_arrow_popup_bg_light = 2131232076;
    public static final int miuix_appcompat_arrow_popup_bottom_left_dark = 2131232077;
    public static final int miuix_appcompat_arrow_popup_bottom_left_light = 2131232078;
    public static final int miuix_appcompat_arrow_popup_bottom_middle_dark = 2131232079;
    public static final int miuix_appcompat_arrow_popup_bottom_middle_light = 2131232080;
    public static final int miuix_appcompat_arrow_popup_bottom_right_dark = 2131232081;
    public static final int miuix_appcompat_arrow_popup_bottom_right_light = 2131232082;
    public static final int miuix_appcompat_arrow_popup_left_dark = 2131232083;
    public static final int miuix_appcompat_arrow_popup_left_light = 2131232084;
    public static final int miuix_appcompat_arrow_popup_right_dark = 2131232085;
    public static final int miuix_appcompat_arrow_popup_right_light = 2131232086;
    public static final int miuix_appcompat_arrow_popup_top_left_dark = 2131232087;
    public static final int miuix_appcompat_arrow_popup_top_left_light = 2131232088;
    public static final int miuix_appcompat_arrow_popup_top_middle_dark = 2131232089;
    public static final int miuix_appcompat_arrow_popup_top_middle_light = 2131232090;
    public static final int miuix_appcompat_arrow_popup_top_right_dark = 2131232091;
    public static final int miuix_appcompat_arrow_popup_top_right_light = 2131232092;
    /**
     * 2131232093 is skipped here: the previous constant is 2131232092 and this one is 2131232094,
     * so no name in the table holds 2131232093. From here a new unbroken run of 428 values reaches
     * 2131232521 at miuix_ic_omit_selected.
     */
    public static final int miuix_appcompat_arrow_up_down = 2131232094;
    public static final int miuix_appcompat_arrow_up_down_integrated = 2131232095;
    public static final int miuix_appcompat_auto_complete_text_input_background = 2131232096;
    public static final int miuix_appcompat_auto_complete_text_popup_background = 2131232097;
    /**
     * The dialog button names carry p1, p2 and p3 suffixes alongside plain, no_anim and press
     * forms. For the dark selector these are 2131232107 to 2131232112, and each suffix has its own
     * number.
     */
    public static final int miuix_appcompat_btn_bg_dialog_foreground = 2131232098;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_dark = 2131232099;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_dark_p1 = 2131232100;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_dark_p2 = 2131232101;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_dark_p3 = 2131232102;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_light = 2131232103;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_light_p1 = 2131232104;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_light_p2 = 2131232105;
    public static final int miuix_appcompat_btn_bg_dialog_foreground_light_p3 = 2131232106;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark = 2131232107;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark_no_anim = 2131232108;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark_p1 = 2131232109;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark_p2 = 2131232110;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark_p3 = 2131232111;
    public static final int miuix_appcompat_btn_bg_dialog_selector_dark_press = 2131232112;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light = 2131232113;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light_no_anim = 2131232114;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light_p1 = 2131232115;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light_p2 = 2131232116;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light_p3 = 2131232117;
    public static final int miuix_appcompat_btn_bg_dialog_selector_light_press = 2131232118;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark = 2131232119;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark_no_anim = 2131232120;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark_p1 = 2131232121;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark_p2 = 2131232122;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark_p3 = 2131232123;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_dark_press = 2131232124;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light = 2131232125;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light_no_anim = 2131232126;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light_p1 = 2131232127;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light_p2 = 2131232128;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light_p3 = 2131232129;
    public static final int miuix_appcompat_btn_bg_dialog_selector_primary_light_press = 2131232130;
    /**
     * The rect button group has six names, 2131232131 to 2131232136, with a plain, normal and
     * pressed form for each of dark and light, and no disable form, unlike the action button
     * families.
     */
    public static final int miuix_appcompat_btn_bg_rect_dark = 2131232131;
    public static final int miuix_appcompat_btn_bg_rect_light = 2131232132;
    public static final int miuix_appcompat_btn_bg_rect_normal_dark = 2131232133;
    public static final int miuix_appcompat_btn_bg_rect_normal_light = 2131232134;
    public static final int miuix_appcompat_btn_bg_rect_pressed_dark = 2131232135;
    public static final int miuix_appcompat_btn_bg_rect_pressed_light = 2131232136;
    public static final int miuix_appcompat_btn_bg_warn_dark = 2131232137;
    public static final int miuix_appcompat_btn_bg_warn_light = 2131232138;
    public static final int miuix_appcompat_btn_bg_warn_single_disable_dark = 2131232139;
    public static final int miuix_appcompat_btn_bg_warn_single_disable_light = 2131232140;
    public static final int miuix_appcompat_btn_bg_warn_single_normal_dark = 2131232141;
    public static final int miuix_appcompat_btn_bg_warn_single_normal_light = 2131232142;
    public static final int miuix_appcompat_btn_bg_warn_single_pressed_dark = 2131232143;
    public static final int miuix_appcompat_btn_bg_warn_single_pressed_light = 2131232144;
    /**
     * The checkbox names mix plain, dialog, expand and state-transition forms. Because of name
     * order the dialog names, 2131232146 to 2131232155, sit between checkbox_dark at 2131232145
     * and checkbox_expand_dark at 2131232156.
     */
    public static final int miuix_appcompat_btn_checkbox_dark = 2131232145;
    public static final int miuix_appcompat_btn_checkbox_dialog_dark = 2131232146;
    public static final int miuix_appcompat_btn_checkbox_dialog_light = 2131232147;
    public static final int miuix_appcompat_btn_checkbox_dialog_off_disabled_dark = 2131232148;
    public static final int miuix_appcompat_btn_checkbox_dialog_off_disabled_light = 2131232149;
    public static final int miuix_appcompat_btn_checkbox_dialog_off_normal_dark = 2131232150;
    public static final int miuix_appcompat_btn_checkbox_dialog_off_normal_light = 2131232151;
    public static final int miuix_appcompat_btn_checkbox_dialog_on_disabled_dark = 2131232152;
    public static final int miuix_appcompat_btn_checkbox_dialog_on_disabled_light = 2131232153;
    public static final int miuix_appcompat_btn_checkbox_dialog_on_normal_dark = 2131232154;
    public static final int miuix_appcompat_btn_checkbox_dialog_on_normal_light = 2131232155;
    public static final int miuix_appcompat_btn_checkbox_expand_dark = 2131232156;
    public static final int miuix_appcompat_btn_checkbox_expand_light = 2131232157;
    public static final int miuix_appcompat_btn_checkbox_light = 2131232158;
    public static final int miuix_appcompat_btn_checkbox_off_disabled_dark = 2131232159;
    public static final int miuix_appcompat_btn_checkbox_off_disabled_light = 2131232160;
    public static final int miuix_appcompat_btn_checkbox_off_normal_dark = 2131232161;
    public static final int miuix_appcompat_btn_checkbox_off_normal_light = 2131232162;
    public static final int miuix_appcompat_btn_checkbox_off_to_on_dark = 2131232163;
    public static final int miuix_appcompat_btn_checkbox_off_to_on_light = 2131232164;
    public static final int miuix_appcompat_btn_checkbox_on_disabled_dark = 2131232165;
    public static final int miuix_appcompat_btn_checkbox_on_disabled_light = 2131232166;
    public static final int miuix_appcompat_btn_checkbox_on_normal_dark = 2131232167;
    public static final int miuix_appcompat_btn_checkbox_on_normal_light = 2131232168;
    public static final int miuix_appcompat_btn_checkbox_on_to_off_dark = 2131232169;
    public static final int miuix_appcompat_btn_checkbox_on_to_off_light = 2131232170;
    public static final int miuix_appcompat_btn_inline_delete_dark = 2131232171;
    public static final int miuix_appcompat_btn_inline_delete_light = 2131232172;
    public static final int miuix_appcompat_btn_inline_delete_normal_dark = 2131232173;
    public static final int miuix_appcompat_btn_inline_delete_normal_light = 2131232174;
    public static final int miuix_appcompat_btn_inline_delete_pressed_dark = 2131232175;
    public static final int miuix_appcompat_btn_inline_delete_pressed_light = 2131232176;
    public static final int miuix_appcompat_btn_inline_detail_dark = 2131232177;
    public static final int miuix_appcompat_btn_inline_detail_disable_dark = 2131232178;
    public static final int miuix_appcompat_btn_inline_detail_disable_light = 2131232179;
    public static final int miuix_appcompat_btn_inline_detail_light = 2131232180;
    public static final int miuix_appcompat_btn_inline_detail_normal_dark = 2131232181;
    public static final int miuix_appcompat_btn_inline_detail_normal_light = 2131232182;
    public static final int miuix_appcompat_btn_inline_detail_pressed_dark = 2131232183;
    public static final int miuix_appcompat_btn_inline_detail_pressed_light = 2131232184;
    public static final int miuix_appcompat_btn_inline_expand_dark = 2131232185;
    public static final int miuix_appcompat_btn_inline_expand_disable_dark = 2131232186;
    public static final int miuix_appcompat_btn_inline_expand_disable_light = 2131232187;
    public static final int miuix_appcompat_btn_inline_expand_light = 2131232188;
    public static final int miuix_appcompat_btn_inline_expand_normal_dark = 2131232189;
    public static final int miuix_appcompat_btn_inline_expand_normal_light = 2131232190;
    public static final int miuix_appcompat_btn_inline_expand_pressed_dark = 2131232191;
    public static final int miuix_appcompat_btn_inline_expand_pressed_light = 2131232192;
    public static final int miuix_appcompat_btn_inline_shrink_dark = 2131232193;
    public static final int miuix_appcompat_btn_inline_shrink_disable_dark = 2131232194;
    public static final int miuix_appcompat_btn_inline_shrink_disable_light = 2131232195;
    public static final int miuix_appcompat_btn_inline_shrink_light = 2131232196;
    public static final int miuix_appcompat_btn_inline_shrink_normal_dark = 2131232197;
    public static final int miuix_appcompat_btn_inline_shrink_normal_light = 2131232198;
    public static final int miuix_appcompat_btn_inline_shrink_pressed_dark = 2131232199;
    public static final int miuix_appcompat_btn_inline_shrink_pressed_light = 2131232200;
    /**
     * The radio group has an arrow pair first, then dark and light forms and their states.
     * radio_on_dark at 2131232211 comes before radio_on_disabled_dark at 2131232212 because
     * "on_dark" sorts before "on_disabled".
     */
    public static final int miuix_appcompat_btn_radio_arrow = 2131232201;
    public static final int miuix_appcompat_btn_radio_arrow_off = 2131232202;
    public static final int miuix_appcompat_btn_radio_dark = 2131232203;
    public static final int miuix_appcompat_btn_radio_light = 2131232204;
    public static final int miuix_appcompat_btn_radio_off_disabled_dark = 2131232205;
    public static final int miuix_appcompat_btn_radio_off_disabled_light = 2131232206;
    public static final int miuix_appcompat_btn_radio_off_normal_dark = 2131232207;
    public static final int miuix_appcompat_btn_radio_off_normal_light = 2131232208;
    public static final int miuix_appcompat_btn_radio_off_to_on_dark = 2131232209;
    public static final int miuix_appcompat_btn_radio_off_to_on_light = 2131232210;
    public static final int miuix_appcompat_btn_radio_on_dark = 2131232211;
    public static final int miuix_appcompat_btn_radio_on_disabled_dark = 2131232212;
    public static final int miuix_appcompat_btn_radio_on_disabled_light = 2131232213;
    public static final int miuix_appcompat_btn_radio_on_light = 2131232214;
    public static final int miuix_appcompat_btn_radio_on_normal_dark = 2131232215;
    public static final int miuix_appcompat_btn_radio_on_normal_light = 2131232216;
    public static final int miuix_appcompat_btn_radio_on_to_off_dark = 2131232217;
    public static final int miuix_appcompat_btn_radio_on_to_off_light = 2131232218;
    public static final int miuix_appcompat_context_menu_separate_item_bg_dark = 2131232219;
    public static final int miuix_appcompat_context_menu_separate_item_bg_light = 2131232220;
    public static final int miuix_appcompat_default_btn_radio_arrow_on = 2131232221;
    public static final int miuix_appcompat_default_ic_invisible_dark = 2131232222;
    public static final int miuix_appcompat_default_ic_invisible_light = 2131232223;
    public static final int miuix_appcompat_default_ic_visible_dark = 2131232224;
    public static final int miuix_appcompat_default_ic_visible_light = 2131232225;
    /**
     * Each dialog background has a plain, common and smooth form for dark and light. For dialog_bg
     * these take 2131232226 to 2131232231, in the same order as for dialog_default_btn_bg and
     * dialog_round_bg below.
     */
    public static final int miuix_appcompat_dialog_bg_dark = 2131232226;
    public static final int miuix_appcompat_dialog_bg_dark_common = 2131232227;
    public static final int miuix_appcompat_dialog_bg_dark_smooth = 2131232228;
    public static final int miuix_appcompat_dialog_bg_light = 2131232229;
    public static final int miuix_appcompat_dialog_bg_light_common = 2131232230;
    public static final int miuix_appcompat_dialog_bg_light_smooth = 2131232231;
    public static final int miuix_appcompat_dialog_default_btn_bg_dark = 2131232232;
    public static final int miuix_appcompat_dialog_default_btn_bg_dark_common = 2131232233;
    public static final int miuix_appcompat_dialog_default_btn_bg_dark_smooth = 2131232234;
    public static final int miuix_appcompat_dialog_default_btn_bg_light = 2131232235;
    public static final int miuix_appcompat_dialog_default_btn_bg_light_common = 2131232236;
    public static final int miuix_appcompat_dialog_default_btn_bg_light_smooth = 2131232237;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_dark = 2131232238;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_dark_common = 2131232239;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_dark_smooth = 2131232240;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_light = 2131232241;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_light_common = 2131232242;
    public static final int miuix_appcompat_dialog_default_btn_bg_primary_light_smooth = 2131232243;
    public static final int miuix_appcompat_dialog_round_bg_dark = 2131232244;
    public static final int miuix_appcompat_dialog_round_bg_dark_common = 2131232245;
    public static final int miuix_appcompat_dialog_round_bg_dark_smooth = 2131232246;
    public static final int miuix_appcompat_dialog_round_bg_light = 2131232247;
    public static final int miuix_appcompat_dialog_round_bg_light_common = 2131232248;
    public static final int miuix_appcompat_dialog_round_bg_light_smooth = 2131232249;
    public static final int miuix_appcompat_dialog_title_bg_dark = 2131232250;
    public static final int miuix_appcompat_dialog_title_bg_light = 2131232251;
    public static final int miuix_appcompat_divider_line_dark = 2131232252;
    public static final int miuix_appcompat_divider_line_light = 2131232253;
    public static final int miuix_appcompat_dropdown_indicator_down = 2131232254;
    public static final int miuix_appcompat_dropdown_indicator_down_n = 2131232255;
    public static final int miuix_appcompat_dropdown_indicator_down_p = 2131232256;
    public static final int miuix_appcompat_dropdown_listview_bg_dark = 2131232257;
    public static final int miuix_appcompat_dropdown_listview_bg_light = 2131232258;
    public static final int miuix_appcompat_edit_text_bg_dark = 2131232259;
    public static final int miuix_appcompat_edit_text_bg_dialog_dark = 2131232260;
    public static final int miuix_appcompat_edit_text_bg_dialog_light = 2131232261;
    public static final int miuix_appcompat_edit_text_bg_light = 2131232262;
    public static final int miuix_appcompat_edit_text_clear_btn_dark = 2131232263;
    public static final int miuix_appcompat_edit_text_clear_btn_light = 2131232264;
    public static final int miuix_appcompat_edit_text_clear_btn_on_dark = 2131232265;
    public static final int miuix_appcompat_edit_text_clear_btn_on_light = 2131232266;
    public static final int miuix_appcompat_edit_text_search_bg_dark = 2131232267;
    public static final int miuix_appcompat_edit_text_search_bg_light = 2131232268;
    public static final int miuix_appcompat_edit_text_search_clear_btn_dark = 2131232269;
    public static final int miuix_appcompat_edit_text_search_clear_btn_light = 2131232270;
    public static final int miuix_appcompat_edit_text_search_clear_btn_on_dark = 2131232271;
    public static final int miuix_appcompat_edit_text_search_clear_btn_on_light = 2131232272;
    public static final int miuix_appcompat_edit_text_search_dark = 2131232273;
    public static final int miuix_appcompat_edit_text_search_light = 2131232274;
    public static final int miuix_appcompat_edit_text_search_normal_dark = 2131232275;
    public static final int miuix_appcompat_edit_text_search_normal_light = 2131232276;
    public static final int miuix_appcompat_expander_close_dark = 2131232277;
    public static final int miuix_appcompat_expander_close_light = 2131232278;
    public static final int miuix_appcompat_expander_close_normal_dark = 2131232279;
    public static final int miuix_appcompat_expander_close_normal_light = 2131232280;
    public static final int miuix_appcompat_expander_close_pressed_dark = 2131232281;
    public static final int miuix_appcompat_expander_close_pressed_light = 2131232282;
    public static final int miuix_appcompat_expander_open_dark = 2131232283;
    public static final int miuix_appcompat_expander_open_light = 2131232284;
    public static final int miuix_appcompat_expander_open_normal_dark = 2131232285;
    public static final int miuix_appcompat_expander_open_normal_light = 2131232286;
    public static final int miuix_appcompat_expander_open_pressed_dark = 2131232287;
    public static final int miuix_appcompat_expander_open_pressed_light = 2131232288;
    public static final int miuix_appcompat_fab_empty_holder = 2131232289;
    public static final int miuix_appcompat_filter_sort_hover_bg = 2131232290;
    public static final int miuix_appcompat_filter_sort_tab_view_bg_dark = 2131232291;
    public static final int miuix_appcompat_filter_sort_tab_view_bg_light = 2131232292;
    public static final int miuix_appcompat_filter_sort_tab_view_bg_normal = 2131232293;
    public static final int miuix_appcompat_filter_sort_view_bg_dark = 2131232294;
    public static final int miuix_appcompat_filter_sort_view_bg_light = 2131232295;
    public static final int miuix_appcompat_floating_action_bar_split_bg_dark = 2131232296;
    public static final int miuix_appcompat_floating_action_bar_split_bg_expanded_dark = 2131232297;
    public static final int miuix_appcompat_floating_action_bar_split_bg_expanded_light = 2131232298;
    public static final int miuix_appcompat_floating_action_bar_split_bg_light = 2131232299;
    public static final int miuix_appcompat_floating_action_mode_bg_dark = 2131232300;
    public static final int miuix_appcompat_floating_action_mode_bg_light = 2131232301;
    public static final int miuix_appcompat_floating_list_menu_bg_dark = 2131232302;
    public static final int miuix_appcompat_floating_list_menu_bg_light = 2131232303;
    public static final int miuix_appcompat_floating_window_bg_dark = 2131232304;
    public static final int miuix_appcompat_floating_window_bg_light = 2131232305;
    public static final int miuix_appcompat_ic_edit_text_search = 2131232306;
    public static final int miuix_appcompat_ic_edit_text_search_dark = 2131232307;
    public static final int miuix_appcompat_ic_edit_text_search_dark_with_padding = 2131232308;
    public static final int miuix_appcompat_ic_edit_text_search_with_padding = 2131232309;
    public static final int miuix_appcompat_ic_message_view_close_error_light = 2131232310;
    public static final int miuix_appcompat_ic_message_view_close_guide_light = 2131232311;
    public static final int miuix_appcompat_ic_message_view_close_warning_light = 2131232312;
    public static final int miuix_appcompat_ic_visibility_selector_dark = 2131232313;
    public static final int miuix_appcompat_ic_visibility_selector_light = 2131232314;
    public static final int miuix_appcompat_icon_favorite_dark = 2131232315;
    public static final int miuix_appcompat_icon_favorite_light = 2131232316;
    public static final int miuix_appcompat_icon_favorite_normal_dark = 2131232317;
    public static final int miuix_appcompat_icon_favorite_normal_light = 2131232318;
    public static final int miuix_appcompat_icon_favorite_pressed_dark = 2131232319;
    public static final int miuix_appcompat_icon_favorite_pressed_light = 2131232320;
    public static final int miuix_appcompat_icon_info_dark = 2131232321;
    public static final int miuix_appcompat_icon_info_disable_dark = 2131232322;
    public static final int miuix_appcompat_icon_info_disable_light = 2131232323;
    public static final int miuix_appcompat_icon_info_light = 2131232324;
    public static final int miuix_appcompat_icon_info_normal_dark = 2131232325;
    public static final int miuix_appcompat_icon_info_normal_light = 2131232326;
    public static final int miuix_appcompat_icon_personal_dark = 2131232327;
    public static final int miuix_appcompat_icon_personal_disable_dark = 2131232328;
    public static final int miuix_appcompat_icon_personal_disable_light = 2131232329;
    public static final int miuix_appcompat_icon_personal_light = 2131232330;
    public static final int miuix_appcompat_icon_personal_normal_dark = 2131232331;
    public static final int miuix_appcompat_icon_personal_normal_light = 2131232332;
    public static final int miuix_appcompat_icon_search_dark = 2131232333;
    public static final int miuix_appcompat_icon_search_disable_dark = 2131232334;
    public static final int miuix_appcompat_icon_search_disable_light = 2131232335;
    public static final int miuix_appcompat_icon_search_light = 2131232336;
    public static final int miuix_appcompat_icon_search_normal_dark = 2131232337;
    public static final int miuix_appcompat_icon_search_normal_light = 2131232338;
    public static final int miuix_appcompat_icon_settings_dark = 2131232339;
    public static final int miuix_appcompat_icon_settings_disable_dark = 2131232340;
    public static final int miuix_appcompat_icon_settings_disable_light = 2131232341;
    public static final int miuix_appcompat_icon_settings_light = 2131232342;
    public static final int miuix_appcompat_icon_settings_normal_dark = 2131232343;
    public static final int miuix_appcompat_icon_settings_normal_light = 2131232344;
    public static final int miuix_appcompat_immersion_item_bg_dark = 2131232345;
    public static final int miuix_appcompat_immersion_item_bg_first_dark = 2131232346;
    public static final int miuix_appcompat_immersion_item_bg_first_light = 2131232347;
    public static final int miuix_appcompat_immersion_item_bg_last_dark = 2131232348;
    public static final int miuix_appcompat_immersion_item_bg_last_light = 2131232349;
    public static final int miuix_appcompat_immersion_item_bg_light = 2131232350;
    public static final int miuix_appcompat_immersion_item_bg_middle_dark = 2131232351;
    public static final int miuix_appcompat_immersion_item_bg_middle_light = 2131232352;
    public static final int miuix_appcompat_immersion_item_bg_single_dark = 2131232353;
    public static final int miuix_appcompat_immersion_item_bg_single_light = 2131232354;
    public static final int miuix_appcompat_immersion_window_bg_dark = 2131232355;
    public static final int miuix_appcompat_immersion_window_bg_light = 2131232356;
    public static final int miuix_appcompat_list_item_bg_dark = 2131232357;
    public static final int miuix_appcompat_list_item_bg_dialog_dark = 2131232358;
    public static final int miuix_appcompat_list_item_bg_dialog_light = 2131232359;
    /**
     * The dropdown popup list item names take ten values, 2131232360 to 2131232369, with first,
     * last, middle and single pairs ordered by name, so "last" comes before "middle" and "single".
     */
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_dark = 2131232360;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_first_dark = 2131232361;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_first_light = 2131232362;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_last_dark = 2131232363;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_last_light = 2131232364;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_light = 2131232365;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_middle_dark = 2131232366;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_middle_light = 2131232367;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_single_dark = 2131232368;
    public static final int miuix_appcompat_list_item_bg_dropdown_popup_single_light = 2131232369;
    public static final int miuix_appcompat_list_item_bg_light = 2131232370;
    public static final int miuix_appcompat_list_item_bg_multichoice_dark = 2131232371;
    public static final int miuix_appcompat_list_item_bg_multichoice_light = 2131232372;
    public static final int miuix_appcompat_list_item_bg_normal_dark = 2131232373;
    public static final int miuix_appcompat_list_item_bg_normal_light = 2131232374;
    public static final int miuix_appcompat_list_item_bg_pressed_dark = 2131232375;
    public static final int miuix_appcompat_list_item_bg_pressed_light = 2131232376;
    public static final int miuix_appcompat_list_item_bg_selected_dark = 2131232377;
    public static final int miuix_appcompat_list_item_bg_selected_light = 2131232378;
    public static final int miuix_appcompat_list_menu_bg_dark = 2131232379;
    public static final int miuix_appcompat_list_menu_bg_light = 2131232380;
    public static final int miuix_appcompat_list_menu_item_bg_dark = 2131232381;
    public static final int miuix_appcompat_list_menu_item_bg_light = 2131232382;
    public static final int miuix_appcompat_list_popup_first_item_bg_normal_dark = 2131232383;
    public static final int miuix_appcompat_list_popup_first_item_bg_normal_light = 2131232384;
    public static final int miuix_appcompat_list_popup_first_item_bg_pressed_dark = 2131232385;
    public static final int miuix_appcompat_list_popup_first_item_bg_pressed_light = 2131232386;
    public static final int miuix_appcompat_list_popup_item_bg_dark = 2131232387;
    public static final int miuix_appcompat_list_popup_item_bg_light = 2131232388;
    public static final int miuix_appcompat_list_popup_last_item_bg_normal_dark = 2131232389;
    public static final int miuix_appcompat_list_popup_last_item_bg_normal_light = 2131232390;
    public static final int miuix_appcompat_list_popup_last_item_bg_pressed_dark = 2131232391;
    public static final int miuix_appcompat_list_popup_last_item_bg_pressed_light = 2131232392;
    public static final int miuix_appcompat_list_popup_middle_item_bg_normal_dark = 2131232393;
    public static final int miuix_appcompat_list_popup_middle_item_bg_normal_light = 2131232394;
    public static final int miuix_appcompat_list_popup_middle_item_bg_pressed_dark = 2131232395;
    public static final int miuix_appcompat_list_popup_middle_item_bg_pressed_light = 2131232396;
    public static final int miuix_appcompat_list_popup_single_item_bg_normal_dark = 2131232397;
    public static final int miuix_appcompat_list_popup_single_item_bg_normal_light = 2131232398;
    public static final int miuix_appcompat_list_popup_single_item_bg_pressed_dark = 2131232399;
    public static final int miuix_appcompat_list_popup_single_item_bg_pressed_light = 2131232400;
    /**
     * Only light forms exist for the list_small_item names, nine values from 2131232401 to
     * 2131232409, so code that picks between dark and light for other groups has no dark constant
     * to choose here.
     */
    public static final int miuix_appcompat_list_small_item_bg_light = 2131232401;
    public static final int miuix_appcompat_list_small_item_first_bg_normal_light = 2131232402;
    public static final int miuix_appcompat_list_small_item_first_bg_pressed_light = 2131232403;
    public static final int miuix_appcompat_list_small_item_last_bg_normal_light = 2131232404;
    public static final int miuix_appcompat_list_small_item_last_bg_pressed_light = 2131232405;
    public static final int miuix_appcompat_list_small_item_middle_bg_normal_light = 2131232406;
    public static final int miuix_appcompat_list_small_item_middle_bg_pressed_light = 2131232407;
    public static final int miuix_appcompat_list_small_item_single_bg_normal_light = 2131232408;
    public static final int miuix_appcompat_list_small_item_single_bg_pressed_light = 2131232409;
    public static final int miuix_appcompat_list_view_item_group_header_bg_dark = 2131232410;
    public static final int miuix_appcompat_list_view_item_group_header_bg_light = 2131232411;
    public static final int miuix_appcompat_message_view_bg_error_dark = 2131232412;
    public static final int miuix_appcompat_message_view_bg_error_light = 2131232413;
    public static final int miuix_appcompat_message_view_bg_guide_dark = 2131232414;
    public static final int miuix_appcompat_message_view_bg_guide_light = 2131232415;
    public static final int miuix_appcompat_message_view_bg_warning_dark = 2131232416;
    public static final int miuix_appcompat_message_view_bg_warning_light = 2131232417;
    public static final int miuix_appcompat_number_picker_bg = 2131232418;
    public static final int miuix_appcompat_number_picker_bg_dark = 2131232419;
    public static final int miuix_appcompat_number_picker_bg_normal = 2131232420;
    public static final int miuix_appcompat_number_picker_bg_normal_dark = 2131232421;
    public static final int miuix_appcompat_number_picker_big_bg = 2131232422;
    public static final int miuix_appcompat_number_picker_big_bg_dark = 2131232423;
    public static final int miuix_appcompat_number_picker_big_bg_normal = 2131232424;
    public static final int miuix_appcompat_number_picker_big_bg_normal_dark = 2131232425;
    /**
     * Four numbered masks take 2131232426 to 2131232429. The digit in the name and the value rise
     * together, but nothing in this class ties one to the other.
     */
    public static final int miuix_appcompat_popup_mask_1 = 2131232426;
    public static final int miuix_appcompat_popup_mask_2 = 2131232427;
    public static final int miuix_appcompat_popup_mask_3 = 2131232428;
    public static final int miuix_appcompat_popup_mask_4 = 2131232429;
    public static final int miuix_appcompat_progressbar_horizontal_bg_dark = 2131232430;
    public static final int miuix_appcompat_progressbar_horizontal_bg_light = 2131232431;
    public static final int miuix_appcompat_progressbar_horizontal_dark = 2131232432;
    public static final int miuix_appcompat_progressbar_horizontal_light = 2131232433;
    public static final int miuix_appcompat_progressbar_horizontal_primary_dark = 2131232434;
    public static final int miuix_appcompat_progressbar_horizontal_primary_light = 2131232435;
    public static final int miuix_appcompat_progressbar_indeterminate_bg_dark = 2131232436;
    public static final int miuix_appcompat_progressbar_indeterminate_bg_light = 2131232437;
    public static final int miuix_appcompat_progressbar_indeterminate_circle_dark = 2131232438;
    public static final int miuix_appcompat_progressbar_indeterminate_circle_light = 2131232439;
    public static final int miuix_appcompat_progressbar_indeterminate_dark = 2131232440;
    public static final int miuix_appcompat_progressbar_indeterminate_light = 2131232441;
    /**
     * The ratingbar names take 2131232442 to 2131232451: three indicator forms, then on and off
     * pairs for large, regular and small stars, with off before on because it sorts first.
     */
    public static final int miuix_appcompat_ratingbar = 2131232442;
    public static final int miuix_appcompat_ratingbar_indicator = 2131232443;
    public static final int miuix_appcompat_ratingbar_indicator_large = 2131232444;
    public static final int miuix_appcompat_ratingbar_indicator_small = 2131232445;
    public static final int miuix_appcompat_ratingbar_star_large_off = 2131232446;
    public static final int miuix_appcompat_ratingbar_star_large_on = 2131232447;
    public static final int miuix_appcompat_ratingbar_star_off = 2131232448;
    public static final int miuix_appcompat_ratingbar_star_on = 2131232449;
    public static final int miuix_appcompat_ratingbar_star_small_off = 2131232450;
    public static final int miuix_appcompat_ratingbar_star_small_on = 2131232451;
    public static final int miuix_appcompat_scrollbar_thumb_vertical_dark = 2131232452;
    public static final int miuix_appcompat_scrollbar_thumb_vertical_light = 2131232453;
    public static final int miuix_appcompat_search_mode_bg_dark = 2131232454;
    public static final int miuix_appcompat_search_mode_bg_light = 2131232455;
    public static final int miuix_appcompat_search_mode_edit_text_bg_dark = 2131232456;
    public static final int miuix_appcompat_search_mode_edit_text_bg_light = 2131232457;
    public static final int miuix_appcompat_search_mode_input_bg_dark = 2131232458;
    public static final int miuix_appcompat_search_mode_input_bg_light = 2131232459;
    public static final int miuix_appcompat_search_mode_trans_bg = 2131232460;
    public static final int miuix_appcompat_seekbar_progress_bg_dark = 2131232461;
    public static final int miuix_appcompat_seekbar_progress_bg_light = 2131232462;
    public static final int miuix_appcompat_seekbar_progress_dark = 2131232463;
    public static final int miuix_appcompat_seekbar_progress_light = 2131232464;
    public static final int miuix_appcompat_settings_window_bg_dark = 2131232465;
    public static final int miuix_appcompat_settings_window_bg_light = 2131232466;
    public static final int miuix_appcompat_sliding_btn_bar_off_dark = 2131232467;
    public static final int miuix_appcompat_sliding_btn_bar_off_light = 2131232468;
    public static final int miuix_appcompat_sliding_btn_bar_on_dark = 2131232469;
    public static final int miuix_appcompat_sliding_btn_bar_on_light = 2131232470;
    public static final int miuix_appcompat_sliding_btn_bg_dark = 2131232471;
    public static final int miuix_appcompat_sliding_btn_bg_light = 2131232472;
    public static final int miuix_appcompat_sliding_btn_frame_dark = 2131232473;
    public static final int miuix_appcompat_sliding_btn_frame_light = 2131232474;
    public static final int miuix_appcompat_sliding_btn_slider_off_dark = 2131232475;
    public static final int miuix_appcompat_sliding_btn_slider_off_light = 2131232476;
    public static final int miuix_appcompat_sliding_btn_slider_off_normal_dark = 2131232477;
    public static final int miuix_appcompat_sliding_btn_slider_off_normal_light = 2131232478;
    public static final int miuix_appcompat_sliding_btn_slider_off_pressed_dark = 2131232479;
    public static final int miuix_appcompat_sliding_btn_slider_off_pressed_light = 2131232480;
    public static final int miuix_appcompat_sliding_btn_slider_on_dark = 2131232481;
    public static final int miuix_appcompat_sliding_btn_slider_on_light = 2131232482;
    public static final int miuix_appcompat_sliding_btn_slider_on_normal_dark = 2131232483;
    public static final int miuix_appcompat_sliding_btn_slider_on_normal_light = 2131232484;
    public static final int miuix_appcompat_sliding_btn_slider_on_pressed_dark = 2131232485;
    public static final int miuix_appcompat_sliding_btn_slider_on_pressed_light = 2131232486;
    public static final int miuix_appcompat_sliding_btn_slider_shadow = 2131232487;
    public static final int miuix_appcompat_sliding_btn_slider_stroke_light = 2131232488;
    public static final int miuix_appcompat_spinner_bg = 2131232489;
    public static final int miuix_appcompat_spinner_bg_dark = 2131232490;
    public static final int miuix_appcompat_spinner_popup_item_bg_dark = 2131232491;
    public static final int miuix_appcompat_spinner_popup_item_bg_light = 2131232492;
    public static final int miuix_appcompat_text_cursor_dark = 2131232493;
    public static final int miuix_appcompat_text_cursor_light = 2131232494;
    /**
     * Each selection handle position (left, middle, right) has four names: plain, dark, light and
     * mtrl_alpha. They take 2131232495 to 2131232506, four values per position.
     */
    public static final int miuix_appcompat_text_select_handle_left = 2131232495;
    public static final int miuix_appcompat_text_select_handle_left_dark = 2131232496;
    public static final int miuix_appcompat_text_select_handle_left_light = 2131232497;
    public static final int miuix_appcompat_text_select_handle_left_mtrl_alpha = 2131232498;
    public static final int miuix_appcompat_text_select_handle_middle = 2131232499;
    public static final int miuix_appcompat_text_select_handle_middle_dark = 2131232500;
    public static final int miuix_appcompat_text_select_handle_middle_light = 2131232501;
    public static final int miuix_appcompat_text_select_handle_middle_mtrl_alpha = 2131232502;
    public static final int miuix_appcompat_text_select_handle_right = 2131232503;
    public static final int miuix_appcompat_text_select_handle_right_dark = 2131232504;
    public static final int miuix_appcompat_text_select_handle_right_light = 2131232505;
    public static final int miuix_appcompat_text_select_handle_right_mtrl_alpha = 2131232506;
    public static final int miuix_appcompat_window_bg = 2131232507;
    public static final int miuix_appcompat_window_bg_dark = 2131232508;
    public static final int miuix_appcompat_window_bg_light = 2131232509;
    public static final int miuix_appcompat_window_bg_navigation_dark = 2131232510;
    public static final int miuix_appcompat_window_bg_navigation_light = 2131232511;
    public static final int miuix_appcompat_window_bg_secondary_dark = 2131232512;
    public static final int miuix_appcompat_window_bg_secondary_light = 2131232513;
    public static final int miuix_appcompat_window_content_mask_navigation = 2131232514;
    public static final int miuix_appcompat_window_content_mask_oled = 2131232515;
    public static final int miuix_appcompat_window_dialog_bg_dark = 2131232516;
    public static final int miuix_appcompat_window_dialog_bg_light = 2131232517;
    public static final int miuix_appcompat_window_search_mask = 2131232518;
    public static final int miuix_appcompat_window_search_mask_navigation = 2131232519;
    /**
     * The last two values of the 428-value run, 2131232520 and 2131232521.
     */
    public static final int miuix_ic_omit = 2131232520;
    public static final int miuix_ic_omit_selected = 2131232521;
    /**
     * After 2131232521 the next value is 2131232593, so the 71 integers in between have no name
     * here. The nine sbl names from here take 2131232593 to 2131232601 without a break.
     */
    public static final int miuix_sbl_loading_progress_bg_light = 2131232593;
    public static final int miuix_sbl_loading_progress_circle_light = 2131232594;
    public static final int miuix_sbl_loading_progress_circle_light_svg = 2131232595;
    public static final int miuix_sbl_simple_indicator_locked_body_blue = 2131232596;
    public static final int miuix_sbl_simple_indicator_locked_body_gray = 2131232597;
    public static final int miuix_sbl_simple_indicator_locked_header_blue = 2131232598;
    public static final int miuix_sbl_simple_indicator_locked_header_gray = 2131232599;
    public static final int miuix_sbl_tracking_progress_circle_bg = 2131232600;
    public static final int miuix_sbl_tracking_progress_ellipse_bg = 2131232601;
    /**
     * The two stretchable names take 2131232602 and 2131232603, the last values before `more`.
     */
    public static final int miuix_stretchable_widget_state_collapse = 2131232602;
    public static final int miuix_stretchable_widget_state_expand = 2131232603;
    /**
     * Declared without a value, so Java requires the static initializer below to assign it exactly
     * once before use. Because no constant expression initializes it, it is not a constant
     * variable: it cannot be a switch case label or an annotation element, and reading it makes
     * the class initialize first. Its value 2131232605 lies between 2131232603 above and
     * 2131232791 below, so the ascending order still holds, with 2131232604 left unassigned.
     */
    public static final int more;
    /**
     * The next value after `more`'s 2131232605 is 2131232791, a jump of 186, so the notification
     * names do not continue the preceding run.
     */
    public static final int notification_action_background = 2131232791;
    /**
     * 2131232792 to 2131232794 are skipped between notification_action_background and
     * notification_bg. The five names after notification_bg then run from 2131232796 to
     * 2131232800.
     */
    public static final int notification_bg = 2131232795;
    public static final int notification_bg_low = 2131232796;
    public static final int notification_bg_low_normal = 2131232797;
    public static final int notification_bg_low_pressed = 2131232798;
    public static final int notification_bg_normal = 2131232799;
    public static final int notification_bg_normal_pressed = 2131232800;
    /**
     * 2131232801 is skipped before this entry at 2131232802, and 2131232803 is skipped after it,
     * before notification_template_icon_bg at 2131232804.
     */
    public static final int notification_icon_background = 2131232802;
    public static final int notification_template_icon_bg = 2131232804;
    public static final int notification_template_icon_low_bg = 2131232805;
    public static final int notification_tile_bg = 2131232806;
    public static final int notify_panel_notification_icon_bg = 2131232807;
    /**
     * The value jumps from 2131232807 to 2131233062, a difference of 255, leaving 254 integers
     * with no name here.
     */
    public static final int share_dialog_btn_cancel_bg = 2131233062;
    /**
     * 2131233063 and 2131233064 are skipped. The four share dialog backgrounds then take
     * 2131233065 to 2131233068, with each plain name directly before its v2 form.
     */
    public static final int share_miuix_appcompat_dialog_bg_dark = 2131233065;
    public static final int share_miuix_appcompat_dialog_bg_dark_v2 = 2131233066;
    public static final int share_miuix_appcompat_dialog_bg_light = 2131233067;
    public static final int share_miuix_appcompat_dialog_bg_light_v2 = 2131233068;
    /**
     * The tooltip pair takes 2131233179 and 2131233180, 111 above the last share value at
     * 2131233068.
     */
    public static final int tooltip_frame_dark = 2131233179;
    public static final int tooltip_frame_light = 2131233180;
    /**
     * The last run: 2131233266 and 2131233267, the highest values in the table, dark before light
     * as elsewhere.
     */
    public static final int word_photo_bg_dark = 2131233266;
    public static final int word_photo_bg_light = 2131233267;

    static {
        // This is the only statement in the static initializer. It runs once, when the class is
        // initialized, and sets the value that every later read of `more` sees. If it were
        // removed, the class would no longer compile, because a blank static final field must be
        // assigned.
        more = 2131232605;
    }
}
