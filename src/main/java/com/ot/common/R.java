package com.ot.common;

public final class R {
    private R() {
    }

    public static final class drawable {
        public static final int ll_round_black = 0x7f0700a3;

        private drawable() {
        }
    }

    public static final class id {
        public static final int bt_cancel = 0x7f080059;
        public static final int bt_confirm = 0x7f08005a;
        public static final int refreshing = 0x7f080190;
        public static final int result_tips = 0x7f080192;
        public static final int text = 0x7f0801e5;
        public static final int waiting_tips = 0x7f08026c;

        private id() {
        }
    }

    public static final class layout {
        public static final int custom_toast = 0x7f0b0033;
        public static final int view_dialog_confirm = 0x7f0b0092;
        public static final int view_dialog_result = 0x7f0b0093;
        public static final int view_dialog_waiting = 0x7f0b0094;

        private layout() {
        }
    }

    public static final class mipmap {
        public static final int battle_0 = 0x7f0d0006;
        public static final int battle_10 = 0x7f0d0007;
        public static final int battle_100 = 0x7f0d0008;
        public static final int battle_20 = 0x7f0d0009;
        public static final int battle_30 = 0x7f0d000a;
        public static final int battle_50 = 0x7f0d000b;
        public static final int battle_70 = 0x7f0d000c;
        public static final int battle_90 = 0x7f0d000d;
        public static final int temp_unit_c = 0x7f0d0055;
        public static final int temp_unit_f = 0x7f0d0056;
        public static final int type_1_ph = 0x7f0d0057;
        public static final int type_2_orp = 0x7f0d0058;
        public static final int type_3_ion = 0x7f0d0059;
        public static final int type_4_do = 0x7f0d005a;
        public static final int type_6_cond = 0x7f0d005b;
        public static final int type_6_res = 0x7f0d005c;
        public static final int type_6_salt = 0x7f0d005d;
        public static final int type_6_tds = 0x7f0d005e;

        private mipmap() {
        }
    }
}
