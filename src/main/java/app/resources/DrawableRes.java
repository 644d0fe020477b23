/*
 * Holds a table of named int identifiers for drawable resources, one public static final field per
 * entry, read by other code as DrawableRes.NAME without creating an instance. Most fields get
 * their value in their declaration, so they are compile-time constants. Two are blank finals that
 * receive their values in the static initializer at the end of the class. The values rise in
 * declaration order, in runs separated by gaps, and no two fields share a value.
 */
package app.resources;

/**
 * Represents the available Drawable resources.
 */
public final class DrawableRes {
	
	      /**
	       * This field and the others initialized in their declarations are constant variables of
	       * type int, so the Java compiler copies their numbers into any class that reads them.
	       * Editing a value here has no effect on those readers until they are recompiled as well.
	       */
	      public static final int abc_ab_share_pack_mtrl_alpha=0x7f080083;
	  
	      public static final int abc_action_bar_item_background_material=0x7f080084;
	  
	      public static final int abc_btn_borderless_material=0x7f080085;
	  
	      public static final int abc_btn_check_material=0x7f080086;
	  
	      public static final int abc_btn_check_material_anim=0x7f080087;
	  
	      /**
	       * This field and the next hold adjacent values, 0x7f080088 and 0x7f080089. Within this
	       * first run each field is exactly one more than the one above it, from 0x7f080083 to
	       * 0x7f0800d8, which makes 86 entries.
	       */
	      public static final int abc_btn_check_to_on_mtrl_000=0x7f080088;
	  
	      public static final int abc_btn_check_to_on_mtrl_015=0x7f080089;
	  
	      public static final int abc_btn_colored_material=0x7f08008a;
	  
	      public static final int abc_btn_default_mtrl_shape=0x7f08008b;
	  
	      public static final int abc_btn_radio_material=0x7f08008c;
	  
	      public static final int abc_btn_radio_material_anim=0x7f08008d;
	  
	      public static final int abc_btn_radio_to_on_mtrl_000=0x7f08008e;
	  
	      public static final int abc_btn_radio_to_on_mtrl_015=0x7f08008f;
	  
	      public static final int abc_btn_switch_to_on_mtrl_00001=0x7f080090;
	  
	      public static final int abc_btn_switch_to_on_mtrl_00012=0x7f080091;
	  
	      public static final int abc_cab_background_internal_bg=0x7f080092;
	  
	      public static final int abc_cab_background_top_material=0x7f080093;
	  
	      public static final int abc_cab_background_top_mtrl_alpha=0x7f080094;
	  
	      public static final int abc_control_background_material=0x7f080095;
	  
	      public static final int abc_dialog_material_background=0x7f080096;
	  
	      public static final int abc_edit_text_material=0x7f080097;
	  
	      public static final int abc_ic_ab_back_material=0x7f080098;
	  
	      public static final int abc_ic_arrow_drop_right_black_24dp=0x7f080099;
	  
	      public static final int abc_ic_clear_material=0x7f08009a;
	  
	      public static final int abc_ic_commit_search_api_mtrl_alpha=0x7f08009b;
	  
	      public static final int abc_ic_go_search_api_material=0x7f08009c;
	  
	      public static final int abc_ic_menu_copy_mtrl_am_alpha=0x7f08009d;
	  
	      public static final int abc_ic_menu_cut_mtrl_alpha=0x7f08009e;
	  
	      public static final int abc_ic_menu_overflow_material=0x7f08009f;
	  
	      public static final int abc_ic_menu_paste_mtrl_am_alpha=0x7f0800a0;
	  
	      public static final int abc_ic_menu_selectall_mtrl_alpha=0x7f0800a1;
	  
	      public static final int abc_ic_menu_share_mtrl_alpha=0x7f0800a2;
	  
	      public static final int abc_ic_search_api_material=0x7f0800a3;
	  
	      public static final int abc_ic_star_black_16dp=0x7f0800a4;
	  
	      public static final int abc_ic_star_black_36dp=0x7f0800a5;
	  
	      public static final int abc_ic_star_black_48dp=0x7f0800a6;
	  
	      public static final int abc_ic_star_half_black_16dp=0x7f0800a7;
	  
	      public static final int abc_ic_star_half_black_36dp=0x7f0800a8;
	  
	      public static final int abc_ic_star_half_black_48dp=0x7f0800a9;
	  
	      public static final int abc_ic_voice_search_api_material=0x7f0800aa;
	  
	      public static final int abc_item_background_holo_dark=0x7f0800ab;
	  
	      public static final int abc_item_background_holo_light=0x7f0800ac;
	  
	      public static final int abc_list_divider_material=0x7f0800ad;
	  
	      public static final int abc_list_divider_mtrl_alpha=0x7f0800ae;
	  
	      public static final int abc_list_focused_holo=0x7f0800af;
	  
	      public static final int abc_list_longpressed_holo=0x7f0800b0;
	  
	      public static final int abc_list_pressed_holo_dark=0x7f0800b1;
	  
	      public static final int abc_list_pressed_holo_light=0x7f0800b2;
	  
	      /**
	       * Because these values are constants, they can serve as case labels in a switch on an
	       * int identifier, which the two blank-final fields further down cannot.
	       */
	      public static final int abc_list_selector_background_transition_holo_dark=0x7f0800b3;
	  
	      public static final int abc_list_selector_background_transition_holo_light=0x7f0800b4;
	  
	      public static final int abc_list_selector_disabled_holo_dark=0x7f0800b5;
	  
	      public static final int abc_list_selector_disabled_holo_light=0x7f0800b6;
	  
	      public static final int abc_list_selector_holo_dark=0x7f0800b7;
	  
	      public static final int abc_list_selector_holo_light=0x7f0800b8;
	  
	      public static final int abc_menu_hardkey_panel_mtrl_mult=0x7f0800b9;
	  
	      public static final int abc_popup_background_mtrl_mult=0x7f0800ba;
	  
	      public static final int abc_ratingbar_indicator_material=0x7f0800bb;
	  
	      public static final int abc_ratingbar_material=0x7f0800bc;
	  
	      public static final int abc_ratingbar_small_material=0x7f0800bd;
	  
	      public static final int abc_scrubber_control_off_mtrl_alpha=0x7f0800be;
	  
	      public static final int abc_scrubber_control_to_pressed_mtrl_000=0x7f0800bf;
	  
	      public static final int abc_scrubber_control_to_pressed_mtrl_005=0x7f0800c0;
	  
	      public static final int abc_scrubber_primary_mtrl_alpha=0x7f0800c1;
	  
	      public static final int abc_scrubber_track_mtrl_alpha=0x7f0800c2;
	  
	      public static final int abc_seekbar_thumb_material=0x7f0800c3;
	  
	      public static final int abc_seekbar_tick_mark_material=0x7f0800c4;
	  
	      public static final int abc_seekbar_track_material=0x7f0800c5;
	  
	      public static final int abc_spinner_mtrl_am_alpha=0x7f0800c6;
	  
	      public static final int abc_spinner_textfield_background_material=0x7f0800c7;
	  
	      public static final int abc_switch_thumb_material=0x7f0800c8;
	  
	      public static final int abc_switch_track_mtrl_alpha=0x7f0800c9;
	  
	      public static final int abc_tab_indicator_material=0x7f0800ca;
	  
	      public static final int abc_tab_indicator_mtrl_alpha=0x7f0800cb;
	  
	      public static final int abc_text_cursor_material=0x7f0800cc;
	  
	      public static final int abc_text_select_handle_left_mtrl_dark=0x7f0800cd;
	  
	      public static final int abc_text_select_handle_left_mtrl_light=0x7f0800ce;
	  
	      public static final int abc_text_select_handle_middle_mtrl_dark=0x7f0800cf;
	  
	      public static final int abc_text_select_handle_middle_mtrl_light=0x7f0800d0;
	  
	      public static final int abc_text_select_handle_right_mtrl_dark=0x7f0800d1;
	  
	      public static final int abc_text_select_handle_right_mtrl_light=0x7f0800d2;
	  
	      public static final int abc_textfield_activated_mtrl_alpha=0x7f0800d3;
	  
	      public static final int abc_textfield_default_mtrl_alpha=0x7f0800d4;
	  
	      public static final int abc_textfield_search_activated_mtrl_alpha=0x7f0800d5;
	  
	      public static final int abc_textfield_search_default_mtrl_alpha=0x7f0800d6;
	  
	      public static final int abc_textfield_search_material=0x7f0800d7;
	  
	      public static final int abc_vector_test=0x7f0800d8;
	  
	      /**
	       * The sequence jumps here from 0x7f0800d8 to 0x7f0801bf, and no field in this class
	       * holds any value in between. A reverse lookup of such a number through these fields
	       * finds nothing. This run then climbs by one for eight entries, to 0x7f0801c6.
	       */
	      public static final int btn_checkbox_checked_mtrl=0x7f0801bf;
	  
	      public static final int btn_checkbox_checked_to_unchecked_mtrl_animation=0x7f0801c0;
	  
	      public static final int btn_checkbox_unchecked_mtrl=0x7f0801c1;
	  
	      public static final int btn_checkbox_unchecked_to_checked_mtrl_animation=0x7f0801c2;
	  
	      public static final int btn_radio_off_mtrl=0x7f0801c3;
	  
	      public static final int btn_radio_off_to_on_mtrl_animation=0x7f0801c4;
	  
	      public static final int btn_radio_on_mtrl=0x7f0801c5;
	  
	      public static final int btn_radio_on_to_off_mtrl_animation=0x7f0801c6;
	  
	      /**
	       * Another gap comes before this run, which climbs one step at a time from 0x7f0806d3 to
	       * 0x7f0806e6. The two fields assigned in the static block continue it.
	       */
	      public static final int miuix_appcompat_sliding_btn_bar_off_dark=0x7f0806d3;
	  
	      public static final int miuix_appcompat_sliding_btn_bar_off_light=0x7f0806d4;
	  
	      public static final int miuix_appcompat_sliding_btn_bar_on_dark=0x7f0806d5;
	  
	      public static final int miuix_appcompat_sliding_btn_bar_on_light=0x7f0806d6;
	  
	      public static final int miuix_appcompat_sliding_btn_bg_dark=0x7f0806d7;
	  
	      public static final int miuix_appcompat_sliding_btn_bg_light=0x7f0806d8;
	  
	      public static final int miuix_appcompat_sliding_btn_frame_dark=0x7f0806d9;
	  
	      public static final int miuix_appcompat_sliding_btn_frame_light=0x7f0806da;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_dark=0x7f0806db;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_light=0x7f0806dc;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_normal_dark=0x7f0806dd;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_normal_light=0x7f0806de;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_pressed_dark=0x7f0806df;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_off_pressed_light=0x7f0806e0;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_dark=0x7f0806e1;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_light=0x7f0806e2;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_normal_dark=0x7f0806e3;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_normal_light=0x7f0806e4;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_pressed_dark=0x7f0806e5;
	  
	      public static final int miuix_appcompat_sliding_btn_slider_on_pressed_light=0x7f0806e6;
	  
	      /**
	       * Declared without a value, this blank final is not a constant variable. Readers in
	       * other classes fetch it at run time instead of copying it, and it cannot be used as a
	       * switch case label or an annotation element value. The compiler rejects the class
	       * unless the static block assigns it exactly once.
	       */
	      public static final int miuix_appcompat_sliding_btn_slider_shadow;
	  
	      /**
	       * This field works the same way as the one above, and the value assigned to it in the
	       * static block is one more than that field's.
	       */
	      public static final int miuix_appcompat_sliding_btn_slider_stroke_light;
	  
	      /**
	       * From here the run is no longer contiguous: 0x7f080817 is followed by 0x7f08081b, and
	       * 0x7f080821 and 0x7f080823 are skipped further on. Neighbouring fields therefore cannot
	       * be assumed to differ by one.
	       */
	      public static final int notification_action_background=0x7f080817;
	  
	      public static final int notification_bg=0x7f08081b;
	  
	      public static final int notification_bg_low=0x7f08081c;
	  
	      public static final int notification_bg_low_normal=0x7f08081d;
	  
	      public static final int notification_bg_low_pressed=0x7f08081e;
	  
	      public static final int notification_bg_normal=0x7f08081f;
	  
	      public static final int notification_bg_normal_pressed=0x7f080820;
	  
	      public static final int notification_icon_background=0x7f080822;
	  
	      public static final int notification_template_icon_bg=0x7f080824;
	  
	      public static final int notification_template_icon_low_bg=0x7f080825;
	  
	      public static final int notification_tile_bg=0x7f080826;
	  
	      public static final int notify_panel_notification_icon_bg=0x7f080827;
	  
	      /**
	       * The last two entries, 0x7f08099b and 0x7f08099c, hold the highest values in the class.
	       * A new entry placed after them keeps the ascending order only if its value is above
	       * 0x7f08099c.
	       */
	      public static final int tooltip_frame_dark=0x7f08099b;
	  
	      public static final int tooltip_frame_light=0x7f08099c;

	static {
	      // This block runs once, when the class is first initialized, so any read of these two
	      // fields from another class sees the assigned values. The values 0x7f0806e7 and
	      // 0x7f0806e8 extend the run that ended at 0x7f0806e6 in the declarations above.
	      miuix_appcompat_sliding_btn_slider_shadow=0x7f0806e7;
	      // Removing either assignment, or assigning either field a second time, is a compile
	      // error, because both fields are final and have no initializer in their declarations.
	      miuix_appcompat_sliding_btn_slider_stroke_light=0x7f0806e8;
	}
}
