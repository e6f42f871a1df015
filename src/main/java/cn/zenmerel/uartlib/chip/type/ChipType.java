/*
 * Maps each supported USB serial bridge model to its USB vendor ID, product ID, number of serial
 * ports and a display label. The constants carry data only, read back through getters.
 */
package cn.zenmerel.uartlib.chip.type;

public enum  ChipType {
    CH340(0x1A86, 0x7523, 1, "CH340"),
    CH340K(0x1A86, 0x7522, 1, "CH340K"),
    CH341A(0x1A86, 0x5512, 1, "CH341A"),
    /**
     * Shares the label "CH341A" with CH341A but has a different product ID, so getDescription
     * alone does not identify the constant.
     */
    CH341A_1(0x1A86, 0x5523, 1, "CH341A"),
    /** CH342 */
    CH342(0x1A86, 0x55D2, 2, "CH342"),
    /**
     * The three CH342F entries use vendor ID 0x1366 rather than 0x1A86, so matching a device needs
     * both IDs.
     */
    CH342F_1(0x1366, 0x8829, 2, "CH342F_1"),
    CH342F_2(0x1366, 0x8830, 2, "CH342F_2"),
    CH342F_3(0x1366, 0x8832, 2, "CH342F_3"),
    /** CH343 */
    CH343(0x1A86, 0x55D3, 1, "CH343"),
    /** CH344 */
    CH344(0x1A86, 0x55D5, 4, "CH344"),
    /** CH9101 */
    CH9101(0x1A86, 0x55D8, 1, "CH9101"),
    CH9102(0x1A86, 0x55D4, 1, "CH9102"),
    /** CH9103 */
    CH9103(0x1A86, 0x55D7, 2, "CH9103"),
    /** CH9104 */
    CH9104(0x1A86, 0x55DF, 4, "CH9104"),
    /** CH9143 */
    CH9143(0x1A86, 0x55D6, 1, "CH9143"),
    /** CH347 */
    CH347_MODEL_0(0x1A86, 0x55DA, 2, "CH347_model_0"),
    /**
     * Only model 0 reports two serial ports; models 1 to 3 report one each.
     */
    CH347_MODEL_1(0x1A86, 0x55DB, 1, "CH347_model_1"),
    CH347_MODEL_2(0x1A86, 0x55DC, 1, "CH347_model_2"),
    CH347_MODEL_3(0x1A86, 0x55DD, 1, "CH347_model_3");


    /**
     * The fields are package-private and not final, so code in the same package can read or change
     * them directly.
     */
    int vid;
    int pid;
    String description;
    int serialCount;

    ChipType(int vid, int pid, int serialCount, String description) {
        this.vid = vid;
        this.pid = pid;
        this.description = description;
        this.serialCount = serialCount;
    }

    public String getDescription() {
        return description;
    }

    public int getPid() {
        return pid;
    }

    public int getSerialCount() {
        return serialCount;
    }

    public int getVid() {
        return vid;
    }

    @Override
    public String
    toString() {
        // IDs print in decimal, so CH340 shows vid=6790 and pid=29987 rather than the hex literals
        // above.
        return "ChipType{" +
                "vid=" + vid +
                ", pid=" + pid +
                ", serialCount=" + serialCount +
                ", description='" + description + '\'' +
                '}';
    }
}
