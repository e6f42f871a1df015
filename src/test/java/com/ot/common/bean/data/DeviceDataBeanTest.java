package com.ot.common.bean.data;

import static org.junit.Assert.assertEquals;

import com.ot.common.utils.BaseUtils;

import org.junit.After;
import org.junit.Test;

public class DeviceDataBeanTest {

    private final int collectMode = BaseUtils.dataCollecMode;

    @After
    public void restoreCollectMode() {
        BaseUtils.dataCollecMode = collectMode;
    }

    /** ORP (type 2): steady negative readings are steady; a jump from 5 to 0 mV is not. */
    @Test
    public void steadinessCountsNegativeAndZeroReadings() {
        for (int mode = 1; mode <= 2; mode++) {
            BaseUtils.dataCollecMode = mode;
            assertEquals(1, readings(mode, -150.0, -150.0).getReady());
            assertEquals(0, readings(mode, 5.0, 0.0).getReady());
        }
    }

    // Just enough readings for the check (15 point mode, 20 continuous), the newest one `last`.
    private static DeviceDataBean readings(int mode, double value, double last) {
        DeviceDataBean bean = new DeviceDataBean("AA:00:00:00:00:01", 2, 1, 0);
        int count = mode == 1 ? 15 : 20;
        for (int i = 1; i <= count; i++) {
            bean.addCache(i, i < count ? value : last, 25.0, mode);
        }
        return bean;
    }
}
