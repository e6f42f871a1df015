package com.ot;

import org.robolectric.TestLifecycleApplication;

import java.lang.reflect.Method;

import cn.zenmerel.uartlib.WCHUARTManager;

/**
 * Robolectric runs each test in this subclass of the app's Application (found by its name). A phone
 * has one Application per process; here every test has its own, so the serial library's singleton
 * lets go of this one's receiver after each test.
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
    }
}
