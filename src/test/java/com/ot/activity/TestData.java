package com.ot.activity;

import android.content.Context;
import android.view.View;

import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;

import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Shared test set-up for the screens in this package: stored readings and taps past the 500 ms
 * double-tap guard.
 */
class TestData {

    /** 2024-01-02, in whole days since the epoch (the day_time the main screens store). */
    static final long DAY = 19724;
    static final String METER_A = "AA:00:00:00:00:01";
    static final String METER_B = "AA:00:00:00:00:02";

    /** A pH reading saved at noon (UTC) of the day plus the given seconds. */
    static DeviceDataModel reading(Context context, String mac, long day, int seconds, double data, double temperature) {
        DeviceDataModel model = new DeviceDataModel();
        model.setMac(mac);
        model.setName(METER_A.equals(mac) ? "LS-pH-01" : "LS-pH-02");
        model.setType(1);
        model.setData(data);
        model.setTemperature(temperature);
        model.setAddTime(day * 86400000L + 12 * 3600000L + seconds * 1000L);
        model.setDayTime(day);
        new DeviceDataDao(context).create(model);
        return model;
    }

    static void tap(View view) {
        ShadowSystemClock.advanceBy(Duration.ofMillis(600));
        view.performClick();
    }
}
