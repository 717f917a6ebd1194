package com.velvitix.aura;

public final class R {
    private R() { }

    public static final class anim {
        public static int aura_sheet_enter = 0x7f01000c;
        public static int aura_sheet_exit = 0x7f01000d;
        private anim() { }
    }

    public static final class color {
        public static int brand_accent_panel = 0x7f060022;
        public static int brand_background = 0x7f060023;
        public static int brand_border = 0x7f060024;
        public static int brand_control_border = 0x7f060025;
        public static int brand_error = 0x7f060026;
        public static int brand_on_primary = 0x7f060027;
        public static int brand_overlay_accent = 0x7f060028;
        public static int brand_overlay_background = 0x7f060029;
        public static int brand_overlay_muted = 0x7f06002a;
        public static int brand_overlay_text = 0x7f06002b;
        public static int brand_primary = 0x7f06002c;
        public static int brand_primary_pressed = 0x7f06002d;
        public static int brand_success = 0x7f06002e;
        public static int brand_surface = 0x7f06002f;
        public static int brand_surface_subtle = 0x7f060030;
        public static int brand_text = 0x7f060031;
        public static int brand_text_secondary = 0x7f060032;
        public static int brand_warning = 0x7f060033;
        public static int brand_wordmark = 0x7f060034;
        private color() { }
    }

    public static final class dimen {
        public static int brand_radius_lg = 0x7f07004e;
        public static int brand_radius_md = 0x7f07004f;
        public static int brand_radius_sm = 0x7f070050;
        public static int brand_space_lg = 0x7f070051;
        public static int brand_space_md = 0x7f070052;
        public static int brand_space_sm = 0x7f070053;
        public static int brand_space_xl = 0x7f070054;
        public static int brand_space_xs = 0x7f070055;
        public static int brand_space_xxl = 0x7f070056;
        public static int brand_type_body = 0x7f070057;
        public static int brand_type_label = 0x7f070058;
        public static int brand_type_title = 0x7f070059;
        private dimen() { }
    }

    public static final class drawable {
        public static int aura_dialog_surface = 0x7f080059;
        public static int ic_aura = 0x7f080079;
        public static int ic_aura_background = 0x7f08007a;
        private drawable() { }
    }

    public static final class font {
        public static int brand_chivo = 0x7f090000;
        public static int chivo_bold = 0x7f090001;
        public static int chivo_regular = 0x7f090002;
        private font() { }
    }

    public static final class id {
        public static int practice_email = 0x7f0a0080;
        public static int practice_message = 0x7f0a0081;
        private id() { }
    }

    public static final class integer {
        public static int brand_motion_fast = 0x7f0b0002;
        public static int brand_motion_normal = 0x7f0b0003;
        private integer() { }
    }

    public static final class mipmap {
        public static int ic_launcher = 0x7f0e0000;
        private mipmap() { }
    }

    public static final class string {
        public static int accessibility_label = 0x7f10001b;
        public static int app_name = 0x7f10001f;
        public static int default_web_client_id = 0x7f10003c;
        public static int firebase_api_key = 0x7f100047;
        public static int firebase_app_id = 0x7f100048;
        public static int firebase_google_web_client_id = 0x7f100049;
        public static int firebase_project_id = 0x7f10004a;
        public static int framilton_cloud_publishable_key = 0x7f10004b;
        public static int framilton_cloud_url = 0x7f10004c;
        public static int gcm_defaultSenderId = 0x7f10004d;
        public static int google_api_key = 0x7f100051;
        public static int google_app_id = 0x7f100052;
        public static int google_crash_reporting_api_key = 0x7f100053;
        public static int google_storage_bucket = 0x7f100054;
        public static int project_id = 0x7f100055;
        private string() { }
    }

    public static final class style {
        public static int AuraDialogMotion = 0x7f110005;
        public static int AuraGlassDialog = 0x7f110006;
        public static int AuraStillDialog = 0x7f110007;
        public static int AuraTheme = 0x7f110008;
        private style() { }
    }

    public static final class xml {
        public static int aura_accessibility = 0x7f130000;
        public static int data_extraction_rules = 0x7f130002;
        private xml() { }
    }
}
