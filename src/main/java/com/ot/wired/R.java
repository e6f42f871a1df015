package com.ot.wired;

public final class R {
    private R() {}

    public static final class id {
        public static final int bt_cal = 2131230808;
        public static final int bt_set_read_way = 2131230815;
        public static final int bt_setting = 2131230816;
        public static final int chart = 2131230831;
        public static final int ib_auto_save = 2131230936;
        public static final int ib_back = 2131230937;
        public static final int ib_connect = 2131230939;
        public static final int ib_del = 2131230940;
        public static final int ib_info = 2131230941;
        public static final int ib_model = 2131230942;
        public static final int ib_record = 2131230945;
        public static final int ib_save = 2131230946;
        public static final int ib_scan = 2131230947;
        public static final int ib_setting = 2131230948;
        public static final int ib_start = 2131230949;
        public static final int iv_bluetooth = 2131230964;
        public static final int iv_check = 2131230966;
        public static final int iv_count = 2131230972;
        public static final int iv_hold = 2131230973;
        public static final int iv_ready = 2131230974;
        public static final int iv_save = 2131230980;
        public static final int iv_single = 2131230981;
        public static final int iv_temp = 2131230982;
        public static final int iv_temp_mode = 2131230983;
        public static final int iv_temp_unit = 2131230984;
        public static final int iv_type = 2131230985;
        public static final int layout_menu = 2131230991;
        public static final int rv_device = 2131231130;
        public static final int table = 2131231191;
        public static final int tv_data_unit = 2131231243;
        public static final int tv_main_data = 2131231257;
        public static final int tv_name = 2131231261;
        public static final int tv_none_battle = 2131231262;
        public static final int tv_none_data = 2131231263;
        public static final int tv_none_temp = 2131231264;
        public static final int tv_sn = 2131231280;
        public static final int tv_temp = 2131231289;
        public static final int tv_temperature = 2131231291;
        public static final int tv_value_title = 2131231297;
        public static final int tv_voltage = 2131231299;
        public static final int view_export = 2131231321;

        private id() {}
    }

    public static final class layout {
        public static final int wired_activity_device_connect = 2131427477;
        public static final int wired_activity_device_info = 2131427478;
        public static final int wired_activity_main = 2131427479;

        private layout() {}
    }
}
