package com.ot.ilet.rs;

public final class R {
    private R() {}

    public static final class drawable {
        public static final int ic_launcher_foreground = 2131165338;

        private drawable() {}
    }

    public static final class id {
        public static final int bt_next = 2131230813;
        public static final int btn_agree = 2131230819;
        public static final int btn_disagree = 2131230820;
        public static final int ib_back = 2131230937;
        public static final int ib_record = 2131230945;
        public static final int ib_save = 2131230946;
        public static final int ib_setting = 2131230948;
        public static final int ll_btn_bottom = 2131231000;
        public static final int ll_time = 2131231001;
        public static final int rv_device = 2131231130;
        public static final int sk_time = 2131231162;
        public static final int tv_content = 2131231242;
        public static final int tv_language_en = 2131231254;
        public static final int tv_language_zh = 2131231255;
        public static final int tv_model_cont = 2131231259;
        public static final int tv_model_single = 2131231260;
        public static final int tv_t_c = 2131231287;
        public static final int tv_t_f = 2131231288;
        public static final int tv_time = 2131231294;
        public static final int tv_title = 2131231295;
        public static final int tv_version = 2131231298;
        public static final int view_auto_save = 2131231310;
        public static final int view_bluetooth = 2131231311;
        public static final int view_data_clear = 2131231317;
        public static final int view_data_collect_model = 2131231318;
        public static final int view_language = 2131231323;
        public static final int view_logout = 2131231324;
        public static final int view_privacy_policy = 2131231327;
        public static final int view_user_agreement = 2131231336;
        public static final int view_wired = 2131231337;
        public static final int webView = 2131231341;

        private id() {}
    }

    public static final class layout {
        public static final int activity_index = 2131427361;
        public static final int activity_policy = 2131427362;
        public static final int activity_setting = 2131427364;
        public static final int activity_wel = 2131427365;
        public static final int bt_activity_index = 2131427374;
        public static final int bt_activity_main = 2131427375;
        public static final int dialog_privacy_show = 2131427397;
        public static final int wired_activity_main = 2131427479;

        private layout() {}
    }

    public static final class mipmap {
        public static final int action_back_80 = 2131558402;
        public static final int ic_launcher = 2131558423;
        public static final int ic_launcher_round = 2131558424;

        private mipmap() {}
    }

    public static final class string {
        public static final int app_name = 2131689500;
        public static final int text_logout = 2131689709;
        public static final int text_logout_prompt = 2131689710;
        public static final int text_privacy_policy = 2131689727;
        public static final int text_privacy_policy_prompt = 2131689728;
        public static final int text_user_agreement = 2131689761;

        private string() {}
    }

    public static final class style {
        public static final int AppTheme = 2131755019;
        public static final int AppTheme_NoActionBar = 2131755020;
        public static final int AppTheme_PopupOverlay = 2131755021;
        public static final int Theme_IntelligentElectrodeWired = 2131755562;

        private style() {}
    }

    public static final class xml {
        public static final int device_filter = 2131886080;
        public static final int file_paths = 2131886081;
        public static final int network_config = 2131886082;

        private xml() {}
    }
}
