/*
 * Holds layout resource ids as int literals in one final class, one field per layout, for callers
 * that need a layout id. The fields are compile-time constants, so javac inlines them into
 * callers, and a changed value needs those callers recompiled. Names are in ASCII order and the
 * values rise with them.
 */
package com.belralin.playersdk.videoplayer;

/**
 * 所有的布局文件资源索引
 */
public final class LayoutIds {
  public static final int custom_dialog = 2131624106;
  /**
   * Eleven exo_ layout ids run through exo_track_selection_dialog. The exo_styled_ ones are
   * layouts separate from exo_player_control_view and exo_player_view.
   */
  public static final int exo_list_divider = 2131624195;
  public static final int exo_player_control_view = 2131624196;
  public static final int exo_player_view = 2131624197;
  public static final int exo_styled_player_control_ffwd_button = 2131624198;
  public static final int exo_styled_player_control_rewind_button = 2131624199;
  public static final int exo_styled_player_control_view = 2131624200;
  public static final int exo_styled_player_view = 2131624201;
  public static final int exo_styled_settings_list = 2131624202;
  public static final int exo_styled_settings_list_item = 2131624203;
  public static final int exo_styled_sub_settings_list_item = 2131624204;
  public static final int exo_track_selection_dialog = 2131624205;
  /**
   * Fifteen notification_ layout ids run from here to notification_template_part_time.
   */
  public static final int notification_action = 2131624644;
  public static final int notification_action_tombstone = 2131624645;
  public static final int notification_media_action = 2131624646;
  public static final int notification_media_cancel_action = 2131624647;
  public static final int notification_template_big_media = 2131624648;
  public static final int notification_template_big_media_custom = 2131624649;
  public static final int notification_template_big_media_narrow = 2131624650;
  public static final int notification_template_big_media_narrow_custom = 2131624651;
  public static final int notification_template_custom_big = 2131624652;
  public static final int notification_template_icon_group = 2131624653;
  public static final int notification_template_lines_media = 2131624654;
  public static final int notification_template_media = 2131624655;
  public static final int notification_template_media_custom = 2131624656;
  public static final int notification_template_part_chronometer = 2131624657;
  public static final int notification_template_part_time = 2131624658;
  /**
   * Eight player_ layout ids end the class.
   */
  public static final int player_compelete = 2131624683;
  public static final int player_cover_bottom = 2131624684;
  public static final int player_cover_top = 2131624685;
  public static final int player_error_tip = 2131624686;
  public static final int player_loading = 2131624687;
  public static final int player_mobile_net_tip = 2131624688;
  public static final int player_small_screen = 2131624689;
  /**
   * This is a layout id; ViewIds.player_video_view_root is a view id, so neither can stand in for
   * the other.
   */
  public static final int player_video_view = 2131624690;
}
