/*
 * Gives view ids short names in one final class. Each field copies R.id.gcssdk_ followed by its
 * own name, so ViewIds.exo_play reads R.id.gcssdk_exo_play. Unlike in DrawableIds and LayoutIds,
 * no value is written here: each is read from R when the class initializes, and whether javac
 * inlines it into callers depends on how R.id declares that field. The 166 fields are in ASCII
 * order of name and fall into groups by prefix: accessibility and tag_ ids, exo_ ids, notification
 * ids, player_ and movie_ ids, and short single-word ids.
 */
package com.belralin.playersdk.videoplayer;

/**
 * Video中所有的视图资源索引
 */

public final class ViewIds {
    /**
     * The only accessibility_action_ entry. It sorts before the custom_action entries because 'a'
     * is below 'c'.
     */
    public static final int accessibility_action_clickable_span =
            R.id.gcssdk_accessibility_action_clickable_span;
    /**
     * Thirty-two accessibility_custom_action_ entries, 0 to 31, start here. They are in text
     * order, not number order: 0, 1, 10 through 19, then 2, 20 through 29, then 3, 30, 31, and 4
     * through 9.
     */
    public static final int accessibility_custom_action_0 =
            R.id.gcssdk_accessibility_custom_action_0;
    public static final int accessibility_custom_action_1 =
            R.id.gcssdk_accessibility_custom_action_1;
    public static final int accessibility_custom_action_10 =
            R.id.gcssdk_accessibility_custom_action_10;
    public static final int accessibility_custom_action_11 =
            R.id.gcssdk_accessibility_custom_action_11;
    public static final int accessibility_custom_action_12 =
            R.id.gcssdk_accessibility_custom_action_12;
    public static final int accessibility_custom_action_13 =
            R.id.gcssdk_accessibility_custom_action_13;
    public static final int accessibility_custom_action_14 =
            R.id.gcssdk_accessibility_custom_action_14;
    public static final int accessibility_custom_action_15 =
            R.id.gcssdk_accessibility_custom_action_15;
    public static final int accessibility_custom_action_16 =
            R.id.gcssdk_accessibility_custom_action_16;
    public static final int accessibility_custom_action_17 =
            R.id.gcssdk_accessibility_custom_action_17;
    public static final int accessibility_custom_action_18 =
            R.id.gcssdk_accessibility_custom_action_18;
    public static final int accessibility_custom_action_19 =
            R.id.gcssdk_accessibility_custom_action_19;
    /**
     * Entry 2 lands after 19 because the names compare as text: _19 and _2 differ first at '1'
     * against '2'. By the same rule, a new entry 32 would go between 31 and 4.
     */
    public static final int accessibility_custom_action_2 =
            R.id.gcssdk_accessibility_custom_action_2;
    public static final int accessibility_custom_action_20 =
            R.id.gcssdk_accessibility_custom_action_20;
    public static final int accessibility_custom_action_21 =
            R.id.gcssdk_accessibility_custom_action_21;
    public static final int accessibility_custom_action_22 =
            R.id.gcssdk_accessibility_custom_action_22;
    public static final int accessibility_custom_action_23 =
            R.id.gcssdk_accessibility_custom_action_23;
    public static final int accessibility_custom_action_24 =
            R.id.gcssdk_accessibility_custom_action_24;
    public static final int accessibility_custom_action_25 =
            R.id.gcssdk_accessibility_custom_action_25;
    public static final int accessibility_custom_action_26 =
            R.id.gcssdk_accessibility_custom_action_26;
    public static final int accessibility_custom_action_27 =
            R.id.gcssdk_accessibility_custom_action_27;
    public static final int accessibility_custom_action_28 =
            R.id.gcssdk_accessibility_custom_action_28;
    public static final int accessibility_custom_action_29 =
            R.id.gcssdk_accessibility_custom_action_29;
    public static final int accessibility_custom_action_3 =
            R.id.gcssdk_accessibility_custom_action_3;
    public static final int accessibility_custom_action_30 =
            R.id.gcssdk_accessibility_custom_action_30;
    public static final int accessibility_custom_action_31 =
            R.id.gcssdk_accessibility_custom_action_31;
    public static final int accessibility_custom_action_4 =
            R.id.gcssdk_accessibility_custom_action_4;
    public static final int accessibility_custom_action_5 =
            R.id.gcssdk_accessibility_custom_action_5;
    public static final int accessibility_custom_action_6 =
            R.id.gcssdk_accessibility_custom_action_6;
    public static final int accessibility_custom_action_7 =
            R.id.gcssdk_accessibility_custom_action_7;
    public static final int accessibility_custom_action_8 =
            R.id.gcssdk_accessibility_custom_action_8;
    public static final int accessibility_custom_action_9 =
            R.id.gcssdk_accessibility_custom_action_9;
    /**
     * action0 comes before action_container because '0' is below '_' in ASCII. action_text comes
     * before actions for the same reason, since '_' is below 's'.
     */
    public static final int action0 =
            R.id.gcssdk_action0;
    public static final int action_container =
            R.id.gcssdk_action_container;
    public static final int action_divider =
            R.id.gcssdk_action_divider;
    public static final int action_image =
            R.id.gcssdk_action_image;
    public static final int action_text =
            R.id.gcssdk_action_text;
    public static final int actions =
            R.id.gcssdk_actions;
    /**
     * always, async and blocking are single-word names mapped like all the rest, to
     * R.id.gcssdk_always and so on.
     */
    public static final int always =
            R.id.gcssdk_always;
    public static final int async =
            R.id.gcssdk_async;
    public static final int blocking =
            R.id.gcssdk_blocking;
    public static final int bottom =
            R.id.gcssdk_bottom;
    /**
     * bottom and bottom_top_view are separate ids; the shorter name sorts first because it is a
     * prefix of the longer one.
     */
    public static final int bottom_top_view =
            R.id.gcssdk_bottom_top_view;
    public static final int cancel_action =
            R.id.gcssdk_cancel_action;
    public static final int center =
            R.id.gcssdk_center;
    public static final int chronometer =
            R.id.gcssdk_chronometer;
    public static final int dialog_button =
            R.id.gcssdk_dialog_button;
    public static final int end_padder =
            R.id.gcssdk_end_padder;
    public static final int error_tip =
            R.id.gcssdk_error_tip;
    /**
     * Forty-nine exo_ ids run from here to exo_vr. Several share a base with an unprefixed field,
     * such as exo_icon and icon, exo_text and text, and exo_time and time. Each of these points at
     * its own R.id.gcssdk_ entry.
     */
    public static final int exo_ad_overlay =
            R.id.gcssdk_exo_ad_overlay;
    public static final int exo_artwork =
            R.id.gcssdk_exo_artwork;
    public static final int exo_audio_track =
            R.id.gcssdk_exo_audio_track;
    public static final int exo_basic_controls =
            R.id.gcssdk_exo_basic_controls;
    public static final int exo_bottom_bar =
            R.id.gcssdk_exo_bottom_bar;
    public static final int exo_buffering =
            R.id.gcssdk_exo_buffering;
    public static final int exo_center_controls =
            R.id.gcssdk_exo_center_controls;
    public static final int exo_check =
            R.id.gcssdk_exo_check;
    public static final int exo_content_frame =
            R.id.gcssdk_exo_content_frame;
    public static final int exo_controller =
            R.id.gcssdk_exo_controller;
    public static final int exo_controller_placeholder =
            R.id.gcssdk_exo_controller_placeholder;
    public static final int exo_controls_background =
            R.id.gcssdk_exo_controls_background;
    public static final int exo_duration =
            R.id.gcssdk_exo_duration;
    public static final int exo_error_message =
            R.id.gcssdk_exo_error_message;
    public static final int exo_extra_controls =
            R.id.gcssdk_exo_extra_controls;
    public static final int exo_extra_controls_scroll_view =
            R.id.gcssdk_exo_extra_controls_scroll_view;
    public static final int exo_ffwd =
            R.id.gcssdk_exo_ffwd;
    public static final int exo_ffwd_with_amount =
            R.id.gcssdk_exo_ffwd_with_amount;
    public static final int exo_fullscreen =
            R.id.gcssdk_exo_fullscreen;
    public static final int exo_icon =
            R.id.gcssdk_exo_icon;
    public static final int exo_main_text =
            R.id.gcssdk_exo_main_text;
    public static final int exo_minimal_controls =
            R.id.gcssdk_exo_minimal_controls;
    public static final int exo_minimal_fullscreen =
            R.id.gcssdk_exo_minimal_fullscreen;
    public static final int exo_next =
            R.id.gcssdk_exo_next;
    public static final int exo_overflow_hide =
            R.id.gcssdk_exo_overflow_hide;
    public static final int exo_overflow_show =
            R.id.gcssdk_exo_overflow_show;
    public static final int exo_overlay =
            R.id.gcssdk_exo_overlay;
    public static final int exo_pause =
            R.id.gcssdk_exo_pause;
    public static final int exo_play =
            R.id.gcssdk_exo_play;
    /**
     * exo_play, exo_play_pause and exo_playback_speed are three separate ids. exo_play_pause sorts
     * before exo_playback_speed because '_' is below 'b'.
     */
    public static final int exo_play_pause =
            R.id.gcssdk_exo_play_pause;
    public static final int exo_playback_speed =
            R.id.gcssdk_exo_playback_speed;
    public static final int exo_position =
            R.id.gcssdk_exo_position;
    public static final int exo_prev =
            R.id.gcssdk_exo_prev;
    public static final int exo_progress =
            R.id.gcssdk_exo_progress;
    public static final int exo_progress_placeholder =
            R.id.gcssdk_exo_progress_placeholder;
    public static final int exo_repeat_toggle =
            R.id.gcssdk_exo_repeat_toggle;
    public static final int exo_rew =
            R.id.gcssdk_exo_rew;
    public static final int exo_rew_with_amount =
            R.id.gcssdk_exo_rew_with_amount;
    public static final int exo_settings =
            R.id.gcssdk_exo_settings;
    public static final int exo_settings_listview =
            R.id.gcssdk_exo_settings_listview;
    public static final int exo_shuffle =
            R.id.gcssdk_exo_shuffle;
    public static final int exo_shutter =
            R.id.gcssdk_exo_shutter;
    public static final int exo_sub_text =
            R.id.gcssdk_exo_sub_text;
    /**
     * exo_subtitle and exo_subtitles differ only by the final s and map to different R entries, so
     * a one-letter slip selects another view.
     */
    public static final int exo_subtitle =
            R.id.gcssdk_exo_subtitle;
    public static final int exo_subtitles =
            R.id.gcssdk_exo_subtitles;
    public static final int exo_text =
            R.id.gcssdk_exo_text;
    public static final int exo_time =
            R.id.gcssdk_exo_time;
    public static final int exo_track_selection_view =
            R.id.gcssdk_exo_track_selection_view;
    public static final int exo_vr =
            R.id.gcssdk_exo_vr;
    /**
     * fill, fit, fixed_height and fixed_width, like zoom at the end, are plain ids mapped by the
     * same gcssdk_ rule.
     */
    public static final int fill =
            R.id.gcssdk_fill;
    public static final int fit =
            R.id.gcssdk_fit;
    public static final int fixed_height =
            R.id.gcssdk_fixed_height;
    public static final int fixed_width =
            R.id.gcssdk_fixed_width;
    public static final int forever =
            R.id.gcssdk_forever;
    public static final int icon =
            R.id.gcssdk_icon;
    public static final int icon_group =
            R.id.gcssdk_icon_group;
    public static final int info =
            R.id.gcssdk_info;
    public static final int italic =
            R.id.gcssdk_italic;
    public static final int item_touch_helper_previous_elevation =
            R.id.gcssdk_item_touch_helper_previous_elevation;
    public static final int layout_root =
            R.id.gcssdk_layout_root;
    public static final int line1 =
            R.id.gcssdk_line1;
    public static final int line3 =
            R.id.gcssdk_line3;
    public static final int media_actions =
            R.id.gcssdk_media_actions;
    public static final int media_controller_compat_view_tag =
            R.id.gcssdk_media_controller_compat_view_tag;
    public static final int mobile_net_tip =
            R.id.gcssdk_mobile_net_tip;
    /**
     * Eight movie_ ids start here. movie_play_pause_image comes first because movie_play_ sorts
     * before movie_playe, '_' being below 'e'.
     */
    public static final int movie_play_pause_image =
            R.id.gcssdk_movie_play_pause_image;
    public static final int movie_player_3g_content_view =
            R.id.gcssdk_movie_player_3g_content_view;
    public static final int movie_player_3g_tip_root =
            R.id.gcssdk_movie_player_3g_tip_root;
    /**
     * Same name as DrawableIds.movie_player_back_icon, but this field holds a view id from R.id,
     * so qualify it with the class to be sure which kind is read.
     */
    public static final int movie_player_back_icon =
            R.id.gcssdk_movie_player_back_icon;
    public static final int movie_player_bottom =
            R.id.gcssdk_movie_player_bottom;
    public static final int movie_player_complete_root =
            R.id.gcssdk_movie_player_complete_root;
    public static final int movie_player_net_error_content_view =
            R.id.gcssdk_movie_player_net_error_content_view;
    public static final int movie_player_net_error_tip =
            R.id.gcssdk_movie_player_net_error_tip;
    public static final int never =
            R.id.gcssdk_never;
    public static final int none =
            R.id.gcssdk_none;
    public static final int normal =
            R.id.gcssdk_normal;
    /**
     * Three notification_ ids. notification_main_column_container sorts after
     * notification_main_column because the shorter name is its prefix.
     */
    public static final int notification_background =
            R.id.gcssdk_notification_background;
    public static final int notification_main_column =
            R.id.gcssdk_notification_main_column;
    public static final int notification_main_column_container =
            R.id.gcssdk_notification_main_column_container;
    /**
     * Fifteen player_ ids run through player_video_view_root. That last one is a view id, distinct
     * from LayoutIds.player_video_view, which names a layout.
     */
    public static final int player_back_layout =
            R.id.gcssdk_player_back_layout;
    /**
     * Keeps a capital B, as does player_small_screen_seekBar. Java names are case-sensitive, so
     * both the field and the R entry must use exactly this casing.
     */
    public static final int player_bottom_seekBar =
            R.id.gcssdk_player_bottom_seekBar;
    public static final int player_change_screen_image =
            R.id.gcssdk_player_change_screen_image;
    public static final int player_change_screen_layout =
            R.id.gcssdk_player_change_screen_layout;
    public static final int player_clarity =
            R.id.gcssdk_player_clarity;
    public static final int player_compete_restart =
            R.id.gcssdk_player_compete_restart;
    public static final int player_duration =
            R.id.gcssdk_player_duration;
    public static final int player_error_retry =
            R.id.gcssdk_player_error_retry;
    public static final int player_mobile_net_retry =
            R.id.gcssdk_player_mobile_net_retry;
    public static final int player_name =
            R.id.gcssdk_player_name;
    public static final int player_small_screen_seekBar =
            R.id.gcssdk_player_small_screen_seekBar;
    public static final int player_time =
            R.id.gcssdk_player_time;
    public static final int player_top_layout =
            R.id.gcssdk_player_top_layout;
    public static final int player_video_surface_view =
            R.id.gcssdk_player_video_surface_view;
    public static final int player_video_view_root =
            R.id.gcssdk_player_video_view_root;
    public static final int right_icon =
            R.id.gcssdk_right_icon;
    public static final int right_side =
            R.id.gcssdk_right_side;
    /**
     * spherical_gl_surface_view, surface_view, texture_view and video_decoder_gl_surface_view are
     * four separate ids, and player_video_surface_view above is a fifth.
     */
    public static final int spherical_gl_surface_view =
            R.id.gcssdk_spherical_gl_surface_view;
    public static final int status_bar_latest_event_content =
            R.id.gcssdk_status_bar_latest_event_content;
    public static final int surface_view =
            R.id.gcssdk_surface_view;
    /**
     * Eight tag_ ids run from here to tag_unhandled_key_listeners.
     */
    public static final int tag_accessibility_actions =
            R.id.gcssdk_tag_accessibility_actions;
    public static final int tag_accessibility_clickable_spans =
            R.id.gcssdk_tag_accessibility_clickable_spans;
    public static final int tag_accessibility_heading =
            R.id.gcssdk_tag_accessibility_heading;
    public static final int tag_accessibility_pane_title =
            R.id.gcssdk_tag_accessibility_pane_title;
    public static final int tag_screen_reader_focusable =
            R.id.gcssdk_tag_screen_reader_focusable;
    public static final int tag_transition_group =
            R.id.gcssdk_tag_transition_group;
    public static final int tag_unhandled_key_event_manager =
            R.id.gcssdk_tag_unhandled_key_event_manager;
    public static final int tag_unhandled_key_listeners =
            R.id.gcssdk_tag_unhandled_key_listeners;
    public static final int text =
            R.id.gcssdk_text;
    public static final int text2 =
            R.id.gcssdk_text2;
    /**
     * Sorts after text2 because 'u' is above '2' in ASCII.
     */
    public static final int texture_view =
            R.id.gcssdk_texture_view;
    public static final int time =
            R.id.gcssdk_time;
    public static final int title =
            R.id.gcssdk_title;
    public static final int video_decoder_gl_surface_view =
            R.id.gcssdk_video_decoder_gl_surface_view;
    public static final int view_tree_lifecycle_owner =
            R.id.gcssdk_view_tree_lifecycle_owner;
    public static final int when_playing =
            R.id.gcssdk_when_playing;
    /**
     * Last field, since zoom sorts after every other name here.
     */
    public static final int zoom =
            R.id.gcssdk_zoom;
}
