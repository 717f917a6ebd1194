package androidx.viewpager;

public final class R {
    private R() {
    }

    public static final class attr {
        public static int alpha = 2130968615;
        public static int font = 2130968702;
        public static int fontProviderAuthority = 2130968704;
        public static int fontProviderCerts = 2130968705;
        public static int fontProviderFetchStrategy = 2130968707;
        public static int fontProviderFetchTimeout = 2130968708;
        public static int fontProviderPackage = 2130968709;
        public static int fontProviderQuery = 2130968710;
        public static int fontStyle = 2130968712;
        public static int fontVariationSettings = 2130968713;
        public static int fontWeight = 2130968714;
        public static int ttcIndex = 2130968853;
        private attr() {
        }
    }
    public static final class color {
        public static int notification_action_color_filter = 2131099748;
        public static int notification_icon_bg_color = 2131099749;
        public static int ripple_material_light = 2131099759;
        public static int secondary_text_default_material_light = 2131099761;
        private color() {
        }
    }
    public static final class dimen {
        public static int compat_button_inset_horizontal_material = 2131165276;
        public static int compat_button_inset_vertical_material = 2131165277;
        public static int compat_button_padding_horizontal_material = 2131165278;
        public static int compat_button_padding_vertical_material = 2131165279;
        public static int compat_control_corner_material = 2131165280;
        public static int compat_notification_large_icon_max_height = 2131165281;
        public static int compat_notification_large_icon_max_width = 2131165282;
        public static int notification_action_icon_size = 2131165293;
        public static int notification_action_text_size = 2131165294;
        public static int notification_big_circle_margin = 2131165295;
        public static int notification_content_margin_start = 2131165296;
        public static int notification_large_icon_height = 2131165297;
        public static int notification_large_icon_width = 2131165298;
        public static int notification_main_column_padding_top = 2131165299;
        public static int notification_media_narrow_margin = 2131165300;
        public static int notification_right_icon_size = 2131165301;
        public static int notification_right_side_padding_top = 2131165302;
        public static int notification_small_icon_background_padding = 2131165303;
        public static int notification_small_icon_size_as_large = 2131165304;
        public static int notification_subtext_size = 2131165305;
        public static int notification_top_pad = 2131165306;
        public static int notification_top_pad_large_text = 2131165307;
        private dimen() {
        }
    }
    public static final class drawable {
        public static int notification_action_background = 2131230849;
        public static int notification_bg = 2131230850;
        public static int notification_bg_low = 2131230851;
        public static int notification_bg_low_normal = 2131230852;
        public static int notification_bg_low_pressed = 2131230853;
        public static int notification_bg_normal = 2131230854;
        public static int notification_bg_normal_pressed = 2131230855;
        public static int notification_icon_background = 2131230856;
        public static int notification_template_icon_bg = 2131230858;
        public static int notification_template_icon_low_bg = 2131230859;
        public static int notification_tile_bg = 2131230860;
        public static int notify_panel_notification_icon_bg = 2131230861;
        private drawable() {
        }
    }
    public static final class id {
        public static int action_container = 2131361838;
        public static int action_divider = 2131361840;
        public static int action_image = 2131361841;
        public static int action_text = 2131361847;
        public static int actions = 2131361848;
        public static int async = 2131361856;
        public static int blocking = 2131361859;
        public static int chronometer = 2131361870;
        public static int forever = 2131361890;
        public static int icon = 2131361896;
        public static int icon_group = 2131361897;
        public static int info = 2131361901;
        public static int italic = 2131361902;
        public static int line1 = 2131361904;
        public static int line3 = 2131361905;
        public static int normal = 2131361913;
        public static int notification_background = 2131361914;
        public static int notification_main_column = 2131361915;
        public static int notification_main_column_container = 2131361916;
        public static int right_icon = 2131361925;
        public static int right_side = 2131361926;
        public static int tag_transition_group = 2131361965;
        public static int tag_unhandled_key_event_manager = 2131361966;
        public static int tag_unhandled_key_listeners = 2131361967;
        public static int text = 2131361969;
        public static int text2 = 2131361970;
        public static int time = 2131361973;
        public static int title = 2131361974;
        private id() {
        }
    }
    public static final class integer {
        public static int status_bar_notification_info_maxnum = 2131427335;
        private integer() {
        }
    }
    public static final class layout {
        public static int notification_action = 2131558434;
        public static int notification_action_tombstone = 2131558435;
        public static int notification_template_custom_big = 2131558436;
        public static int notification_template_icon_group = 2131558437;
        public static int notification_template_part_chronometer = 2131558438;
        public static int notification_template_part_time = 2131558439;
        private layout() {
        }
    }
    public static final class string {
        public static int status_bar_notification_info_overflow = 2131755095;
        private string() {
        }
    }
    public static final class style {
        public static int TextAppearance_Compat_Notification = 2131820784;
        public static int TextAppearance_Compat_Notification_Info = 2131820785;
        public static int TextAppearance_Compat_Notification_Line2 = 2131820786;
        public static int TextAppearance_Compat_Notification_Time = 2131820787;
        public static int TextAppearance_Compat_Notification_Title = 2131820788;
        public static int Widget_Compat_NotificationActionContainer = 2131820898;
        public static int Widget_Compat_NotificationActionText = 2131820899;
        private style() {
        }
    }
    public static final class styleable {
        public static int ColorStateListItem_alpha = 0x00000003;
        public static int ColorStateListItem_android_alpha = 0x00000001;
        public static int ColorStateListItem_android_color = 0x00000000;
        public static int ColorStateListItem_android_lStar = 0x00000002;
        public static int ColorStateListItem_lStar = 0x00000004;
        public static int FontFamilyFont_android_font = 0x00000000;
        public static int FontFamilyFont_android_fontStyle = 0x00000002;
        public static int FontFamilyFont_android_fontVariationSettings = 0x00000004;
        public static int FontFamilyFont_android_fontWeight = 0x00000001;
        public static int FontFamilyFont_android_ttcIndex = 0x00000003;
        public static int FontFamilyFont_font = 0x00000005;
        public static int FontFamilyFont_fontStyle = 0x00000006;
        public static int FontFamilyFont_fontVariationSettings = 0x00000007;
        public static int FontFamilyFont_fontWeight = 0x00000008;
        public static int FontFamilyFont_ttcIndex = 0x00000009;
        public static int FontFamily_fontProviderAuthority = 0x00000000;
        public static int FontFamily_fontProviderCerts = 0x00000001;
        public static int FontFamily_fontProviderFallbackQuery = 0x00000002;
        public static int FontFamily_fontProviderFetchStrategy = 0x00000003;
        public static int FontFamily_fontProviderFetchTimeout = 0x00000004;
        public static int FontFamily_fontProviderPackage = 0x00000005;
        public static int FontFamily_fontProviderQuery = 0x00000006;
        public static int FontFamily_fontProviderSystemFontFamily = 0x00000007;
        public static int GradientColorItem_android_color = 0x00000000;
        public static int GradientColorItem_android_offset = 0x00000001;
        public static int GradientColor_android_centerColor = 0x00000007;
        public static int GradientColor_android_centerX = 0x00000003;
        public static int GradientColor_android_centerY = 0x00000004;
        public static int GradientColor_android_endColor = 0x00000001;
        public static int GradientColor_android_endX = 0x0000000a;
        public static int GradientColor_android_endY = 0x0000000b;
        public static int GradientColor_android_gradientRadius = 0x00000005;
        public static int GradientColor_android_startColor = 0x00000000;
        public static int GradientColor_android_startX = 0x00000008;
        public static int GradientColor_android_startY = 0x00000009;
        public static int GradientColor_android_tileMode = 0x00000006;
        public static int GradientColor_android_type = 0x00000002;
        public static int[] ColorStateListItem = { android.R.attr.color, android.R.attr.alpha, android.R.attr.lStar, 2130968615, 2130968732 };
        public static int[] FontFamily = { 2130968704, 2130968705, 2130968706, 2130968707, 2130968708, 2130968709, 2130968710, 2130968711 };
        public static int[] FontFamilyFont = { android.R.attr.font, android.R.attr.fontWeight, android.R.attr.fontStyle, android.R.attr.ttcIndex, android.R.attr.fontVariationSettings, 2130968702, 2130968712, 2130968713, 2130968714, 2130968853 };
        public static int[] GradientColor = { android.R.attr.startColor, android.R.attr.endColor, android.R.attr.type, android.R.attr.centerX, android.R.attr.centerY, android.R.attr.gradientRadius, android.R.attr.tileMode, android.R.attr.centerColor, android.R.attr.startX, android.R.attr.startY, android.R.attr.endX, android.R.attr.endY };
        public static int[] GradientColorItem = { android.R.attr.color, android.R.attr.offset };
        private styleable() {
        }
    }
}
