package androidx.viewpager;

public final class R {
  private R() {}

  public static final class attr {
    public static int alpha;

    public static int font;

    public static int fontProviderAuthority;

    public static int fontProviderCerts;

    public static int fontProviderFetchStrategy;

    public static int fontProviderFetchTimeout;

    public static int fontProviderPackage;

    public static int fontProviderQuery;

    public static int fontStyle;

    public static int fontVariationSettings;

    public static int fontWeight;

    public static int ttcIndex;

    private attr() {}

    static {
      R.attr.alpha = 2130903043;
      R.attr.font = 2130903061;
      R.attr.fontProviderAuthority = 2130903062;
      R.attr.fontProviderCerts = 2130903063;
      R.attr.fontProviderFetchStrategy = 2130903065;
      R.attr.fontProviderFetchTimeout = 2130903066;
      R.attr.fontProviderPackage = 2130903067;
      R.attr.fontProviderQuery = 2130903068;
      R.attr.fontStyle = 2130903070;
      R.attr.fontVariationSettings = 2130903071;
      R.attr.fontWeight = 2130903072;
      R.attr.ttcIndex = 2130903207;
    }
  }

  public static final class color {
    public static int notification_action_color_filter;

    public static int notification_icon_bg_color;

    private color() {}

    static {
      R.color.notification_action_color_filter = 2130968586;
      R.color.notification_icon_bg_color = 2130968587;
    }
  }

  public static final class dimen {
    public static int compat_button_inset_horizontal_material;

    public static int compat_button_inset_vertical_material;

    public static int compat_button_padding_horizontal_material;

    public static int compat_button_padding_vertical_material;

    public static int compat_control_corner_material;

    public static int compat_notification_large_icon_max_height;

    public static int compat_notification_large_icon_max_width;

    public static int notification_action_icon_size;

    public static int notification_action_text_size;

    public static int notification_big_circle_margin;

    public static int notification_content_margin_start;

    public static int notification_large_icon_height;

    public static int notification_large_icon_width;

    public static int notification_main_column_padding_top;

    public static int notification_media_narrow_margin;

    public static int notification_right_icon_size;

    public static int notification_right_side_padding_top;

    public static int notification_small_icon_background_padding;

    public static int notification_small_icon_size_as_large;

    public static int notification_subtext_size;

    public static int notification_top_pad;

    public static int notification_top_pad_large_text;

    private dimen() {}

    static {
      R.dimen.compat_button_inset_horizontal_material = 2131034112;
      R.dimen.compat_button_inset_vertical_material = 2131034113;
      R.dimen.compat_button_padding_horizontal_material = 2131034114;
      R.dimen.compat_button_padding_vertical_material = 2131034115;
      R.dimen.compat_control_corner_material = 2131034116;
      R.dimen.compat_notification_large_icon_max_height = 2131034117;
      R.dimen.compat_notification_large_icon_max_width = 2131034118;
      R.dimen.notification_action_icon_size = 2131034140;
      R.dimen.notification_action_text_size = 2131034141;
      R.dimen.notification_big_circle_margin = 2131034142;
      R.dimen.notification_content_margin_start = 2131034143;
      R.dimen.notification_large_icon_height = 2131034144;
      R.dimen.notification_large_icon_width = 2131034145;
      R.dimen.notification_main_column_padding_top = 2131034146;
      R.dimen.notification_media_narrow_margin = 2131034147;
      R.dimen.notification_right_icon_size = 2131034148;
      R.dimen.notification_right_side_padding_top = 2131034149;
      R.dimen.notification_small_icon_background_padding = 2131034150;
      R.dimen.notification_small_icon_size_as_large = 2131034151;
      R.dimen.notification_subtext_size = 2131034152;
      R.dimen.notification_top_pad = 2131034153;
      R.dimen.notification_top_pad_large_text = 2131034154;
    }
  }

  public static final class drawable {
    public static int notification_action_background;

    public static int notification_bg;

    public static int notification_bg_low;

    public static int notification_bg_low_normal;

    public static int notification_bg_low_pressed;

    public static int notification_bg_normal;

    public static int notification_bg_normal_pressed;

    public static int notification_icon_background;

    public static int notification_template_icon_bg;

    public static int notification_template_icon_low_bg;

    public static int notification_tile_bg;

    public static int notify_panel_notification_icon_bg;

    private drawable() {}

    static {
      R.drawable.notification_action_background = 2131099680;
      R.drawable.notification_bg = 2131099681;
      R.drawable.notification_bg_low = 2131099682;
      R.drawable.notification_bg_low_normal = 2131099683;
      R.drawable.notification_bg_low_pressed = 2131099684;
      R.drawable.notification_bg_normal = 2131099685;
      R.drawable.notification_bg_normal_pressed = 2131099686;
      R.drawable.notification_icon_background = 2131099687;
      R.drawable.notification_template_icon_bg = 2131099689;
      R.drawable.notification_template_icon_low_bg = 2131099690;
      R.drawable.notification_tile_bg = 2131099691;
      R.drawable.notify_panel_notification_icon_bg = 2131099692;
    }
  }

  public static final class id {
    public static int action_container;

    public static int action_divider;

    public static int action_image;

    public static int action_text;

    public static int actions;

    public static int async;

    public static int blocking;

    public static int chronometer;

    public static int forever;

    public static int icon;

    public static int icon_group;

    public static int info;

    public static int italic;

    public static int line1;

    public static int line3;

    public static int normal;

    public static int notification_background;

    public static int notification_main_column;

    public static int notification_main_column_container;

    public static int right_icon;

    public static int right_side;

    public static int tag_transition_group;

    public static int tag_unhandled_key_event_manager;

    public static int tag_unhandled_key_listeners;

    public static int text;

    public static int text2;

    public static int time;

    public static int title;

    private id() {}

    static {
      R.id.action_container = 2131165217;
      R.id.action_divider = 2131165218;
      R.id.action_image = 2131165219;
      R.id.action_text = 2131165220;
      R.id.actions = 2131165221;
      R.id.async = 2131165228;
      R.id.blocking = 2131165230;
      R.id.chronometer = 2131165236;
      R.id.forever = 2131165250;
      R.id.icon = 2131165257;
      R.id.icon_group = 2131165258;
      R.id.info = 2131165260;
      R.id.italic = 2131165265;
      R.id.line1 = 2131165268;
      R.id.line3 = 2131165269;
      R.id.normal = 2131165274;
      R.id.notification_background = 2131165275;
      R.id.notification_main_column = 2131165276;
      R.id.notification_main_column_container = 2131165277;
      R.id.right_icon = 2131165282;
      R.id.right_side = 2131165283;
      R.id.tag_transition_group = 2131165301;
      R.id.tag_unhandled_key_event_manager = 2131165302;
      R.id.tag_unhandled_key_listeners = 2131165303;
      R.id.text = 2131165305;
      R.id.text2 = 2131165306;
      R.id.time = 2131165307;
      R.id.title = 2131165308;
    }
  }

  public static final class integer {
    public static int status_bar_notification_info_maxnum;

    private integer() {}

    static {
      R.integer.status_bar_notification_info_maxnum = 2131230721;
    }
  }

  public static final class layout {
    public static int notification_action;

    public static int notification_action_tombstone;

    public static int notification_template_custom_big;

    public static int notification_template_icon_group;

    public static int notification_template_part_chronometer;

    public static int notification_template_part_time;

    private layout() {}

    static {
      R.layout.notification_action = 2131296262;
      R.layout.notification_action_tombstone = 2131296263;
      R.layout.notification_template_custom_big = 2131296264;
      R.layout.notification_template_icon_group = 2131296265;
      R.layout.notification_template_part_chronometer = 2131296266;
      R.layout.notification_template_part_time = 2131296267;
    }
  }

  public static final class string {
    public static int status_bar_notification_info_overflow;

    private string() {}

    static {
      R.string.status_bar_notification_info_overflow = 2131427428;
    }
  }

  public static final class style {
    public static int TextAppearance_Compat_Notification;

    public static int TextAppearance_Compat_Notification_Info;

    public static int TextAppearance_Compat_Notification_Line2;

    public static int TextAppearance_Compat_Notification_Time;

    public static int TextAppearance_Compat_Notification_Title;

    public static int Widget_Compat_NotificationActionContainer;

    public static int Widget_Compat_NotificationActionText;

    private style() {}

    static {
      R.style.TextAppearance_Compat_Notification = 2131492868;
      R.style.TextAppearance_Compat_Notification_Info = 2131492869;
      R.style.TextAppearance_Compat_Notification_Line2 = 2131492870;
      R.style.TextAppearance_Compat_Notification_Time = 2131492871;
      R.style.TextAppearance_Compat_Notification_Title = 2131492872;
      R.style.Widget_Compat_NotificationActionContainer = 2131492874;
      R.style.Widget_Compat_NotificationActionText = 2131492875;
    }
  }

  public static final class styleable {
    public static int ColorStateListItem_alpha;

    public static int ColorStateListItem_android_alpha;

    public static int ColorStateListItem_android_color;

    public static int ColorStateListItem_android_lStar;

    public static int ColorStateListItem_lStar;

    public static int[] ColorStateListItem;

    public static int[] FontFamily;

    public static int[] FontFamilyFont;

    public static int FontFamilyFont_android_font;

    public static int FontFamilyFont_android_fontStyle;

    public static int FontFamilyFont_android_fontVariationSettings;

    public static int FontFamilyFont_android_fontWeight;

    public static int FontFamilyFont_android_ttcIndex;

    public static int FontFamilyFont_font;

    public static int FontFamilyFont_fontStyle;

    public static int FontFamilyFont_fontVariationSettings;

    public static int FontFamilyFont_fontWeight;

    public static int FontFamilyFont_ttcIndex;

    public static int FontFamily_fontProviderAuthority;

    public static int FontFamily_fontProviderCerts;

    public static int FontFamily_fontProviderFallbackQuery;

    public static int FontFamily_fontProviderFetchStrategy;

    public static int FontFamily_fontProviderFetchTimeout;

    public static int FontFamily_fontProviderPackage;

    public static int FontFamily_fontProviderQuery;

    public static int FontFamily_fontProviderSystemFontFamily;

    public static int[] GradientColor;

    public static int GradientColorItem_android_color;

    public static int GradientColorItem_android_offset;

    public static int[] GradientColorItem;

    public static int GradientColor_android_centerColor;

    public static int GradientColor_android_centerX;

    public static int GradientColor_android_centerY;

    public static int GradientColor_android_endColor;

    public static int GradientColor_android_endX;

    public static int GradientColor_android_endY;

    public static int GradientColor_android_gradientRadius;

    public static int GradientColor_android_startColor;

    public static int GradientColor_android_startX;

    public static int GradientColor_android_startY;

    public static int GradientColor_android_tileMode;

    public static int GradientColor_android_type;

    private styleable() {}

    static {
      R.styleable.ColorStateListItem_android_color = 0;

      R.styleable.ColorStateListItem_android_alpha = 1;

      R.styleable.ColorStateListItem_android_lStar = 2;

      R.styleable.ColorStateListItem_alpha = 3;

      R.styleable.ColorStateListItem_lStar = 4;

      R.styleable.FontFamily_fontProviderAuthority = 0;

      R.styleable.FontFamily_fontProviderCerts = 1;

      R.styleable.FontFamily_fontProviderFallbackQuery = 2;

      R.styleable.FontFamily_fontProviderFetchStrategy = 3;

      R.styleable.FontFamily_fontProviderFetchTimeout = 4;

      R.styleable.FontFamily_fontProviderPackage = 5;

      R.styleable.FontFamily_fontProviderQuery = 6;

      R.styleable.FontFamily_fontProviderSystemFontFamily = 7;

      R.styleable.FontFamilyFont_android_font = 0;

      R.styleable.FontFamilyFont_android_fontWeight = 1;

      R.styleable.FontFamilyFont_android_fontStyle = 2;

      R.styleable.FontFamilyFont_android_ttcIndex = 3;

      R.styleable.FontFamilyFont_android_fontVariationSettings = 4;

      R.styleable.FontFamilyFont_font = 5;

      R.styleable.FontFamilyFont_fontStyle = 6;

      R.styleable.FontFamilyFont_fontVariationSettings = 7;

      R.styleable.FontFamilyFont_fontWeight = 8;

      R.styleable.FontFamilyFont_ttcIndex = 9;

      R.styleable.GradientColor_android_startColor = 0;

      R.styleable.GradientColor_android_endColor = 1;

      R.styleable.GradientColor_android_type = 2;

      R.styleable.GradientColor_android_centerX = 3;

      R.styleable.GradientColor_android_centerY = 4;

      R.styleable.GradientColor_android_gradientRadius = 5;

      R.styleable.GradientColor_android_tileMode = 6;

      R.styleable.GradientColor_android_centerColor = 7;

      R.styleable.GradientColor_android_startX = 8;

      R.styleable.GradientColor_android_startY = 9;

      R.styleable.GradientColor_android_endX = 10;

      R.styleable.GradientColor_android_endY = 11;

      R.styleable.GradientColorItem_android_color = 0;

      R.styleable.GradientColorItem_android_offset = 1;

      R.styleable.ColorStateListItem = new int[] {16843173, 16843551, 16844359, 2130903043, 2130903075};
      R.styleable.FontFamily = new int[] {2130903062, 2130903063, 2130903064, 2130903065, 2130903066, 2130903067, 2130903068, 2130903069};
      R.styleable.FontFamilyFont = new int[] {16844082, 16844083, 16844095, 16844143, 16844144, 2130903061, 2130903070, 2130903071, 2130903072, 2130903207};
      R.styleable.GradientColor = new int[] {16843165, 16843166, 16843169, 16843170, 16843171, 16843172, 16843265, 16843275, 16844048, 16844049, 16844050, 16844051};
      R.styleable.GradientColorItem = new int[] {16843173, 16844052};
    }
  }
}
