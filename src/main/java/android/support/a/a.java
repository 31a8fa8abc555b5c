/*
 * Groups fixed int identifiers into nested holder classes so other code can name them; nothing
 * here runs or keeps state. Within each nested class every value shares the same upper 16 bits,
 * for example all of f starts 0x7f03 and all of d starts 0x7f0f. Class h is the exception: it
 * pairs two int arrays with constants that index into them. Every int field is a compile-time
 * constant that javac copies into callers, so a changed value takes effect only after those
 * callers are recompiled.
 */
package android.support.a;

public final class a {
  /**
   * Six constants in the 0x7f03 range; declaration order does not follow value order, e.g.
   * notification_action (0x7f03003e) comes after 0x7f03004c.
   */
  public static final class f {
    public static final int notification_template_icon_group = 0x7f030047;

    public static final int notification_template_part_chronometer = 0x7f03004b;

    public static final int notification_template_part_time = 0x7f03004c;

    public static final int notification_action = 0x7f03003e;

    public static final int notification_action_tombstone = 0x7f03003f;

    public static final int notification_template_custom_big = 0x7f030046;
  }

  /**
   * Single constant in the 0x7f08 range.
   */
  public static final class g {
    public static final int status_bar_notification_info_overflow = 0x7f080022;
  }

  /**
   * Single constant in the 0x7f0d range.
   */
  public static final class e {
    public static final int status_bar_notification_info_maxnum = 0x7f0d000a;
  }

  /**
   * Largest group, all in the 0x7f0f range; the values are not contiguous, e.g. line1 is
   * 0x7f0f0021 while time is 0x7f0f0122.
   */
  public static final class d {
    public static final int time = 0x7f0f0122;

    public static final int forever = 0x7f0f0096;

    public static final int async = 0x7f0f0094;

    public static final int action_divider = 0x7f0f012f;

    public static final int right_icon = 0x7f0f0135;

    public static final int line3 = 0x7f0f0022;

    public static final int right_side = 0x7f0f0132;

    public static final int action_text = 0x7f0f012a;

    public static final int text = 0x7f0f0039;

    public static final int actions = 0x7f0f0137;

    public static final int blocking = 0x7f0f0095;

    public static final int notification_background = 0x7f0f0136;

    public static final int action_image = 0x7f0f0129;

    public static final int italic = 0x7f0f0097;

    public static final int icon_group = 0x7f0f0138;

    public static final int title = 0x7f0f0041;

    public static final int text2 = 0x7f0f003a;

    public static final int normal = 0x7f0f0072;

    public static final int notification_main_column_container = 0x7f0f0130;

    public static final int notification_main_column = 0x7f0f0131;

    public static final int icon = 0x7f0f00b6;

    public static final int chronometer = 0x7f0f0133;

    public static final int info = 0x7f0f0134;

    public static final int line1 = 0x7f0f0021;

    public static final int action_container = 0x7f0f0128;
  }

  /**
   * Twelve constants in the 0x7f02 range, declared out of value order.
   */
  public static final class c {
    public static final int notification_template_icon_bg = 0x7f0200be;

    public static final int notification_bg = 0x7f0200a5;

    public static final int notification_bg_normal_pressed = 0x7f0200aa;

    public static final int notify_panel_notification_icon_bg = 0x7f0200ad;

    public static final int notification_icon_background = 0x7f0200ab;

    public static final int notification_action_background = 0x7f0200a4;

    public static final int notification_bg_low = 0x7f0200a6;

    public static final int notification_bg_low_normal = 0x7f0200a7;

    public static final int notification_bg_low_pressed = 0x7f0200a8;

    public static final int notification_template_icon_low_bg = 0x7f0200bf;

    public static final int notification_bg_normal = 0x7f0200a9;

    public static final int notification_tile_bg = 0x7f0200ac;
  }

  /**
   * Four constants in the 0x7f0e range.
   */
  public static final class a_2 {
    public static final int notification_action_color_filter = 0x7f0e0000;

    public static final int notification_icon_bg_color = 0x7f0e00e4;

    public static final int ripple_material_light = 0x7f0e0129;

    public static final int secondary_text_default_material_light = 0x7f0e012b;
  }

  /**
   * Constants in the 0x7f0a range fall into three separate runs: 0x7f0a001a to 001e, 006b to 006f,
   * and 00b0 to 00ba.
   */
  public static final class b {
    public static final int notification_right_side_padding_top = 0x7f0a001a;

    public static final int notification_content_margin_start = 0x7f0a001c;

    public static final int notification_media_narrow_margin = 0x7f0a001e;

    public static final int notification_big_circle_margin = 0x7f0a00b2;

    public static final int notification_top_pad = 0x7f0a00b9;

    public static final int notification_action_text_size = 0x7f0a00b1;

    public static final int notification_large_icon_width = 0x7f0a00b4;

    public static final int notification_small_icon_background_padding = 0x7f0a00b6;

    public static final int notification_main_column_padding_top = 0x7f0a001d;

    public static final int notification_large_icon_height = 0x7f0a00b3;

    public static final int notification_right_icon_size = 0x7f0a00b5;

    public static final int notification_small_icon_size_as_large = 0x7f0a00b7;

    public static final int notification_top_pad_large_text = 0x7f0a00ba;

    public static final int notification_subtext_size = 0x7f0a00b8;

    public static final int notification_action_icon_size = 0x7f0a00b0;

    public static final int compat_button_inset_vertical_material = 0x7f0a006c;

    public static final int compat_button_inset_horizontal_material = 0x7f0a006b;

    public static final int compat_button_padding_horizontal_material = 0x7f0a006d;

    public static final int compat_control_corner_material = 0x7f0a006f;

    public static final int compat_button_padding_vertical_material = 0x7f0a006e;
  }

  /**
   * The scalar constants here are positions, not identifiers: each FontFamily_* value indexes
   * FontFamily and each FontFamilyFont_* value indexes FontFamilyFont.
   */
  public static final class h {
    /**
     * Index 1, so FontFamily[FontFamily_fontProviderPackage] is 0x7f010154.
     */
    public static final int FontFamily_fontProviderPackage = 1;

    /**
     * Six entries, one for each of the six FontFamily_* index constants 0 to 5; inserting or
     * reordering entries changes which value every index selects.
     */
    public static final int FontFamily[] = {
        0x7f010153, 0x7f010154, 0x7f010155,
        0x7f010156, 0x7f010157, 0x7f010158
    };

    public static final int FontFamily_fontProviderAuthority = 0;

    public static final int FontFamilyFont_font = 1;

    public static final int FontFamilyFont_fontStyle = 0;

    public static final int FontFamily_fontProviderQuery = 2;

    public static final int FontFamilyFont_fontWeight = 2;

    public static final int FontFamily_fontProviderCerts = 3;

    /**
     * Three entries, read through fontStyle 0, font 1 and fontWeight 2, so
     * FontFamilyFont[FontFamilyFont_fontWeight] is 0x7f01015b.
     */
    public static final int FontFamilyFont[] = {
        0x7f010159, 0x7f01015a, 0x7f01015b
    };

    /**
     * Index 5 is the last slot of FontFamily, giving 0x7f010158; any larger index would throw
     * ArrayIndexOutOfBoundsException.
     */
    public static final int FontFamily_fontProviderFetchTimeout = 5;

    public static final int FontFamily_fontProviderFetchStrategy = 4;
  }

}
