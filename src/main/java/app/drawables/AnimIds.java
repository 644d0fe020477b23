/*
 * Gives each animation or interpolator entry a named int identifier, so other code can refer to
 * the entry by name instead of by number. Most fields have a literal initializer, which makes them
 * compile-time constants that javac copies into every class that reads them. The fourteen fields
 * declared without an initializer are blank finals, and the static block at the end of the class
 * assigns them. Those fourteen are read at run time, so they cannot be used as switch case labels
 * or annotation values. Values increase down the list, but numbers are skipped between groups.
 */
package app.drawables;

public final class AnimIds
{
    /**
     * The abc_ through action_menu_item_in fields take consecutive values from 2130771968 to
     * 2130771985. The next field jumps to 2130771996, so the numbers in between belong to no field
     * in this class.
     */
    public final static int abc_fade_in = 2130771968;
    public final static int abc_fade_out = 2130771969;
    public final static int abc_grow_fade_in_from_bottom = 2130771970;
    public final static int abc_popup_enter = 2130771971;
    public final static int abc_popup_exit = 2130771972;
    public final static int abc_shrink_fade_out_from_bottom = 2130771973;
    public final static int abc_slide_in_bottom = 2130771974;
    public final static int abc_slide_in_top = 2130771975;
    public final static int abc_slide_out_bottom = 2130771976;
    public final static int abc_slide_out_top = 2130771977;
    public final static int abc_tooltip_enter = 2130771978;
    public final static int abc_tooltip_exit = 2130771979;
    public final static int accelerate_quart = 2130771980;
    public final static int accelerate_sextic = 2130771981;
    public final static int action_bar_fade_in = 2130771982;
    public final static int action_bar_fade_out = 2130771983;
    public final static int action_menu_in = 2130771984;
    public final static int action_menu_item_in = 2130771985;
    /**
     * The btn_checkbox and btn_radio fields run without a gap from 2130771996 to 2130772007. A new
     * field that reused one of these numbers would still compile, but two names would then refer
     * to the same entry.
     */
    public final static int btn_checkbox_to_checked_box_inner_merged_animation = 2130771996;
    public final static int btn_checkbox_to_checked_box_outer_merged_animation = 2130771997;
    public final static int btn_checkbox_to_checked_icon_null_animation = 2130771998;
    public final static int btn_checkbox_to_unchecked_box_inner_merged_animation = 2130771999;
    public final static int btn_checkbox_to_unchecked_check_path_merged_animation = 2130772000;
    public final static int btn_checkbox_to_unchecked_icon_null_animation = 2130772001;
    public final static int btn_radio_to_off_mtrl_dot_group_animation = 2130772002;
    public final static int btn_radio_to_off_mtrl_ring_outer_animation = 2130772003;
    public final static int btn_radio_to_off_mtrl_ring_outer_path_animation = 2130772004;
    public final static int btn_radio_to_on_mtrl_dot_group_animation = 2130772005;
    public final static int btn_radio_to_on_mtrl_ring_outer_animation = 2130772006;
    public final static int btn_radio_to_on_mtrl_ring_outer_path_animation = 2130772007;
    /**
     * The decelerate fields are consecutive from 2130772008 to 2130772012, and dialog_anim below
     * restarts at 2130772018.
     */
    public final static int decelerate_12_degree = 2130772008;
    public final static int decelerate_cubic = 2130772009;
    public final static int decelerate_quart = 2130772010;
    public final static int decelerate_sextic = 2130772011;
    public final static int decelerate_square = 2130772012;
    public final static int dialog_anim_noanim = 2130772018;
    public final static int dialog_anim_pop_in_center = 2130772019;
    public final static int dialog_anim_pop_out_center = 2130772020;
    public final static int dialog_anim_slide_in_bottom = 2130772021;
    public final static int dialog_anim_slide_out_bottom = 2130772022;
    public final static int drop_down_popup_enter = 2130772026;
    public final static int drop_down_popup_exit = 2130772027;
    public final static int fragment_fast_out_extra_slow_in = 2130772031;
    public final static int immersion_menu_enter = 2130772033;
    public final static int immersion_menu_exit = 2130772034;
    /**
     * This blank final and the others declared without a value have no value until the static
     * block runs. Java requires that block to assign each of them exactly once, so adding a field
     * here without an assignment there, or assigning one twice, fails compilation.
     */
    public final static int miuix_appcompat_floating_window_anim_in_full_screen;
    public final static int miuix_appcompat_floating_window_anim_out_full_screen;
    public final static int miuix_appcompat_floating_window_enter_anim;
    public final static int miuix_appcompat_floating_window_enter_anim_auto_dpi;
    public final static int miuix_appcompat_floating_window_enter_anim_auto_dpi_land;
    public final static int miuix_appcompat_floating_window_enter_anim_land;
    public final static int miuix_appcompat_floating_window_enter_anim_normal_rom_enter;
    /**
     * The two _alpha fields keep literal values (2130772045 and 2130772047), while the fields
     * around them get their values from the static block. The run from 2130772038 to 2130772053 is
     * therefore split between two places, and a new entry needs checking against both.
     */
    public final static int miuix_appcompat_floating_window_enter_anim_normal_rom_enter_alpha = 2130772045;
    public final static int miuix_appcompat_floating_window_enter_anim_normal_rom_exit;
    public final static int miuix_appcompat_floating_window_enter_anim_normal_rom_exit_alpha = 2130772047;
    public final static int miuix_appcompat_floating_window_exit_anim;
    public final static int miuix_appcompat_floating_window_exit_anim_auto_dpi;
    public final static int miuix_appcompat_floating_window_exit_anim_auto_dpi_land;
    public final static int miuix_appcompat_floating_window_exit_anim_land;
    public final static int miuix_appcompat_floating_window_exit_anim_normal_rom_enter;
    /**
     * The static block after this last field assigns all fourteen blank finals in reverse
     * declaration order. The order is harmless because no assignment reads another field. Together
     * with the two _alpha literals, those assignments fill 2130772038 through 2130772053 with no
     * gaps.
     */
    public final static int miuix_appcompat_floating_window_exit_anim_normal_rom_exit;
    static {miuix_appcompat_floating_window_exit_anim_normal_rom_exit=2130772053;miuix_appcompat_floating_window_exit_anim_normal_rom_enter=2130772052;miuix_appcompat_floating_window_exit_anim_land=2130772051;miuix_appcompat_floating_window_exit_anim_auto_dpi_land=2130772050;miuix_appcompat_floating_window_exit_anim_auto_dpi=2130772049;miuix_appcompat_floating_window_exit_anim=2130772048;miuix_appcompat_floating_window_enter_anim_normal_rom_exit=2130772046;miuix_appcompat_floating_window_enter_anim_normal_rom_enter=2130772044;miuix_appcompat_floating_window_enter_anim_land=2130772043;miuix_appcompat_floating_window_enter_anim_auto_dpi_land=2130772042;miuix_appcompat_floating_window_enter_anim_auto_dpi=2130772041;miuix_appcompat_floating_window_enter_anim=2130772040;miuix_appcompat_floating_window_anim_out_full_screen=2130772039;miuix_appcompat_floating_window_anim_in_full_screen=2130772038;}
}
