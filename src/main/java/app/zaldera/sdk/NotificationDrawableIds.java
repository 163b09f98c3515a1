/*
 * Holds drawable resource ids as fixed integer constants. NotificationHelper takes its default
 * small icon from zaldera_notification_icon.
 */
package app.zaldera.sdk;

public final class NotificationDrawableIds
{
    final public static int zaldera_notification_exit;
    final public static int zaldera_notification_icon;
    final public static int zaldera_notification_power;

    final public static int notification_action_background = 2131165320;
    final public static int notification_bg = 2131165321;
    final public static int notification_bg_low = 2131165322;
    final public static int notification_bg_low_normal = 2131165323;
    final public static int notification_bg_low_pressed = 2131165324;
    final public static int notification_bg_normal = 2131165325;
    final public static int notification_bg_normal_pressed = 2131165326;
    final public static int notification_icon_background = 2131165327;
    final public static int notification_template_icon_bg = 2131165328;
    final public static int notification_template_icon_low_bg = 2131165329;
    final public static int notification_tile_bg = 2131165330;
    final public static int notify_panel_notification_icon_bg = 2131165331;

    /**
     * The three zaldera_ ids are blank finals assigned once here, when the class initializes; the
     * others are set at their declarations.
     */
    static
    {
        zaldera_notification_exit = 2131165334;
        zaldera_notification_icon = 2131165335;
        zaldera_notification_power = 2131165336;
    }
}
