package com.ot.common.consts;

/**
 * MOD地址
 */
public interface ModAddr {
    /**
     * 基础
     */
    int ADDR_0 = 0x00;
    /**
     * Each name holds the decimal address and each value the same number in hex, e.g. ADDR_52 =
     * 0x34 = 52. Entries are not sorted by address; ADDR_134 comes before ADDR_128.
     */
    int ADDR_2 = 0x02; // TDS温补
    int ADDR_4 = 0x04; // KCL浓度
    int ADDR_20 = 0x14; // PH电极类型
    int ADDR_22 = 0x16; // PH测量和输出模块
    int ADDR_23 = 0x17; // PH测量和输出模块
    int ADDR_24 = 0x18; // PH 数据结构体指针24
    int ADDR_28 = 0x1C; // PH 电极截止电压
    int ADDR_30 = 0x1E; // PH 电极斜率30
    int ADDR_32 = 0x20; // PH校准1ph值
    int ADDR_34 = 0x22; // PH校准1mv值
    int ADDR_36 = 0x24; // PH校准2ph值
    int ADDR_38 = 0x26; // PH校准2mv值
    int ADDR_40 = 0x28; // ORP校准电极占比
    int ADDR_42 = 0x2A; // ORP单点补偿
    int ADDR_44 = 0x2C; // OTG总次数
    int ADDR_46 = 0x2E; // OTG当前位置
    int ADDR_48 = 0x30; // OTG转台规格
    int ADDR_50 = 0x32; // OTG转台速度等级
    int ADDR_52 = 0x34; // 设备配置
    int ADDR_58 = 0x3A; // 是否启用设备
    int ADDR_74 = 0x4A; // 硬件类型x
    int ADDR_76 = 0x4C; // 硬件版本号x
    int ADDR_77 = 0x4D; // 硬件版本号x
    int ADDR_78 = 0x4E; // SN前两位x
    int ADDR_79 = 0x4F; // SN后两位x
    int ADDR_80 = 0x50; // 绑定mac
    int ADDR_115 = 0x73; // 硬件类型y
    int ADDR_134 = 0x86; // 恢复出厂
    int ADDR_128 = 0x80; // 电池掉电日历
    int ADDR_170 = 0xAA; // OTG电机当前速度等级
    int ADDR_171 = 0xAB; // 硬件版本号y
    int ADDR_174 = 0xAE; // 硬件版本号y
    int ADDR_180 = 0xB4; // SN前两位y
}
