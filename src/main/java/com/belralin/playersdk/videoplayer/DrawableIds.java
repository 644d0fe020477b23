/*
 * Holds the video player's drawable resource ids as plain int literals in one final class, so
 * callers can read them as DrawableIds.name. Every field is a static final int set to a literal,
 * which makes it a compile-time constant. javac copies the value into each class that reads it, so
 * a changed value here reaches a caller only once that caller is recompiled too. The first six
 * fields form a hand-picked block with their own comments. From exo_controls_fastforward onward,
 * the names are in ASCII order and the values rise in the same order. No two fields share a value.
 */
package com.belralin.playersdk.videoplayer;

/**
 * Video播放器中所有的图片资源索引
 */

public final class DrawableIds {
    //小屏播放切换到全屏ICON
    public static final int inline_to_full_screen =
            2131231662;
    //全屏播放切换到小屏ICON
    public static final int inline_to_small_screen =
            2131231663;
    /**
     * Part of the leading hand-picked block, which keeps no alphabetical order.
     * inline_progress_thumb_selector, the other inline_ drawable, sits further down in the sorted
     * part, so search the whole class before adding another inline_ id.
     */
    public static final int inline_player_progress_seekbar_bg =
            2131231660;
    //播放暂停图标
    public static final int player_pause =
            2131232856;
    //播放ICon
    public static final int player_play =
            2131232857;
    /**
     * Last of the leading block. That block follows neither names nor values: player_play is
     * listed before item_alpha_in although its value is larger.
     */
    public static final int item_alpha_in =
            2131231665;

    /**
     * First of fourteen exo_controls_ ids, ending at exo_controls_vr. The same action names recur
     * in the exo_ic_, exo_icon_, exo_notification_ and exo_styled_controls_ families with
     * different values, so exo_controls_play and exo_icon_play, for example, are not
     * interchangeable.
     */
    public static final int exo_controls_fastforward =
            2131231354;
    public static final int exo_controls_fullscreen_enter =
            2131231355;
    public static final int exo_controls_fullscreen_exit =
            2131231356;
    public static final int exo_controls_next =
            2131231357;
    public static final int exo_controls_pause =
            2131231358;
    public static final int exo_controls_play =
            2131231359;
    public static final int exo_controls_previous =
            2131231360;
    public static final int exo_controls_repeat_all =
            2131231361;
    public static final int exo_controls_repeat_off =
            2131231362;
    public static final int exo_controls_repeat_one =
            2131231363;
    public static final int exo_controls_rewind =
            2131231364;
    public static final int exo_controls_shuffle_off =
            2131231365;
    public static final int exo_controls_shuffle_on =
            2131231366;
    public static final int exo_controls_vr =
            2131231367;
    /**
     * Sits between the exo_controls_ and exo_ic_ families only because of ASCII order; it belongs
     * to neither family.
     */
    public static final int exo_edit_mode_logo =
            2131231368;
    /**
     * Begins the seventeen exo_ic_ ids. The prefix exo_ic_ sorts before exo_icon_ because '_' is
     * below 'o' in ASCII, which is why this family comes first.
     */
    public static final int exo_ic_audiotrack =
            2131231371;
    public static final int exo_ic_check =
            2131231372;
    public static final int exo_ic_chevron_left =
            2131231373;
    public static final int exo_ic_chevron_right =
            2131231374;
    public static final int exo_ic_default_album_image =
            2131231375;
    public static final int exo_ic_forward =
            2131231376;
    public static final int exo_ic_fullscreen_enter =
            2131231377;
    public static final int exo_ic_fullscreen_exit =
            2131231378;
    public static final int exo_ic_pause_circle_filled =
            2131231379;
    public static final int exo_ic_play_circle_filled =
            2131231380;
    public static final int exo_ic_rewind =
            2131231381;
    public static final int exo_ic_settings =
            2131231382;
    public static final int exo_ic_skip_next =
            2131231383;
    public static final int exo_ic_skip_previous =
            2131231384;
    public static final int exo_ic_speed =
            2131231385;
    public static final int exo_ic_subtitle_off =
            2131231386;
    public static final int exo_ic_subtitle_on =
            2131231387;
    /**
     * Begins the sixteen exo_icon_ ids. The two families do not map one to one: only this one has
     * a stop entry, and exo_ic_ has entries such as exo_ic_settings and exo_ic_speed with no
     * exo_icon_ twin.
     */
    public static final int exo_icon_circular_play =
            2131231388;
    public static final int exo_icon_fastforward =
            2131231389;
    public static final int exo_icon_fullscreen_enter =
            2131231390;
    public static final int exo_icon_fullscreen_exit =
            2131231391;
    public static final int exo_icon_next =
            2131231392;
    public static final int exo_icon_pause =
            2131231393;
    public static final int exo_icon_play =
            2131231394;
    public static final int exo_icon_previous =
            2131231395;
    public static final int exo_icon_repeat_all =
            2131231396;
    public static final int exo_icon_repeat_off =
            2131231397;
    public static final int exo_icon_repeat_one =
            2131231398;
    public static final int exo_icon_rewind =
            2131231399;
    public static final int exo_icon_shuffle_off =
            2131231400;
    public static final int exo_icon_shuffle_on =
            2131231401;
    public static final int exo_icon_stop =
            2131231402;
    public static final int exo_icon_vr =
            2131231403;
    /**
     * Eight exo_notification_ ids follow, ending with exo_notification_small_icon and
     * exo_notification_stop, each with its own value apart from the control families of the same
     * action names.
     */
    public static final int exo_notification_fastforward =
            2131231406;
    public static final int exo_notification_next =
            2131231407;
    public static final int exo_notification_pause =
            2131231408;
    public static final int exo_notification_play =
            2131231409;
    public static final int exo_notification_previous =
            2131231410;
    public static final int exo_notification_rewind =
            2131231411;
    public static final int exo_notification_small_icon =
            2131231412;
    public static final int exo_notification_stop =
            2131231413;
    public static final int exo_rounded_rectangle =
            2131231417;
    /**
     * Begins the twenty-two exo_styled_controls_ ids, the largest family here and the only one
     * with overflow_hide and overflow_show entries.
     */
    public static final int exo_styled_controls_audiotrack =
            2131231418;
    public static final int exo_styled_controls_check =
            2131231419;
    public static final int exo_styled_controls_fastforward =
            2131231420;
    public static final int exo_styled_controls_fullscreen_enter =
            2131231421;
    public static final int exo_styled_controls_fullscreen_exit =
            2131231422;
    public static final int exo_styled_controls_next =
            2131231423;
    public static final int exo_styled_controls_overflow_hide =
            2131231424;
    public static final int exo_styled_controls_overflow_show =
            2131231425;
    public static final int exo_styled_controls_pause =
            2131231426;
    public static final int exo_styled_controls_play =
            2131231427;
    public static final int exo_styled_controls_previous =
            2131231428;
    public static final int exo_styled_controls_repeat_all =
            2131231429;
    public static final int exo_styled_controls_repeat_off =
            2131231430;
    public static final int exo_styled_controls_repeat_one =
            2131231431;
    public static final int exo_styled_controls_rewind =
            2131231432;
    public static final int exo_styled_controls_settings =
            2131231433;
    public static final int exo_styled_controls_shuffle_off =
            2131231434;
    public static final int exo_styled_controls_shuffle_on =
            2131231435;
    public static final int exo_styled_controls_speed =
            2131231436;
    public static final int exo_styled_controls_subtitle_off =
            2131231437;
    public static final int exo_styled_controls_subtitle_on =
            2131231438;
    public static final int exo_styled_controls_vr =
            2131231439;
    /**
     * Sorted in with the rest, away from the inline_ fields of the leading block, although its
     * value directly follows that of inline_player_progress_seekbar_bg.
     */
    public static final int inline_progress_thumb_selector =
            2131231661;
    /**
     * Five movie_player_ ids. ViewIds also has a movie_player_back_icon, but that one holds a view
     * id taken from R.id, so the class name in front decides which kind of id is read.
     */
    public static final int movie_player_back_icon =
            2131232610;
    public static final int movie_player_postion_icon =
            2131232611;
    public static final int movie_player_progress_seekbar_bg =
            2131232612;
    public static final int movie_player_to_full_icon =
            2131232613;
    public static final int movie_player_to_small_icon =
            2131232614;
    /**
     * Twelve notification ids run through notify_panel_notification_icon_bg. The notification_bg_
     * entries come in low, normal and pressed variants, each with its own value.
     */
    public static final int notification_action_background =
            2131232791;
    public static final int notification_bg =
            2131232795;
    public static final int notification_bg_low =
            2131232796;
    public static final int notification_bg_low_normal =
            2131232797;
    public static final int notification_bg_low_pressed =
            2131232798;
    public static final int notification_bg_normal =
            2131232799;
    public static final int notification_bg_normal_pressed =
            2131232800;
    public static final int notification_icon_background =
            2131232802;
    public static final int notification_template_icon_bg =
            2131232804;
    public static final int notification_template_icon_low_bg =
            2131232805;
    public static final int notification_tile_bg =
            2131232806;
    public static final int notify_panel_notification_icon_bg =
            2131232807;
    /**
     * Eleven player_ ids follow. player_pause and player_play would sort between player_net_retry
     * and player_progress_thumb, and their values also fall between those two, but they are kept
     * in the leading block instead.
     */
    public static final int player_back =
            2131232848;
    public static final int player_bottom_view_bg =
            2131232849;
    public static final int player_error_continue =
            2131232850;
    public static final int player_gesture_progress_seekbar_bg =
            2131232851;
    public static final int player_gesture_shape =
            2131232852;
    public static final int player_guide_shape =
            2131232853;
    public static final int player_loading_img =
            2131232854;
    public static final int player_net_retry =
            2131232855;
    public static final int player_progress_thumb =
            2131232858;
    public static final int player_retry =
            2131232859;
    public static final int player_top_view_bg =
            2131232860;
    /**
     * progress_thumb and progress_thumb_checed are two separate ids, and player_progress_thumb
     * above is a third.
     */
    public static final int progress_thumb =
            2131232884;
    public static final int progress_thumb_checed =
            2131232885;
    /**
     * Last field, holding the largest value, in keeping with the rising order of the sorted part.
     */
    public static final int style_custom_progress_large =
            2131233094;
}
