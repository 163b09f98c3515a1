/*
 * Gives named strings int identifiers with upper half 0x7f0f, using inline compile-time constants
 * for some names and static-block blank finals for the rest. Values ascend with the names from
 * 0x7f0f0043 to 0x7f0f005d. search_menu_title and status_bar_notification_info_overflow sit well
 * above, at 0x7f0f014f and 0x7f0f0155.
 */
package ui.resources;

public final class StringIds{

public static final int abc_action_bar_home_description = 0x7f0f0043;
public static final int abc_action_bar_up_description;
public static final int abc_action_menu_overflow_description = 0x7f0f0045;
public static final int abc_action_mode_done = 0x7f0f0046;
public static final int abc_activity_chooser_view_see_all = 0x7f0f0047;
public static final int abc_activitychooserview_choose_application = 0x7f0f0048;
public static final int abc_capital_off = 0x7f0f0049;
public static final int abc_capital_on = 0x7f0f004a;
/**
 * The ten shortcut-label fields from here to abc_prepend_shortcut_label are all blank finals. The
 * static block sets them to the consecutive values 0x7f0f004b to 0x7f0f0054.
 */
public static final int abc_menu_alt_shortcut_label;
public static final int abc_menu_ctrl_shortcut_label;
public static final int abc_menu_delete_shortcut_label;
public static final int abc_menu_enter_shortcut_label;
public static final int abc_menu_function_shortcut_label;
public static final int abc_menu_meta_shortcut_label;
public static final int abc_menu_shift_shortcut_label;
public static final int abc_menu_space_shortcut_label;
public static final int abc_menu_sym_shortcut_label;
public static final int abc_prepend_shortcut_label;
public static final int abc_search_hint = 0x7f0f0055;
public static final int abc_searchview_description_clear = 0x7f0f0056;
public static final int abc_searchview_description_query = 0x7f0f0057;
public static final int abc_searchview_description_search;
public static final int abc_searchview_description_submit = 0x7f0f0059;
public static final int abc_searchview_description_voice = 0x7f0f005a;
public static final int abc_shareactionprovider_share_with = 0x7f0f005b;
public static final int abc_shareactionprovider_share_with_application = 0x7f0f005c;
public static final int abc_toolbar_collapse_description = 0x7f0f005d;
public static final int search_menu_title = 0x7f0f014f;
public static final int status_bar_notification_info_overflow = 0x7f0f0155;

static {
// This block runs once at class initialization. 0x7f0f0044 lands between the inline 0x7f0f0043 and
// 0x7f0f0045, and 0x7f0f0058 fills the single gap between 0x7f0f0057 and 0x7f0f0059.
abc_action_bar_up_description = 0x7f0f0044;
abc_menu_alt_shortcut_label = 0x7f0f004b;
abc_menu_ctrl_shortcut_label = 0x7f0f004c;
abc_menu_delete_shortcut_label = 0x7f0f004d;
abc_menu_enter_shortcut_label = 0x7f0f004e;
abc_menu_function_shortcut_label = 0x7f0f004f;
abc_menu_meta_shortcut_label = 0x7f0f0050;
abc_menu_shift_shortcut_label = 0x7f0f0051;
abc_menu_space_shortcut_label = 0x7f0f0052;
abc_menu_sym_shortcut_label = 0x7f0f0053;
abc_prepend_shortcut_label = 0x7f0f0054;
abc_searchview_description_search = 0x7f0f0058;
}
};
