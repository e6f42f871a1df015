package com.ot;

import com.gw.util.android.android.ClickUtils;
import com.ot.common.db.DatabaseHelper;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * Robolectric runs each test in this subclass of the app's Application (found by its name). A phone
 * has one Application per process; here every test has its own, so after each test the serial
 * library's singleton lets go of this one's receiver, DatabaseHelper of this one's database and the
 * double-tap guard of its last tap (each test's clock starts again at the same time).
 */
public class TestRsApplication extends RsApplication implements TestLifecycleApplication {

    @Override
    public void beforeTest(Method method) {
    }

    @Override
    public void prepareTest(Object test) {
    }

    @Override
    public void afterTest(Method method) {
        WCHUARTManager.getInstance().close(this);
        try {
            Field lastClick = ClickUtils.class.getDeclaredField("lastClickTime");
            lastClick.setAccessible(true);
            lastClick.setLong(null, Long.MIN_VALUE / 2);
            Field instance = DatabaseHelper.class.getDeclaredField("instance");
            instance.setAccessible(true);
            if (instance.get(null) != null) {
                ((DatabaseHelper) instance.get(null)).close();
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }
}
