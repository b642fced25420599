/*
 * Holds a fixed table of named int identifiers for drawables: one public static final field per
 * name, no methods, and no state that ever changes. The values start at 0x7f080007 and rise by
 * exactly one per field up to 0x7f0800bc, in the same order as the names sort as text, which gives
 * 182 distinct constants. Each field is a compile-time constant, so any class that reads one has
 * that number copied into it when it is built. The class can be neither instantiated nor
 * subclassed, so its only use is to be read through its static fields.
 */
package xyz.vellevia.wechatvideomanager;

/**
 * Being final, with the private constructor at the end, leaves the type as a pure namespace for
 * its constants.
 */
public final class R$drawable {
  /**
   * This is the lowest value in the table. Any field's value equals this value plus its zero-based
   * position in name order: ic_choose is the 109th name, so it holds 0x7f080007 + 108 =
   * 0x7f080073.
   */
  public static final int abc_ab_share_pack_mtrl_alpha = 0x7f080007;

  /**
   * Values must stay unique across the table. Callers may use these constants as case labels in
   * one switch, and two fields holding the same number would stop such a switch from compiling.
   */
  public static final int abc_action_bar_item_background_material = 0x7f080008;

  public static final int abc_btn_borderless_material = 0x7f080009;

  public static final int abc_btn_check_material = 0x7f08000a;

  public static final int abc_btn_check_material_anim = 0x7f08000b;

  /**
   * The zero-padded numeric suffixes keep the text order the same as the numeric order, so _000
   * comes before _015 and gets the value one lower, 0x7f08000c against 0x7f08000d.
   */
  public static final int abc_btn_check_to_on_mtrl_000 = 0x7f08000c;

  public static final int abc_btn_check_to_on_mtrl_015 = 0x7f08000d;

  public static final int abc_btn_colored_material = 0x7f08000e;

  public static final int abc_btn_default_mtrl_shape = 0x7f08000f;

  public static final int abc_btn_radio_material = 0x7f080010;

  public static final int abc_btn_radio_material_anim = 0x7f080011;

  public static final int abc_btn_radio_to_on_mtrl_000 = 0x7f080012;

  public static final int abc_btn_radio_to_on_mtrl_015 = 0x7f080013;

  public static final int abc_btn_switch_to_on_mtrl_00001 = 0x7f080014;

  public static final int abc_btn_switch_to_on_mtrl_00012 = 0x7f080015;

  public static final int abc_cab_background_internal_bg = 0x7f080016;

  public static final int abc_cab_background_top_material = 0x7f080017;

  public static final int abc_cab_background_top_mtrl_alpha = 0x7f080018;

  public static final int abc_control_background_material = 0x7f080019;

  public static final int abc_dialog_material_background = 0x7f08001a;

  public static final int abc_edit_text_material = 0x7f08001b;

  public static final int abc_ic_ab_back_material = 0x7f08001c;

  public static final int abc_ic_arrow_drop_right_black_24dp = 0x7f08001d;

  public static final int abc_ic_clear_material = 0x7f08001e;

  public static final int abc_ic_commit_search_api_mtrl_alpha = 0x7f08001f;

  public static final int abc_ic_go_search_api_material = 0x7f080020;

  public static final int abc_ic_menu_copy_mtrl_am_alpha = 0x7f080021;

  public static final int abc_ic_menu_cut_mtrl_alpha = 0x7f080022;

  public static final int abc_ic_menu_overflow_material = 0x7f080023;

  public static final int abc_ic_menu_paste_mtrl_am_alpha = 0x7f080024;

  public static final int abc_ic_menu_selectall_mtrl_alpha = 0x7f080025;

  public static final int abc_ic_menu_share_mtrl_alpha = 0x7f080026;

  public static final int abc_ic_search_api_material = 0x7f080027;

  public static final int abc_ic_star_black_16dp = 0x7f080028;

  public static final int abc_ic_star_black_36dp = 0x7f080029;

  public static final int abc_ic_star_black_48dp = 0x7f08002a;

  public static final int abc_ic_star_half_black_16dp = 0x7f08002b;

  public static final int abc_ic_star_half_black_36dp = 0x7f08002c;

  public static final int abc_ic_star_half_black_48dp = 0x7f08002d;

  public static final int abc_ic_voice_search_api_material = 0x7f08002e;

  /**
   * The dark and light variants sort next to each other, so they always differ by exactly one;
   * that nearness comes only from name order, not from any link between the pictures.
   */
  public static final int abc_item_background_holo_dark = 0x7f08002f;

  public static final int abc_item_background_holo_light = 0x7f080030;

  public static final int abc_list_divider_material = 0x7f080031;

  public static final int abc_list_divider_mtrl_alpha = 0x7f080032;

  public static final int abc_list_focused_holo = 0x7f080033;

  public static final int abc_list_longpressed_holo = 0x7f080034;

  public static final int abc_list_pressed_holo_dark = 0x7f080035;

  public static final int abc_list_pressed_holo_light = 0x7f080036;

  /**
   * Long names follow the same rule as short ones: only their text order decides the value, here
   * 0x7f080037 for the dark variant and 0x7f080038 for the light one.
   */
  public static final int abc_list_selector_background_transition_holo_dark = 0x7f080037;

  public static final int abc_list_selector_background_transition_holo_light = 0x7f080038;

  public static final int abc_list_selector_disabled_holo_dark = 0x7f080039;

  public static final int abc_list_selector_disabled_holo_light = 0x7f08003a;

  public static final int abc_list_selector_holo_dark = 0x7f08003b;

  public static final int abc_list_selector_holo_light = 0x7f08003c;

  public static final int abc_menu_hardkey_panel_mtrl_mult = 0x7f08003d;

  public static final int abc_popup_background_mtrl_mult = 0x7f08003e;

  public static final int abc_ratingbar_indicator_material = 0x7f08003f;

  public static final int abc_ratingbar_material = 0x7f080040;

  public static final int abc_ratingbar_small_material = 0x7f080041;

  public static final int abc_scrubber_control_off_mtrl_alpha = 0x7f080042;

  public static final int abc_scrubber_control_to_pressed_mtrl_000 = 0x7f080043;

  public static final int abc_scrubber_control_to_pressed_mtrl_005 = 0x7f080044;

  public static final int abc_scrubber_primary_mtrl_alpha = 0x7f080045;

  public static final int abc_scrubber_track_mtrl_alpha = 0x7f080046;

  public static final int abc_seekbar_thumb_material = 0x7f080047;

  public static final int abc_seekbar_tick_mark_material = 0x7f080048;

  public static final int abc_seekbar_track_material = 0x7f080049;

  public static final int abc_spinner_mtrl_am_alpha = 0x7f08004a;

  public static final int abc_spinner_textfield_background_material = 0x7f08004b;

  public static final int abc_switch_thumb_material = 0x7f08004c;

  public static final int abc_switch_track_mtrl_alpha = 0x7f08004d;

  public static final int abc_tab_indicator_material = 0x7f08004e;

  public static final int abc_tab_indicator_mtrl_alpha = 0x7f08004f;

  public static final int abc_text_cursor_material = 0x7f080050;

  public static final int abc_text_select_handle_left_mtrl_dark = 0x7f080051;

  public static final int abc_text_select_handle_left_mtrl_light = 0x7f080052;

  public static final int abc_text_select_handle_middle_mtrl_dark = 0x7f080053;

  public static final int abc_text_select_handle_middle_mtrl_light = 0x7f080054;

  public static final int abc_text_select_handle_right_mtrl_dark = 0x7f080055;

  public static final int abc_text_select_handle_right_mtrl_light = 0x7f080056;

  public static final int abc_textfield_activated_mtrl_alpha = 0x7f080057;

  public static final int abc_textfield_default_mtrl_alpha = 0x7f080058;

  public static final int abc_textfield_search_activated_mtrl_alpha = 0x7f080059;

  public static final int abc_textfield_search_default_mtrl_alpha = 0x7f08005a;

  public static final int abc_textfield_search_material = 0x7f08005b;

  /**
   * Nothing in this class sets this entry apart from the rest; it takes its place and value purely
   * from where its name sorts.
   */
  public static final int abc_vector_test = 0x7f08005c;

  public static final int avd_hide_password = 0x7f08005d;

  public static final int avd_show_password = 0x7f08005e;

  public static final int btn_checkbox_checked_mtrl = 0x7f08005f;

  public static final int btn_checkbox_checked_to_unchecked_mtrl_animation = 0x7f080060;

  public static final int btn_checkbox_unchecked_mtrl = 0x7f080061;

  public static final int btn_checkbox_unchecked_to_checked_mtrl_animation = 0x7f080062;

  public static final int btn_radio_off_mtrl = 0x7f080063;

  public static final int btn_radio_off_to_on_mtrl_animation = 0x7f080064;

  public static final int btn_radio_on_mtrl = 0x7f080065;

  public static final int btn_radio_on_to_off_mtrl_animation = 0x7f080066;

  /**
   * The _normal and _pressed pair lands on neighbouring values, 0x7f080067 and 0x7f080068, only
   * because "normal" sorts just before "pressed".
   */
  public static final int delete_normal = 0x7f080067;

  public static final int delete_pressed = 0x7f080068;

  public static final int design_bottom_navigation_item_background = 0x7f080069;

  public static final int design_fab_background = 0x7f08006a;

  public static final int design_ic_visibility = 0x7f08006b;

  public static final int design_ic_visibility_off = 0x7f08006c;

  public static final int design_password_eye = 0x7f08006d;

  public static final int design_snackbar_background = 0x7f08006e;

  /**
   * This group of four shares a prefix and fills the consecutive values 0x7f08006f through
   * 0x7f080072, ordered by the text after the prefix.
   */
  public static final int ic_cb_listitem_checked = 0x7f08006f;

  public static final int ic_cb_listitem_normal = 0x7f080070;

  public static final int ic_cb_toolbar_checked = 0x7f080071;

  public static final int ic_cb_toolbar_normal = 0x7f080072;

  public static final int ic_choose = 0x7f080073;

  public static final int ic_delete = 0x7f080074;

  public static final int ic_download = 0x7f080075;

  public static final int ic_download_pressed = 0x7f080076;

  public static final int ic_edit = 0x7f080077;

  public static final int ic_grid = 0x7f080078;

  public static final int ic_info = 0x7f080079;

  /**
   * The background entry sorts before the foreground one, so it gets 0x7f08007a and the foreground
   * gets 0x7f08007b.
   */
  public static final int ic_launcher_background = 0x7f08007a;

  public static final int ic_launcher_foreground = 0x7f08007b;

  public static final int ic_list = 0x7f08007c;

  public static final int ic_menu_delete = 0x7f08007d;

  public static final int ic_menu_details = 0x7f08007e;

  public static final int ic_menu_edit = 0x7f08007f;

  public static final int ic_menu_info_normal = 0x7f080080;

  public static final int ic_menu_info_pressed = 0x7f080081;

  public static final int ic_menu_sort = 0x7f080082;

  public static final int ic_mtrl_chip_checked_black = 0x7f080083;

  public static final int ic_mtrl_chip_checked_circle = 0x7f080084;

  public static final int ic_mtrl_chip_close_circle = 0x7f080085;

  /**
   * Names that look related are not always neighbours: ic_mute holds 0x7f080086, while ic_unmute
   * further down holds 0x7f080093, because thirteen names sort between them.
   */
  public static final int ic_mute = 0x7f080086;

  public static final int ic_mute_pressed = 0x7f080087;

  public static final int ic_pip = 0x7f080088;

  public static final int ic_pip_pressed = 0x7f080089;

  public static final int ic_place_holder = 0x7f08008a;

  public static final int ic_rotate_left = 0x7f08008b;

  public static final int ic_rotate_left_pressed = 0x7f08008c;

  public static final int ic_rotate_right = 0x7f08008d;

  public static final int ic_rotate_right_pressed = 0x7f08008e;

  public static final int ic_search = 0x7f08008f;

  public static final int ic_share = 0x7f080090;

  public static final int ic_share_pressed = 0x7f080091;

  public static final int ic_sort = 0x7f080092;

  public static final int ic_unmute = 0x7f080093;

  public static final int info_normal = 0x7f080094;

  public static final int info_pressed = 0x7f080095;

  public static final int item_del_bg_normal = 0x7f080096;

  public static final int item_del_bg_pressed = 0x7f080097;

  public static final int item_info_bg_normal = 0x7f080098;

  public static final int item_info_bg_pressed = 0x7f080099;

  /**
   * This entry shares its mtrl_ prefix with the tab indicator just below, not with the abc_
   * entries at the top, because sorting looks at the full name text.
   */
  public static final int mtrl_snackbar_background = 0x7f08009a;

  public static final int mtrl_tabs_default_indicator = 0x7f08009b;

  public static final int navigation_empty_icon = 0x7f08009c;

  public static final int notification_action_background = 0x7f08009d;

  public static final int notification_bg = 0x7f08009e;

  public static final int notification_bg_low = 0x7f08009f;

  public static final int notification_bg_low_normal = 0x7f0800a0;

  public static final int notification_bg_low_pressed = 0x7f0800a1;

  public static final int notification_bg_normal = 0x7f0800a2;

  public static final int notification_bg_normal_pressed = 0x7f0800a3;

  public static final int notification_icon_background = 0x7f0800a4;

  public static final int notification_template_icon_bg = 0x7f0800a5;

  public static final int notification_template_icon_low_bg = 0x7f0800a6;

  public static final int notification_tile_bg = 0x7f0800a7;

  public static final int notify_panel_notification_icon_bg = 0x7f0800a8;

  /**
   * The fourteen selector_ names form one consecutive block, from 0x7f0800a9 to 0x7f0800b6, so
   * their values can be checked by counting from this first one.
   */
  public static final int selector_ic_mute = 0x7f0800a9;

  public static final int selector_ic_pip = 0x7f0800aa;

  public static final int selector_ic_rotate_left = 0x7f0800ab;

  public static final int selector_ic_rotate_right = 0x7f0800ac;

  public static final int selector_ic_save = 0x7f0800ad;

  public static final int selector_ic_share = 0x7f0800ae;

  /**
   * This holds 0x7f0800af, while the similarly named item_del_bg_normal and item_del_bg_pressed
   * hold 0x7f080096 and 0x7f080097. Nothing in this class ties these values together beyond their
   * names.
   */
  public static final int selector_item_del_bg = 0x7f0800af;

  public static final int selector_item_info_bg = 0x7f0800b0;

  public static final int selector_item_tv_operation = 0x7f0800b1;

  public static final int selector_listitem_cb_bg = 0x7f0800b2;

  public static final int selector_menu_delete = 0x7f0800b3;

  public static final int selector_menu_details = 0x7f0800b4;

  public static final int selector_menu_sort = 0x7f0800b5;

  public static final int selector_toolbar_cb_bg = 0x7f0800b6;

  /**
   * Follows the same one-step rule: the previous entry is 0x7f0800b6 and this one is 0x7f0800b7.
   */
  public static final int shape_white_cursor = 0x7f0800b7;

  public static final int sort_normal = 0x7f0800b8;

  public static final int sort_pressed = 0x7f0800b9;

  /**
   * Its value, 0x7f0800ba, is 0x7f080007 + 179, which places it as the 180th name and third from
   * the end.
   */
  public static final int thumb_empty = 0x7f0800ba;

  public static final int tooltip_frame_dark = 0x7f0800bb;

  /**
   * This is the highest value in the table. Under the one-step rule, a new name that sorts after
   * this one would take 0x7f0800bd, while a name inserted earlier would shift every later value up
   * by one. Because of the inlining noted above, classes built against the old numbers keep them
   * until they are rebuilt.
   */
  public static final int tooltip_frame_light = 0x7f0800bc;

  /**
   * The constructor is private and empty, so no instance can be created outside this class, and
   * none is created inside it.
   */
  private R$drawable() {
  }
}
