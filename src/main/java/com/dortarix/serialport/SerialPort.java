/*
 * Opens a serial port device and switches its power on the handheld models this class recognises,
 * choosing each step from Build.MODEL. A caller can get the path from getSerialPath, power the
 * hardware with setDevicePower, then construct an instance whose input and output streams share
 * the one descriptor returned by the native open. Power is switched per model by different routes:
 * hidden system services reached by reflection, a content provider call, the platform
 * SerialManager, broadcasts, or native control calls. Some routes log and swallow failures, others
 * raise IOException, and unlisted models get a RuntimeException.
 */
package com.dortarix.serialport;

import android.content.Context;
import android.content.Intent;
import android.hardware.SerialManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.bramelio.IBramelioDevice;
import com.weldazo.IMmiDevice;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidParameterException;

/**
 * Provides access to a serial port.
 */
public class SerialPort {

    private static final String TAG = "serial_port";

    /* Delay between toggling EMSH-WO on/off. */
    private static final int EMSH_REQUEST_DELAY = 600;

    /**
     * Descriptor returned by the native open; both streams below wrap this same descriptor, so
     * reads and writes go to one open port.
     */
    private final FileDescriptor mFd;
    private final FileInputStream mFileInputStream;
    private final FileOutputStream mFileOutputStream;

    static {
        // Loads the native serial_port library when the class is first initialised; every native
        // method here depends on it and would fail with UnsatisfiedLinkError without it.
        System.loadLibrary("serial_port");
    }

    /**
     * The default path depends on the Android level (ttyS0 from API 26, otherwise ttyMT3) and the
     * matched models override it. For example an unlisted model on API 28 gets /dev/ttyS0, even
     * though setDevicePower would reject that same model.
     */
    public static String getSerialPath() {
        String device = android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? "/dev/ttyS0" : "/dev/ttyMT3";
        if ("NAUTIZ_X6".equals(Build.MODEL) || "NAUTIZ_X6P".equals(Build.MODEL) || "ALGIZ_RT8".equals(Build.MODEL)) {
            device = "/dev/ttyHSL1";
        } else if ("Nautiz X81".equals(Build.MODEL)) {
            device = "/dev/ttyS1";
        } else if ("Nautiz X21".equals(Build.MODEL) || "NX21EE".equals(Build.MODEL)) {
            device = "/dev/ttyHS1";
        } else if ("X6 Pro".equals(Build.MODEL)) {
            device = "/dev/ttyHS1";
        }
        return device;
    }

    /**
     * Power the device's port on or off.
     */
    public static void setDevicePower(Context context, boolean power) throws IOException {
           // Passes isWO as true, so the broadcast step in setNx2PowerState is allowed whenever
           // power is turned on.
           setDevicePower(context, power, true);
    }

    /**
     * Dispatches on the exact Build.MODEL string to the routine for that hardware; isWO is used by
     * only one branch. Any other model throws an unchecked RuntimeException rather than
     * IOException, so callers catching only IOException will not catch it.
     */
    public static void setDevicePower(Context context, boolean power, boolean isWO) throws IOException {
        if ("NAUTIZ_X6".equals(Build.MODEL)) {
           setNx6PowerState(power);
        } else if ("NAUTIZ_X6P".equals(Build.MODEL)) {
            setNx6pPowerState(power);
        } else if ("ALGIZ_RT8".equals(Build.MODEL)) {
            setNx6pPowerState(power);
        } else  if ("NAUTIZ_X2".equals(Build.MODEL) || "Nautiz X2".equals(Build.MODEL)) {
            setNx2PowerState(context, power, isWO);
        } else if ("Nautiz X81".equals(Build.MODEL)) {
            setNx81PowerState(context, power);
        } else if ("Nautiz X21".equals(Build.MODEL) || "NX21EE".equals(Build.MODEL)) {
            setX21PowerState(context, power);
        } else if ("X6 Pro".equals(Build.MODEL)) {
            setX6ProPowerState(context, power);
        } else {
            throw new RuntimeException("Library does not support device \"" + Build.MODEL + "\"");
        }
    }

    private static void setNx2PowerState(Context context, boolean power, boolean isWO) {
        // Only when turning power on, with isWO set, on the one matching model at API 26 or later,
        // two broadcasts go out first: arg1 1, then arg1 0, each followed by the delay.
        if (power &&
            isWO &&
            Build.MODEL.equals("Nautiz X2") &&
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.i(TAG, "setNx2PowerState: EMSH-WO for " + Build.DISPLAY);
            Intent intent_wo_enable = new Intent("android.intent.extra.EMSH_REQUEST");
            intent_wo_enable.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
            intent_wo_enable.putExtra("arg1", 1);
            context.sendBroadcast(intent_wo_enable);
            SystemClock.sleep(EMSH_REQUEST_DELAY);
            Intent intent_wo_disable = new Intent("android.intent.extra.EMSH_REQUEST");
            intent_wo_disable.putExtra("cmd", "emsh.REQUEST_ENABLE_EMSH_SERVICE");
            intent_wo_disable.putExtra("arg1", 0);
            context.sendBroadcast(intent_wo_disable);
            SystemClock.sleep(EMSH_REQUEST_DELAY);
        }

        // Runs on every call: native setPower with 23 for on or 24 for off, then UART port 2 only
        // from API 26, then UART port 3, in that order.
        setPower(power ? 23 : 24);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setPortPower(2, power);
        }
        setPortPower(3, power);
    }

    private static void setNx6PowerState (boolean power) {
        try {
            // ServiceManager is a hidden platform class, so its static getService is reached by
            // reflection with a null receiver, and the returned binder is wrapped by the AIDL
            // stub.
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "lovd_device");
            IBramelioDevice iBramelioDevice = IBramelioDevice.Stub.asInterface(binder);
            iBramelioDevice.writeToFile("/sys/class/ext_dev/function/ext_dev_3v3_enable", power ? "1" : "0");
            iBramelioDevice.writeToFile("/sys/class/ext_dev/function/ext_dev_5v_enable", power ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get system service,is System ready?");
        }
    }

    /**
     * Reads a node through the mmi_device service; any failure, including reflection errors and
     * remote exceptions, is rethrown as an IOException with a fixed message.
     */
    public static String readNx6pBackNode(String args) throws IOException {
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "mmi_device");
            IMmiDevice iMmiDevice = IMmiDevice.Stub.asInterface(binder);
            return iMmiDevice.readBackNode(args);
        } catch (Exception e) {
            Log.e("IQUE", "can not get mmi_device service,is System ready?");
            throw new IOException("can not get mmi_device service,is System ready?");
        }
    }

    /**
     * Writes res to path through the same service, with the same error conversion as
     * readNx6pBackNode.
     */
    public static void setNx6pBackNode(String path, String res) throws IOException {
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod(
                "getService",String.class).invoke(null, "mmi_device");
            IMmiDevice iMmiDevice = IMmiDevice.Stub.asInterface(binder);
            iMmiDevice.writeForBackNode(path,res);
        } catch (Exception e) {
            Log.e("IQUE", "can not get mmi_device service,is System ready?");
            throw new IOException("can not get mmi_device service,is System ready?");
        }
    }

    /**
     * Same reflection route as setNx6PowerState but through mmi_device, writing the 5V node before
     * the 3V3 node; errors are logged and swallowed.
     */
    private static void setNx6pPowerState(boolean power) {
        try {
            IBinder binder = (IBinder) Class.forName("android.os.ServiceManager").getMethod("getService", String.class).invoke(null, "mmi_device");
            IMmiDevice iMmiDevice = IMmiDevice.Stub.asInterface(binder);
            iMmiDevice.writeForBackNode("/sys/class/ext_dev/function/ext_dev_5v_enable", power ? "1" : "0");
            iMmiDevice.writeForBackNode("/sys/class/ext_dev/function/ext_dev_3v3_enable", power ? "1" : "0");
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get mmi_device service,is System ready?");
        }
    }

    /**
     * Uses the platform SerialManager to put the fixed ttyS1 port in RS232 mode for on and
     * power-off mode for off; errors are logged, not thrown.
     */
    private static void setNx81PowerState(Context context, boolean power) {
        try {
            SerialManager serialManager = (SerialManager) context.getSystemService(Context.SERIAL_SERVICE);
            serialManager.setSerialMode("/dev/ttyS1",power?SerialManager.SERIAL_MODE.MODE_RS232:SerialManager.SERIAL_MODE.MODE_POWER_OFF);
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("IQUE", "can not get serial service,is System ready?");
        }
    }
    /**
     * Picks the content provider authority by Build.MANUFACTURER, ignoring case. The IOException
     * for an unknown manufacturer is caught by the catch below and rethrown with a prefix, giving
     * "Failed to access control port. Unsupported device " followed by the manufacturer.
     */
    private static void setX21PowerState(Context context, boolean enabled) throws IOException {
        String backNode = "/sys/class/extbd_ctrl/extbd_pwren";
        try {
            if ("Handheld".equalsIgnoreCase(Build.MANUFACTURER)) {
                writeDevicePowerNode(context, "content://com.dortarix.devtools.device",
                                     backNode, enabled);
            } else if ("Selveno".equalsIgnoreCase(Build.MANUFACTURER)) {
                writeDevicePowerNode(context, "content://com.selveno.devtools.device",
                                     backNode, enabled);
            } else {
                throw new IOException("Unsupported device " + Build.MANUFACTURER);
            }
        } catch (Exception e) {
            Log.e("WriteNode", e.getMessage(), e);
            throw new IOException("Failed to access control port. " + e.getMessage());
        }
    }

    /**
     * Switches two nodes through the provider, the 5V one first; if the first call throws, the
     * second is not attempted. The thrown IOException carries only a fixed message, with the cause
     * logged.
     */
    private static void setX6ProPowerState(Context context, boolean enabled) throws IOException {
        try {
            writeDevicePowerNode(context, "content://com.selveno.devtools.device",
                                 "sys/devices/platform/soc/soc:pogo-gpios/ext_dev_5v_enable", enabled);
            writeDevicePowerNode(context, "content://com.selveno.devtools.device",
                                 "sys/devices/platform/soc/soc:pogo-gpios/ext_dev_vbat_enable", enabled);
        } catch (Exception e) {
            Log.e("WriteNode", e.getMessage(), e);
            throw new IOException("Failed to access control port");
        }
    }

    /**
     * Asks the provider at the given content URI to run setNodePower with the node path and the
     * powerOn flag. A null result or one without an error key counts as success; otherwise the
     * Exception stored under error is rethrown to the caller.
     */
    private static void writeDevicePowerNode(Context context,
                                             String authority,
                                             String node,
                                             boolean enable)
        throws Exception
    {
        Bundle extras = new Bundle();
        extras.putString("node", node);
        extras.putBoolean("powerOn", enable);
        Bundle result = context.getContentResolver().call(Uri.parse(authority), "setNodePower", null, extras);
        if (result != null && result.containsKey("error")) {
            Exception exception = (Exception) result.getSerializable("error");
            if (exception != null) {
                throw exception;
            }
        }
    }

    /**
     * In IOCTL each off code is its on code plus one, so off is built by incrementing. Example:
     * port 3 off gives 0x30+1 = 0x31 (UART3_DISABLE) and 0x32+1 = 0x33 (UART3_PMU_OFF), each sent
     * with value 0.
     */
    private static void setPortPower(int port, boolean power) {
        int pmuControl;
        int enableControl;

        switch (port) {
        case 2:
            enableControl = IOCTL.IOCTL_EXT_UART2_ENABLE;
            pmuControl = IOCTL.IOCTL_EXT_UART2_PMU_ON;
            break;
        case 3:
            enableControl = IOCTL.IOCTL_EXT_UART3_ENABLE;
            pmuControl = IOCTL.IOCTL_EXT_UART3_PMU_ON;
            break;
        default:
            // InvalidParameterException is unchecked, so a bad port escapes setDevicePower without
            // being declared.
            throw new InvalidParameterException("Only port 2 or 3 can be controlled");
        }

        if (!power) {
            enableControl++;
            pmuControl++;
        }

        Log.d(TAG, "setPortPower: ioctl("
                + IOCTL.getName(enableControl)
                + ", "
                + (power ? 1 : 0) + ")");
        // The enable control is issued before the PMU control, both with the same 0 or 1 value.
        setControl(enableControl, power ? 1 : 0);
        Log.d(TAG, "setPortPower: ioctl("
                + IOCTL.getName(pmuControl)
                + ", "
                + (power ? 1 : 0) + ")");
        setControl(pmuControl, power ? 1 : 0);
    }

    /**
     * Control codes for the native setControl; setPortPower depends on each off code sitting one
     * above its on code.
     */
    public static class IOCTL {
        public static final int IOCTL_EXT_UART2_ENABLE = 0x20;
        public static final int IOCTL_EXT_UART2_DISABLE = 0x21;
        public static final int IOCTL_EXT_UART2_PMU_ON = 0x22;
        public static final int IOCTL_EXT_UART2_PMU_OFF = 0x23;
        public static final int IOCTL_EXT_UART3_ENABLE = 0x30;
        public static final int IOCTL_EXT_UART3_DISABLE = 0x31;
        public static final int IOCTL_EXT_UART3_PMU_ON = 0x32;
        public static final int IOCTL_EXT_UART3_PMU_OFF = 0x33;

        /**
         * Maps a control code to its constant name for logging; codes outside the eight known ones
         * give null.
         */
        public static String getName(int control) {
            switch(control) {
                case IOCTL_EXT_UART2_DISABLE: return "IOCTL_EXT_UART2_DISABLE";
                case IOCTL_EXT_UART2_ENABLE: return "IOCTL_EXT_UART2_ENABLE";
                case IOCTL_EXT_UART2_PMU_OFF: return "IOCTL_EXT_UART2_PMU_OFF";
                case IOCTL_EXT_UART2_PMU_ON: return "IOCTL_EXT_UART2_PMU_ON";
                case IOCTL_EXT_UART3_DISABLE: return "IOCTL_EXT_UART3_DISABLE";
                case IOCTL_EXT_UART3_ENABLE: return "IOCTL_EXT_UART3_ENABLE";
                case IOCTL_EXT_UART3_PMU_OFF: return "IOCTL_EXT_UART3_PMU_OFF";
                case IOCTL_EXT_UART3_PMU_ON: return "IOCTL_EXT_UART3_PMU_ON";
                default: return null;
            }
        }
    }

    /**
     * Rejects a missing file with IOException and an unreadable or unwritable one with the
     * unchecked SecurityException before the native open; baudrate and flags go to open unchanged.
     */
    public SerialPort(File device, int baudrate, int flags) throws IOException {
        /* Check access permission */
        if (!device.exists()) {
            throw new IOException(device + " not found");
        }
        if (!device.canRead() || !device.canWrite()) {
            throw new SecurityException("Can't access " + device);
        }

        mFd = open(device.getAbsolutePath(), baudrate, flags);
        // A null descriptor from native code signals that open failed.
        if (mFd == null) {
            Log.e(TAG, "native open returns null");
            throw new IOException();
        }

        // Both streams are built once over the same descriptor; the getters below return these
        // instances.
        mFileInputStream = new FileInputStream(mFd);
        mFileOutputStream = new FileOutputStream(mFd);
    }

    public native static FileDescriptor open(String path, int baudrate, int flags);

    /**
     * Static native calls work without an instance, which is how setPortPower and setNx2PowerState
     * use them.
     */
    public native static void setControl(int control, int value);

    public native static void setPower(int value);

    public native void close();

    public InputStream getInputStream() {
        return mFileInputStream;
    }

    public OutputStream getOutputStream() {
        return mFileOutputStream;
    }

    /**
     * Set the state of the Request To Send line on the port.
     * Only supported on Nautiz X81 and Nautiz X21.
     */
    public void setRTS(int level) {
        // The first model uses the native call; the second writes level as decimal text, so 1
        // becomes "1", to a sysfs node.
        if ("Nautiz X81".equals(Build.MODEL)) {
            native_set_rts(level);
        } else if ("Nautiz X21".equals(Build.MODEL)) {
            try {
                BufferedWriter bufWriter = new BufferedWriter(new FileWriter(
                        "/sys/class/extbd_ctrl/extbd_pwren"));
                bufWriter.write(String.valueOf(level));
                bufWriter.close();
            } catch (IOException e) {
                // The IOException is wrapped so setRTS can keep an unchecked signature.
                throw new RuntimeException(e);
            }
        } else {
            throw new RuntimeException(
                    "Library does not support setRTS on device \"" + Build.MODEL + "\"");
        }
    }

    /**
     * Instance native method, so it needs a constructed port, unlike the static control calls.
     */
    public native void native_set_rts(int level);
}
