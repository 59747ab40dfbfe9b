// Stand-in for outside hardware: the ACS ACR1255U-J1 BLE card reader, played under Robolectric's Bluetooth shadows.
package stubs.reader;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The reader's side of the GATT link. Host messages arrive on FFF1 in 20-byte writes as
 * {@code 05 LEN(2) payload XOR 0A}; replies go out as FFF2 notifications in the same framing.
 * The payload is a CCID frame {@code TYPE LEN(2) 00 SEQ STATUS CHK body}; after the mutual
 * authentication under the master key it is AES-128-CBC (IV 0, FF padding) under the session key.
 *
 * <p>Use: {@code install(context)}, start the app's scan, {@code advertise()}, idle the main
 * looper (the device then reports the connection), and so on; {@code cardTapped} and
 * {@code disconnect} act as the card and the radio.
 */
public class ReaderDevice {
    private static final UUID CCCD = uuid(0x2902);
    private static final UUID FFF1 = uuid(0xFFF1);
    private static final UUID FFF2 = uuid(0xFFF2);
    private static final UUID BATTERY = uuid(0x2A19);
    private static final byte[] SLEEP = {(byte) 0xE0, 0, 0, 0x48, 0x04};
    private static final byte[] POLL = {(byte) 0xE0, 0, 0, 0x40, 0x01};
    private static final byte[] UID_APDU = {(byte) 0xFF, (byte) 0xCA, 0, 0, 0};

    private final String mac;
    private final byte[] masterKey;
    private final SecureRandom random = new SecureRandom();
    private BluetoothAdapter adapter;
    private BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic fff2;
    private final ByteArrayOutputStream incoming = new ByteArrayOutputStream();
    private final ArrayDeque<byte[]> outbox = new ArrayDeque<>();
    private int writeDepth;
    private boolean delivering;
    private boolean linked;
    private byte[] rnb;
    private byte[] sessionKey;
    private byte[] nextSessionKey;
    private byte[] uid;
    private byte[] atr;

    public ReaderDevice(String mac, byte[] key) {
        this.mac = mac;
        this.masterKey = key.clone();
    }

    private static UUID uuid(int shortUuid) {
        return UUID.fromString(String.format("%08X-0000-1000-8000-00805F9B34FB", shortUuid));
    }

    /** Turns Bluetooth on and answers GATT connections to {@code mac}. */
    public BluetoothDevice install(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
        return device;
    }

    /** Sends one advertisement to every running LE scan. */
    public void advertise() {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
            // Every advertisement reaches the scan callbacks with a fixed RSSI of -60 and an empty
            // scan record, whereas a real reader's advertisement carries its advertising data.
            cb.onLeScan(device, -60, new byte[0]);
        }
    }

    /** A card comes into the field: sends the card-present frame; later UID and power-on replies use these. */
    public synchronized void cardTapped(byte[] uid, byte[] atr) {
        this.uid = uid.clone();
        this.atr = atr.clone();
        if (linked) {
            send(frame(0x50, 0, 0x03, null));
            deliver();
        }
    }

    /** The link drops (out of range / powered off): the app sees STATE_DISCONNECTED with GATT status 8. */
    public synchronized void disconnect() {
        linked = false;
        shadowOf(device).simulateGattConnectionChange(8, BluetoothProfile.STATE_DISCONNECTED);
    }

    private synchronized void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        app = shadowOf(gatt).getGattCallback();
        shadowOf(gatt).setGattCallback(new Link());
        incoming.reset();
        outbox.clear();
        rnb = null;
        sessionKey = null;
        nextSessionKey = null;
        linked = true;
        BluetoothGattService info = new BluetoothGattService(uuid(0x180A), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (int c : new int[] {0x2A23, 0x2A24, 0x2A25, 0x2A26, 0x2A27, 0x2A29}) {
            BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(uuid(c),
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // Every device-information value except the model number is the fixed string "1", not
            // the reader's real identification data.
            ch.setValue(c == 0x2A24 ? "ACR1255U-J1" : "1");
            info.addCharacteristic(ch);
        }
        BluetoothGattService battery = new BluetoothGattService(uuid(0x180F), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic level = notifying(BATTERY,
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        // The battery level is fixed at 87 and nothing here ever notifies a change, unlike a real
        // reader, whose level falls as it runs.
        level.setValue(new byte[] {87});
        battery.addCharacteristic(level);
        BluetoothGattService ccid = new BluetoothGattService(uuid(0xFFF0), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        ccid.addCharacteristic(new BluetoothGattCharacteristic(FFF1,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        fff2 = notifying(FFF2, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
        ccid.addCharacteristic(fff2);
        for (BluetoothGattService s : new BluetoothGattService[] {info, battery, ccid}) {
            shadowOf(gatt).addDiscoverableService(s);
        }
        shadowOf(gatt).allowCharacteristicNotification(level);
        shadowOf(gatt).allowCharacteristicNotification(fff2);
        // a real link comes up a moment after connectGatt returns
        new Handler(Looper.getMainLooper()).post(() -> shadowOf(gatt).notifyConnection(mac));
    }

    private BluetoothGattCharacteristic notifying(UUID id, int properties) {
        BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(id, properties, BluetoothGattCharacteristic.PERMISSION_READ);
        ch.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        return ch;
    }

    /** Sits between the shadow GATT and the app's callback. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            synchronized (ReaderDevice.this) {
                byte[] chunk = ch.getValue(); // the next write overwrites it, so read it first
                writeDepth++;
                try {
                    if (linked && FFF1.equals(ch.getUuid())) {
                        received(chunk);
                    }
                    app.onCharacteristicWrite(g, ch, status);
                } finally {
                    writeDepth--;
                }
                if (writeDepth == 0) {
                    deliver();
                }
            }
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            app.onDescriptorWrite(g, d, status);
        }
    }

    /** Sends queued notifications; replies to writes made meanwhile join the queue. */
    private void deliver() {
        if (delivering) {
            return;
        }
        delivering = true;
        try {
            while (linked && !outbox.isEmpty()) {
                byte[] piece = outbox.poll();
                fff2.setValue(piece);
                // Notifications reach the app whether or not it has enabled them by writing the
                // CCCD descriptor, whereas a GATT server sends notifications only to a client that
                // has enabled them there.
                app.onCharacteristicChanged(gatt, fff2, piece);
            }
        } finally {
            delivering = false;
        }
    }

    private void received(byte[] chunk) {
        incoming.write(chunk, 0, chunk.length);
        byte[] msg = incoming.toByteArray();
        if (msg.length < 3 || msg.length < (((msg[1] & 0xFF) << 8) | (msg[2] & 0xFF)) + 5) {
            return;
        }
        incoming.reset();
        int len = ((msg[1] & 0xFF) << 8) | (msg[2] & 0xFF);
        if (msg[0] != 0x05 || xor(msg, 1, len + 2) != msg[len + 3] || msg[len + 4] != 0x0A) {
            return;
        }
        byte[] ccid = Arrays.copyOfRange(msg, 3, 3 + len);
        if (sessionKey != null) {
            ccid = aes(Cipher.DECRYPT_MODE, sessionKey, ccid);
        }
        int bodyLen = ((ccid[1] & 0xFF) << 8) | (ccid[2] & 0xFF);
        byte[] body = Arrays.copyOfRange(ccid, 7, 7 + bodyLen);
        int type = ccid[0] & 0xFF;
        int seq = ccid[4] & 0xFF;
        if (type == 0x6B) {
            byte[] reply = escape(body);
            send(reply == null ? frame(0x83, seq, 0x40, null) : frame(0x83, seq, 0, reply));
            if (nextSessionKey != null) { // the last authentication reply itself goes out in plain text
                sessionKey = nextSessionKey;
                nextSessionKey = null;
            }
        } else if (sessionKey == null) {
            send(frame(0x80, seq, 0x40, null));
        } else if (type == 0x6F) {
            byte[] reply = Arrays.equals(body, UID_APDU) && uid != null ? concat(uid, new byte[] {(byte) 0x90, 0})
                    : new byte[] {0x6A, (byte) 0x81};
            send(frame(0x80, seq, 0, reply));
        } else if (type == 0x62) {
            send(atr != null ? frame(0x80, seq, 0, atr) : frame(0x80, seq, 0x42, null));
        } else {
            send(frame(0x80, seq, 0x40, null));
        }
    }

    /** Escape replies; null when the command is refused. */
    private byte[] escape(byte[] cmd) {
        byte[] head = {(byte) 0xE1, 0, 0, cmd.length > 3 ? cmd[3] : 0, 0};
        if (cmd.length == 5 && cmd[3] == 0x45) {
            sessionKey = null;
            rnb = new byte[16];
            random.nextBytes(rnb);
            return concat(head, aes(Cipher.ENCRYPT_MODE, masterKey, rnb));
        }
        if (cmd.length == 37 && cmd[3] == 0x46 && rnb != null) {
            // the host sent CBC-decrypt(RNA || RNB); encrypting it back gives RNA || RNB
            byte[] plain = aes(Cipher.ENCRYPT_MODE, masterKey, Arrays.copyOfRange(cmd, 5, 37));
            if (!Arrays.equals(Arrays.copyOfRange(plain, 16, 32), rnb)) {
                rnb = null;
                return null;
            }
            byte[] rna = Arrays.copyOfRange(plain, 0, 16);
            byte[] reply = concat(head, aes(Cipher.ENCRYPT_MODE, masterKey, rna));
            nextSessionKey = concat(Arrays.copyOfRange(rnb, 0, 8), Arrays.copyOfRange(rna, 0, 8));
            rnb = null;
            return reply;
        }
        if (sessionKey != null && Arrays.equals(cmd, SLEEP)) {
            return new byte[] {(byte) 0xE1, 0, 0, 0, 0x01, 0x04};
        }
        if (sessionKey != null && Arrays.equals(cmd, POLL)) {
            return new byte[] {(byte) 0xE1, 0, 0, 0x40, 0x01};
        }
        return null;
    }

    /** CCID frame TYPE LEN(2) 00 SEQ STATUS CHK body. */
    private static byte[] frame(int type, int seq, int status, byte[] body) {
        int n = body == null ? 0 : body.length;
        byte[] f = new byte[7 + n];
        f[0] = (byte) type;
        f[1] = (byte) (n >> 8);
        f[2] = (byte) n;
        f[4] = (byte) seq;
        f[5] = (byte) status;
        if (n > 0) {
            System.arraycopy(body, 0, f, 7, n);
        }
        f[6] = (byte) (xor(f, 0, 6) ^ xor(f, 7, n));
        return f;
    }

    /** Wraps a CCID frame (encrypted once authenticated) as 05 LEN(2) payload XOR 0A in 20-byte notifications. */
    private void send(byte[] ccid) {
        if (sessionKey != null) {
            byte[] padded = Arrays.copyOf(ccid, (ccid.length + 15) / 16 * 16);
            Arrays.fill(padded, ccid.length, padded.length, (byte) 0xFF);
            ccid = aes(Cipher.ENCRYPT_MODE, sessionKey, padded);
        }
        byte[] msg = new byte[ccid.length + 5];
        msg[0] = 0x05;
        msg[1] = (byte) (ccid.length >> 8);
        msg[2] = (byte) ccid.length;
        System.arraycopy(ccid, 0, msg, 3, ccid.length);
        msg[msg.length - 2] = xor(msg, 1, ccid.length + 2);
        msg[msg.length - 1] = 0x0A;
        for (int i = 0; i < msg.length; i += 20) {
            outbox.add(Arrays.copyOfRange(msg, i, Math.min(i + 20, msg.length)));
        }
    }

    private static byte xor(byte[] a, int from, int count) {
        byte x = 0;
        for (int i = from; i < from + count; i++) {
            x ^= a[i];
        }
        return x;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        byte[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private static byte[] aes(int mode, byte[] key, byte[] data) {
        try {
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            c.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
            return c.doFinal(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
