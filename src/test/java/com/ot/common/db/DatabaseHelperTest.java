/*
 * Checks the device and reading tables through DeviceDao and DeviceDataDao on the Robolectric
 * application's database. It covers creating, finding, updating and deleting rows and the order of
 * each listing query. The device helper sets the fields those listings filter and sort on. macs
 * turns a list into one string, so both the content and the order of a listing are compared.
 */
package com.ot.common.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.ot.common.db.dao.DeviceDao;
import com.ot.common.db.dao.DeviceDataDao;
import com.ot.common.db.model.DeviceDataModel;
import com.ot.common.db.model.DeviceModel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The two tables through the DAOs the screens use.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void devices() {
        DeviceDao deviceDao = new DeviceDao(context);
        // The arguments after the name are hold, auto save, update time, online and online time.
        // So a is the only device not held with auto save on. By update time the order is b 200, a
        // 100, c 50. Online first, then online time, gives c (9), a (5), b.
        DeviceModel a = device("AA:00:00:00:00:01", "LS-pH-01", 0, 1, 100, 1, 5);
        DeviceModel b = device("AA:00:00:00:00:02", "LS-ORP-01", 1, 1, 200, 0, 7);
        DeviceModel c = device("AA:00:00:00:00:03", "LS-DO-01", 0, 0, 50, 1, 9);
        deviceDao.create(a);
        deviceDao.create(b);
        deviceDao.create(c);
        // mac is unique: a second row with it is refused
        deviceDao.create(device("AA:00:00:00:00:01", "copy", 0, 1, 0, 0, 0));

        assertEquals("LS-ORP-01", deviceDao.findByMac("AA:00:00:00:00:02").getName());
        assertEquals("AA:00:00:00:00:03", deviceDao.findByName("LS-DO-01").getMac());
        assertNull(deviceDao.findByMac("AA:00:00:00:00:09"));

        // The update changes only the name and temp mode, so the fields the listings below depend
        // on stay as created.
        a.setName("tank 1");
        a.setTempMode(0);
        deviceDao.update(a);
        DeviceModel stored = deviceDao.findByMac("AA:00:00:00:00:01");
        assertEquals("tank 1", stored.getName());
        assertEquals(0, stored.getTempMode());

        // not held and auto save on
        assertEquals(macs(a), macs(deviceDao.findList()));
        // newest update first
        assertEquals(macs(b, a, c), macs(deviceDao.findAllList()));
        // online first, then latest online time
        assertEquals(macs(c, a, b), macs(deviceDao.findAllList2()));

        // delete takes the row id, not the MAC.
        deviceDao.delete(b.getId());
        assertNull(deviceDao.findByMac("AA:00:00:00:00:02"));
        deviceDao.deleteAll();
        assertTrue(deviceDao.findAllList().isEmpty());
    }

    @Test
    public void readings() {
        DeviceDataDao deviceDataDao = new DeviceDataDao(context);
        // Four readings make three distinct day and device pairs: device 01 on day 19000 twice,
        // device 02 on day 19000, and device 01 on day 19001, which lists first.
        deviceDataDao.create(reading("AA:00:00:00:00:01", 19000, 1000));
        deviceDataDao.create(reading("AA:00:00:00:00:01", 19000, 500));
        deviceDataDao.create(reading("AA:00:00:00:00:02", 19000, 700));
        deviceDataDao.create(reading("AA:00:00:00:00:01", 19001, 2000));

        // one row per day and device, latest day first
        List<DeviceDataModel> days = deviceDataDao.findDateByDeviceList();
        assertEquals(3, days.size());
        assertEquals(19001, days.get(0).getDayTime());
        assertEquals(19000, days.get(2).getDayTime());

        // one device's day, oldest first
        List<DeviceDataModel> day = deviceDataDao.findListByDateAndeDevice(19000, "AA:00:00:00:00:01");
        assertEquals(2, day.size());
        assertEquals(500, day.get(0).getAddTime());
        assertEquals(1000, day.get(1).getAddTime());

        // The first row is updated in place and the day is read again; the change shows on the
        // same row, still first by add time.
        DeviceDataModel first = day.get(0);
        first.setData(7.01);
        deviceDataDao.update(first);
        assertEquals(7.01, deviceDataDao.findListByDateAndeDevice(19000, "AA:00:00:00:00:01").get(0).getData(), 0);

        deviceDataDao.deleteAll();
        assertTrue(deviceDataDao.findDateByDeviceList().isEmpty());
    }

    private static DeviceModel device(String mac, String name, int hold, int autoSave, long updateTime, int online, long onlineTime) {
        DeviceModel device = new DeviceModel();
        device.setMac(mac);
        device.setName(name);
        device.setType(1);
        device.setHold(hold);
        device.setAutoSave(autoSave);
        device.setUpdateTime(updateTime);
        device.setOnline(online);
        device.setOnlineTime(onlineTime);
        return device;
    }

    private static DeviceDataModel reading(String mac, long dayTime, long addTime) {
        DeviceDataModel data = new DeviceDataModel();
        data.setMac(mac);
        data.setName(mac);
        data.setType(1);
        data.setData(7.0);
        data.setTemperature(25.0);
        data.setDayTime(dayTime);
        data.setAddTime(addTime);
        return data;
    }

    /**
     * Ends each MAC with a space, so equal strings mean the same MACs in the same order.
     */
    private static String macs(DeviceModel... devices) {
        return macs(java.util.Arrays.asList(devices));
    }

    private static String macs(List<DeviceModel> devices) {
        StringBuilder builder = new StringBuilder();
        for (DeviceModel device : devices) {
            builder.append(device.getMac()).append(' ');
        }
        return builder.toString();
    }
}
