/*
 * Stand-in for SerialPort's native layer: the library serial_port is built for the handheld and
 * is not here. This Robolectric shadow of com.dortarix.serialport.SerialPort (registered in
 * src/test/resources/robolectric.properties, which also has Robolectric instrument the class)
 * loads no library, opens no device file and leads the port's streams to the reader stand-in
 * (ReaderStandIn). The native power switches are recorded in Handheld.nodes().
 */
package com.selveno.rfid.stubs;

import com.dortarix.serialport.SerialPort;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SerialPort.class, isInAndroidSdk = false)
public class ShadowSerialPort {

    private ReaderStandIn reader;

    @Implementation
    protected static void __staticInitializer__() {
        // no System.loadLibrary("serial_port")
    }

    @Implementation
    protected void __constructor__(File device, int baudrate, int flags) {
        reader = ReaderStandIn.open(baudrate);
    }

    @Implementation
    protected InputStream getInputStream() {
        return reader.inputStream;
    }

    @Implementation
    protected OutputStream getOutputStream() {
        return reader.outputStream;
    }

    @Implementation
    protected void close() {
        reader.close();
    }

    @Implementation
    protected static void setControl(int power, int on) {
        Handheld.write("setControl 0x" + Integer.toHexString(power), Integer.toString(on));
    }

    @Implementation
    protected static void setPower(int value) {
        Handheld.write("setPower", Integer.toString(value));
    }

    @Implementation
    protected void native_set_rts(int level) {
        Handheld.write("native_set_rts", Integer.toString(level));
    }
}
