package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Stand-in for the parts of a phone that Robolectric leaves to the test: what Android itself would
 * do for the app before and while it runs. It grants the permissions the manifest asks for, offers
 * USB host and Bluetooth LE and turns the Bluetooth adapter on; bind creates a service for real, so
 * that the app's bindService gets the service's own binder.
 */
public class Host {

    public static void prepare(Application app) {
        PackageManager pm = app.getPackageManager();
        PackageInfo info;
        try {
            info = pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(app).grantPermissions(info.requestedPermissions);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        shadowOf(pm).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static <T extends Service> ServiceController<T> bind(Application app, Class<T> cls) {
        ComponentName name = new ComponentName(app, cls);
        Intent intent = new Intent().setComponent(name);
        ServiceController<T> service = Robolectric.buildService(cls, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(name, service.get().onBind(intent));
        return service;
    }
}
