/*
 * Holds int constants used as tag keys. Ten are assigned in the static initializer and two are
 * initialized inline. Each name is bound to its own value.
 */
package miuix.animation;

public final class AnimationTags {
    /**
     * These fields are blank finals set in the static block, so they are not compile-time
     * constants. Other classes read them at run time once the class initializes.
     */
    public static final int miuix_animation_tag_foreground_color;
    public static final int miuix_animation_tag_init_layout;
    public static final int miuix_animation_tag_set_height;
    public static final int miuix_animation_tag_set_width;
    public static final int miuix_animation_tag_view_hover_corners;
    public static final int miuix_animation_tag_view_touch_corners;
    public static final int miuix_animation_tag_view_touch_padding_rect;
    public static final int miuix_animation_tag_view_touch_rect;
    public static final int miuix_animation_tag_view_touch_rect_gravity;
    public static final int miuix_animation_tag_view_touch_rect_location_mode;
    /**
     * The inline initializers make these two compile-time constants, so javac copies their values
     * into the classes that use them.
     */
    public static final int miuix_animation_tag_view_touch_rect_offset_x = 2131428601;
    public static final int miuix_animation_tag_view_touch_rect_offset_y = 2131428602;

    static {
        miuix_animation_tag_foreground_color = 2131428588;
        miuix_animation_tag_init_layout = 2131428589;
        miuix_animation_tag_set_height = 2131428592;
        miuix_animation_tag_set_width = 2131428593;
        miuix_animation_tag_view_hover_corners = 2131428595;
        miuix_animation_tag_view_touch_corners = 2131428596;
        miuix_animation_tag_view_touch_padding_rect = 2131428597;
        miuix_animation_tag_view_touch_rect = 2131428598;
        miuix_animation_tag_view_touch_rect_gravity = 2131428599;
        miuix_animation_tag_view_touch_rect_location_mode = 2131428600;
    }
}
