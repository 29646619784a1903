/*
 * Stand-in for the handheld ROM's android.hardware.SerialManager API (setSerialMode and
 * SERIAL_MODE exist only in that ROM, not in android-all). For the main compile only, never on
 * the run-time class path: the Nautiz X81 branch of SerialPort cannot run here.
 */
package android.hardware;

public class SerialManager {

    public void setSerialMode(String path, SERIAL_MODE mode) {
        throw new UnsupportedOperationException("handheld ROM only");
    }

    public enum SERIAL_MODE { MODE_RS232, MODE_POWER_OFF }
}
