/*
 * Stand-in for the RFID reader module wired to the handheld's serial port (hardware, not here).
 * ShadowSerialPort hands the port's streams to a connection of this reader. The reader takes the
 * bytes the app writes, answers each command as the module would in its own protocol, and sees
 * the tag the run presents (present/remove). Which protocol it speaks follows from the first
 * byte written and the baud rate: 0xAA IdTronic frames, 0x02 Agrident frames, text at 115200
 * baud IDH600 (Radioforce), text at 9600 baud Elatec.
 *
 * A tag is an id and a type. The type is the TagType id (0x40 EM4x02, 0x41 HITAG 1/S, 0x45 FDX-B,
 * 0x46 EM4026, 0x4A HDX, 0x80.. HF); each protocol reports it under its own code, and a reader
 * that has no code for the type does not see the tag. The id is what the reader reports: the hex
 * digits of the id bytes (Elatec, IdTronic, IDH600; for IdTronic FDX-B the reader's 9 or more raw
 * bytes), the digits of the number (Agrident). The memory (HITAG S pages of 4 bytes from page 0)
 * answers page reads.
 */
package com.selveno.rfid.stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class ReaderStandIn {

    private static final String VERSION = "stand-in 1.0";
    // the tag types each protocol knows: TagType id -> the protocol's code or enable bit
    private static final Map<Integer, Integer> IDH600_CODE = Map.of(0x4A, 1, 0x45, 2, 0x40, 3, 0x41, 4);
    private static final Map<Integer, Integer> IDH600_BIT = Map.of(0x4A, 0x01, 0x45, 0x02, 0x40, 0x04, 0x41, 0x08);
    private static final Map<Integer, Integer> AGRIDENT_CODE = Map.of(0x45, 5, 0x4A, 1, 0x46, 2);
    private static final Map<Integer, Integer> AGRIDENT_BIT = Map.of(0x45, 0x02, 0x4A, 0x04, 0x46, 0x08);
    // IdTronic reads one type a command: 0x56, 0x57, 0x58
    private static final int[] IDTRONIC_READ = {0x45, 0x40, 0x41};
    private static final Set<ReaderStandIn> OPEN = new HashSet<>();

    private static String tagId;
    private static int tagType;
    private static byte[] tagMemory;

    /** Puts a tag in the reader's field; its 64 pages read as zeros. */
    public static void present(String id, int type) {
        present(id, type, "00".repeat(256));
    }

    /** Puts a tag in the reader's field with the given memory (hex, pages of 4 bytes). */
    public static void present(String id, int type, String memoryHex) {
        synchronized (OPEN) {
            tagId = id;
            tagType = type;
            tagMemory = hex(memoryHex);
            for (ReaderStandIn reader : OPEN) {
                reader.tagArrived();
            }
        }
    }

    /** Takes the tag out of the field. */
    public static void remove() {
        synchronized (OPEN) {
            tagId = null;
        }
    }

    static ReaderStandIn open(int baudRate) {
        ReaderStandIn reader = new ReaderStandIn(baudRate);
        synchronized (OPEN) {
            OPEN.add(reader);
        }
        return reader;
    }

    static void reset() {
        synchronized (OPEN) {
            OPEN.clear();
            tagId = null;
        }
    }

    private final int baudRate;
    private final ByteArrayOutputStream command = new ByteArrayOutputStream();
    private byte[] pending = new byte[0];
    private int pendingIndex;
    private boolean closed;
    private char protocol;
    // reader state: enabled tag types, properties, auto reporting
    private long enabledTypes;
    private final Map<String, String> properties = new HashMap<>();
    private boolean reporting;

    final InputStream inputStream = new InputStream() {
        @Override
        public int available() throws IOException {
            synchronized (OPEN) {
                checkOpen();
                return pending.length - pendingIndex;
            }
        }

        // The port is opened non-blocking (flags 2050): with nothing waiting a read gives 0 at
        // once, as the handheld's FileInputStream does.
        @Override
        public int read() throws IOException {
            synchronized (OPEN) {
                checkOpen();
                return pendingIndex < pending.length ? pending[pendingIndex++] & 0xFF : 0;
            }
        }

        @Override
        public void close() {
            ReaderStandIn.this.close();
        }
    };

    final OutputStream outputStream = new OutputStream() {
        @Override
        public void write(int b) throws IOException {
            synchronized (OPEN) {
                checkOpen();
                receive((byte) b);
            }
        }

        @Override
        public void close() {
            ReaderStandIn.this.close();
        }
    };

    private ReaderStandIn(int baudRate) {
        this.baudRate = baudRate;
    }

    void close() {
        synchronized (OPEN) {
            closed = true;
            OPEN.remove(this);
        }
    }

    private void checkOpen() throws IOException {
        if (closed) throw new IOException("Stream Closed");
    }

    private void send(byte[] reply) {
        byte[] left = new byte[pending.length - pendingIndex + reply.length];
        System.arraycopy(pending, pendingIndex, left, 0, pending.length - pendingIndex);
        System.arraycopy(reply, 0, left, pending.length - pendingIndex, reply.length);
        pending = left;
        pendingIndex = 0;
    }

    private void receive(byte b) {
        if (protocol == 0) {
            // I IdTronic, A Agrident, R IDH600 (Radioforce), E Elatec; each starts with all its
            // tag types enabled (IdTronic has no setting)
            protocol = b == (byte) 0xAA ? 'I' : b == 0x02 ? 'A' : baudRate == 115200 ? 'R' : 'E';
            enabledTypes = protocol == 'E' ? 0xFFFFFL : protocol == 'R' ? 0x0F : 0x0E;
        }
        command.write(b);
        byte[] c = command.toByteArray();
        switch (protocol) {
            case 'E':
                if (b == '\r') elatec(new String(c, 0, c.length - 1, StandardCharsets.US_ASCII));
                else return;
                break;
            case 'R':
                if (b == '\r') idh600(new String(c, 0, c.length - 1, StandardCharsets.US_ASCII));
                else return;
                break;
            case 'I':
                if (c.length < 3 || c.length < 5 + (c[2] & 0xFF)) return;
                idTronic(c);
                break;
            default:
                // The CRC byte is not escaped, so an ETX ends the frame only where the CRC fits.
                if (b != 0x03 || c.length < 6 || crc8(c, c.length - 2) != c[c.length - 2]) return;
                agrident(c[3] & 0xFF, unescape(c, 4, c.length - 2));
        }
        command.reset();
    }

    private void tagArrived() {
        if (reporting) report();
    }

    private boolean tagSeen(Map<Integer, Integer> bits) {
        return tagId != null && bits.containsKey(tagType) && (bits.get(tagType) & enabledTypes) != 0;
    }

    private void report() {
        if (protocol == 'R' && tagSeen(IDH600_BIT)) {
            send(("D," + IDH600_CODE.get(tagType) + "," + tagId + "\r\n").getBytes(StandardCharsets.US_ASCII));
        } else if (protocol == 'A' && tagSeen(AGRIDENT_BIT)) {
            String type = Integer.toString(AGRIDENT_CODE.get(tagType));
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            body.write(0x23);
            body.write(tagId.length() + 1);
            body.writeBytes(tagId.getBytes(StandardCharsets.US_ASCII));
            body.write(type.length() + 1);
            body.writeBytes(type.getBytes(StandardCharsets.US_ASCII));
            send(agridentFrame(body.toByteArray()));
        }
    }

    private static byte[] page(int page) {
        if (tagId == null || tagType != 0x41 || 4 * page + 4 > tagMemory.length) return null;
        byte[] data = new byte[4];
        System.arraycopy(tagMemory, 4 * page, data, 0, 4);
        return data;
    }

    // Elatec: hex text commands and replies ended by CR; a reply starts with a status byte.
    private void elatec(String text) {
        byte[] cmd = hex(text);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        reply.write(0x00);
        int id = cmd.length < 2 ? -1 : (cmd[0] & 0xFF) << 8 | (cmd[1] & 0xFF);
        if (id == 0x0004) {
            reply.write(VERSION.length());
            reply.writeBytes(VERSION.getBytes(StandardCharsets.US_ASCII));
        } else if (id == 0x0504 || id == 0x0503) {
            // LF mask, then HF mask, each 64 bits little-endian; all HF types are enabled
            long lf = id == 0x0504 ? 0xFFFFFL : enabledTypes;
            for (long mask : new long[] {lf, 0xFFL}) {
                for (int i = 0; i < 8; i++) reply.write((int) (mask >> (8 * i)));
            }
        } else if (id == 0x0502 && cmd.length >= 10) {
            enabledTypes = 0;
            for (int i = 0; i < 8; i++) enabledTypes |= (cmd[2 + i] & 0xFFL) << (8 * i);
        } else if (id == 0x0500) {
            boolean lf = tagType >= 0x40 && tagType <= 0x53;
            boolean hf = tagType >= 0x80 && tagType <= 0x87;
            if (tagId != null && (hf || lf && (enabledTypes >> (tagType & 0x1F) & 1) == 1)) {
                byte[] tag = hex(tagId);
                reply.write(0x01);
                reply.write(tagType);
                reply.write(tag.length * 8);
                reply.write(tag.length);
                reply.writeBytes(tag);
            } else {
                reply.write(0x00);
            }
        } else if (id == 0x0701 && cmd.length >= 3) {
            byte[] data = page(cmd[2] & 0xFF);
            reply.write(data != null ? 0x01 : 0x00);
            if (data != null) reply.writeBytes(data);
        } else {
            reply.reset();
            reply.write(0x01);
        }
        send((hexText(reply.toByteArray()) + "\r").getBytes(StandardCharsets.US_ASCII));
    }

    // IDH600 (Radioforce): text properties ended by CR, replies ended by CR LF.
    private void idh600(String text) {
        String reply = "OK";
        int equals = text.indexOf('=');
        if (text.equals("V?")) {
            reply = VERSION;
        } else if (text.startsWith("R") && text.endsWith("?")) {
            byte[] data = page(Integer.parseInt(text.substring(1, text.length() - 1)));
            reply = data != null ? text.substring(0, text.length() - 1) + "=" + hexText(data) : "ERR=1";
        } else if (text.endsWith("?")) {
            String name = text.substring(0, text.length() - 1);
            String value = name.equals("P81001") ? Long.toString(enabledTypes) : properties.get(name);
            reply = value != null ? name + "=" + value : "ERR=2";
        } else if (text.startsWith("S") && equals > 0) {
            // select: the tag in the field, by its report type and id
            boolean found = tagId != null && text.equals("S" + IDH600_CODE.get(tagType) + "=" + tagId);
            reply = found ? "OK" : "ERR=1";
        } else if (equals > 0) {
            String name = text.substring(0, equals);
            String value = text.substring(equals + 1);
            if (name.equals("P81001")) enabledTypes = Long.parseLong(value);
            properties.put(name, value);
            if (name.equals("F")) reporting = value.equals("1");
        } else if (!text.equals("!") && !text.equals("D")) {
            reply = "ERR=2";
        }
        send((reply + "\r\n").getBytes(StandardCharsets.US_ASCII));
        // F=1 starts a read: a tag already in the field is reported
        if (text.equals("F=1")) report();
    }

    // IdTronic: AA 00 len cmd data xor BB; replies AA 00 len status data xor BB.
    private void idTronic(byte[] frame) {
        int cmd = frame[3] & 0xFF;
        byte[] data = new byte[Math.max(0, (frame[2] & 0xFF) - 1)];
        System.arraycopy(frame, 4, data, 0, data.length);
        int check = 0;
        for (int i = 1; i < frame.length - 2; i++) check ^= frame[i];
        byte[] payload = null;
        if ((byte) check != frame[frame.length - 2]) {
            // a damaged frame gets the error status
        } else if (cmd == 0x51) {
            payload = VERSION.getBytes(StandardCharsets.US_ASCII);
        } else if (cmd >= 0x56 && cmd <= 0x58) {
            // read an FDX-B, EM4x02 or HITAG S id
            payload = tagId != null && tagType == IDTRONIC_READ[cmd - 0x56] ? hex(tagId) : null;
        } else if (cmd == 0x59) {
            payload = tagId != null && tagType == 0x41 && hexText(data).equalsIgnoreCase(tagId) ? new byte[0] : null;
        } else if (cmd == 0x5A && data.length == 1) {
            payload = page(data[0] & 0xFF);
        }
        byte[] body = payload != null ? payload : new byte[0];
        byte[] reply = new byte[6 + body.length];
        reply[0] = (byte) 0xAA;
        reply[2] = (byte) (1 + body.length);
        reply[3] = (byte) (payload != null ? 0x00 : 0x01);
        System.arraycopy(body, 0, reply, 4, body.length);
        for (int i = 1; i < reply.length - 2; i++) reply[reply.length - 2] ^= reply[i];
        reply[reply.length - 1] = (byte) 0xBB;
        send(reply);
    }

    // Agrident: STX FF F0 cmd payload CRC ETX; replies STX F0 FF status cmd payload DLE CRC ETX.
    private void agrident(int cmd, byte[] payload) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(0x06);
        body.write(cmd);
        if (cmd == 0x09) {
            body.writeBytes(VERSION.getBytes(StandardCharsets.US_ASCII));
        } else if (cmd == 0x28 && payload.length == 2) {
            if (payload[0] == 0x33) enabledTypes = payload[1] & 0xFF;
            properties.put(Integer.toString(payload[0]), Integer.toString(payload[1] & 0xFF));
        } else if (cmd == 0x29 && payload.length == 1) {
            body.write(payload[0] == 0x33 ? (int) enabledTypes
                    : Integer.parseInt(properties.getOrDefault(Integer.toString(payload[0]), "0")));
        } else if (cmd == 0x96 && payload.length == 1) {
            reporting = payload[0] == 0x01;
        } else {
            body.reset();
            body.write(0x15);
            body.write(cmd);
        }
        send(agridentFrame(body.toByteArray()));
        if (reporting && cmd == 0x96) report();
    }

    private static byte[] agridentFrame(byte[] body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(0x02);
        frame.write(0xF0);
        frame.write(0xFF);
        for (byte b : body) {
            if (b == 0x02 || b == 0x03 || b == 0x10) frame.write(0x10);
            frame.write(b);
        }
        byte crc = crc8(frame.toByteArray(), frame.size());
        frame.write(0x10);
        frame.write(crc);
        frame.write(0x03);
        return frame.toByteArray();
    }

    // CRC-8, reflected polynomial 0xB8, from 0, over the first count bytes
    private static byte crc8(byte[] bytes, int count) {
        int crc = 0;
        for (int i = 0; i < count; i++) {
            crc ^= bytes[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xB8 : crc >> 1;
            }
        }
        return (byte) crc;
    }

    private static byte[] unescape(byte[] bytes, int from, int to) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = from; i < to; i++) {
            if (bytes[i] == 0x10 && i + 1 < to) i++;
            out.write(bytes[i]);
        }
        return out.toByteArray();
    }

    private static byte[] hex(String text) {
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(text.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String hexText(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) text.append(String.format(Locale.ROOT, "%02X", b));
        return text.toString();
    }
}
