/*
 * Stand-in for the handheld the app runs on (a device, not here): its model (Build.MODEL, which
 * picks the handheld's modules and power path) and its vendor services that switch the reader's
 * power, each recording the nodes written:
 * - LovdDevice: the ROM's `lovd_device` binder service (IBramelioDevice), used on the NAUTIZ_X6;
 * - MmiDevice: the ROM's `mmi_device` binder service (IMmiDevice), used on the NAUTIZ_X6P;
 * - DeviceTools: the device-tools app's content provider (com.selveno.devtools.device and
 *   com.dortarix.devtools.device) and its setNodePower call, used on the Nautiz X21 and X6 Pro.
 * setUp(model) sets it all up for a run or a test (Robolectric resets these after each test).
 */
package com.selveno.rfid.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.bramelio.IBramelioDevice;
import com.weldazo.IMmiDevice;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowServiceManager;

public final class Handheld {

    private static final Map<String, String> NODES = Collections.synchronizedMap(new LinkedHashMap<>());

    private Handheld() {
    }

    /**
     * Makes this the handheld of the given model (e.g. "NAUTIZ_X6", "Nautiz X21", "X6 Pro"), with
     * no tag at the reader and no node written yet.
     */
    public static void setUp(String model) {
        ShadowBuild.setModel(model);
        ShadowBuild.setManufacturer("Selveno");
        NODES.clear();
        ReaderStandIn.reset();
        ShadowServiceManager.addBinderService("lovd_device", IBramelioDevice.class, new LovdDevice());
        ShadowServiceManager.addBinderService("mmi_device", IMmiDevice.class, new MmiDevice());
        Robolectric.buildContentProvider(DeviceTools.class).create("com.selveno.devtools.device");
        Robolectric.buildContentProvider(DeviceTools.class).create("com.dortarix.devtools.device");
    }

    /**
     * What was switched, in the order first written, each with its last value: power node path ->
     * "1" or "0" (binders, device tools); "setPower", "setControl 0x<ioctl>" and "native_set_rts"
     * -> the value given (SerialPort's native calls).
     */
    public static Map<String, String> nodes() {
        return NODES;
    }

    static void write(String node, String value) {
        NODES.put(node, value);
    }

    static final class LovdDevice extends IBramelioDevice.Stub {
        @Override
        public void writeToFile(String file, String data) {
            write(file, data);
        }

        @Override
        public String readToFile() {
            return null;
        }
    }

    static final class MmiDevice extends IMmiDevice.Stub {
        @Override
        public String readBackNode(String node) {
            return NODES.get(node);
        }

        @Override
        public String readToFile() {
            return null;
        }

        @Override
        public void writeForBackNode(String node, String value) {
            write(node, value);
        }

        @Override
        public void writeToFile() {
        }
    }

    public static final class DeviceTools extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"setNodePower".equals(method)) return super.call(method, arg, extras);
            write(extras.getString("node"), extras.getBoolean("powerOn") ? "1" : "0");
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
