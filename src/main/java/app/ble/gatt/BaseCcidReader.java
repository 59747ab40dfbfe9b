/*
 * Shared core of the BLE card-reader profiles: it serializes GATT work through one request queue
 * and reacts to the completion callbacks that GattCallbackDispatcher forwards. Callers add
 * OutgoingPacket entries, and processQueue starts the head entry. The write, read and descriptor
 * handlers then advance, retry or drop that entry, and the busy flag keeps one operation in
 * flight. Notification setup is tracked by counting successful descriptor writes against the
 * characteristics list that subclasses fill in bindServices. Subclasses supply the protocol
 * parsing and commands, and this class gives them XOR checksum and AES-CBC helpers.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public abstract class BaseCcidReader
{
    public interface ApduResponseListener
    {
        void onApduResponse(final BaseCcidReader sender, final byte[] data, final int status);
    }

    public interface ErrorListener
    {
        void onError(final BaseCcidReader sender, final int status);
    }

    public interface ResultListener
	{
		void onResult(final BaseCcidReader sender, final int status);
	}

    public interface SwStatusListener
    {
        void onSwStatus(final BaseCcidReader sender, final int sw1, final int sw2);
    }

    public interface ResponseStatusListener
    {
        void onResponseStatus(final BaseCcidReader sender, final int status);
    }

    /**
     * For a failed read, status carries the characteristic's index from findCharacteristicIndex,
     * object is an empty string and error is 1004.
     */
    public interface CharacteristicListener
    {
        void onCharacteristic(final BaseCcidReader sender, final int status, final Object object, final int error);
    }

    /**
     * Receives step error codes from processQueue: 1003 when setCharacteristicNotification fails,
     * and 1000 when the configuration descriptor is missing.
     */
    public interface IdleListener
    {
        void onStepError(final BaseCcidReader sender, final int error);
    }

    public interface RawDataListener
    {
        void onRawData(final BaseCcidReader sender, final byte[] data, final int status);
    }

    public interface ProtocolListener
    {
        void onProtocol(final BaseCcidReader sender, final byte[] data, final int status);
    }

    /**
     * GattCallbackDispatcher routes notifications by these three UUIDs: notifyUuid to
     * handleNotifyStatus, cardStatusUuid to handleData and statusUuid to handleStatus; a null UUID
     * leaves that route unused.
     */
    UUID notifyUuid;
    UUID cardStatusUuid;
    UUID statusUuid;
    /**
     * Becomes true once the count of successful enable writes in writeIndex equals
     * characteristics.size(); a failed descriptor write resets both so counting starts over.
     */
    boolean allWritesDone = false;
    int writeIndex = 0;
    byte[] keyBlock = new byte[16];
    byte[] randomBlock = new byte[16];
    byte[] challengeBlock = new byte[16];
    byte[] responseBlock = new byte[16];
    /**
     * Attempts made for the head request; retryCurrent caps it at 5, and finishOperation resets it
     * whenever the queue advances.
     */
    private int retryCount;
    /**
     * Set while a GATT operation is outstanding so that processQueue starts no other; it is
     * guarded by this object's monitor because callbacks may arrive on another thread.
     */
    protected boolean busy;
    /**
     * Standard Client Characteristic Configuration descriptor, written to switch a
     * characteristic's notifications on or off.
     */
    private static UUID clientConfigUuid = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");
    protected final Queue<PendingCommand> headerQueue = new ConcurrentLinkedQueue<PendingCommand>();
    /**
     * FIFO of pending GATT operations; the head stays in place while it runs, and only
     * finishOperation removes it.
     */
    protected final Queue<OutgoingPacket> requestQueue = new ConcurrentLinkedQueue<OutgoingPacket>();
    BluetoothGatt gatt;
    boolean enabled;
    boolean awaitingAck;
    /**
     * Each row lists a service UUID first, then the characteristic UUIDs that service must expose;
     * GattConnector matches devices against these rows.
     */
    UUID[][] serviceTable;
    BaseCcidReader self;
    int stage;
    /**
     * Characteristics whose notifications must be enabled; its size decides when allWritesDone
     * turns true.
     */
    List<BluetoothGattCharacteristic> characteristics;
    BluetoothGattCharacteristic batteryCharacteristic;
    BluetoothGattCharacteristic commandCharacteristic;
    BluetoothGattCharacteristic statusCharacteristic;
    BluetoothGattCharacteristic extraCharacteristic;

    CharacteristicListener readCallback;
    ProtocolListener apduCallback;
    IdleListener notificationCallback;
    RawDataListener escapeCallback;
    ResponseStatusListener cardStatusCallback;
    SwStatusListener slotStatusCallback;
    ErrorListener authCallback;
    ResultListener powerOffCallback;
    ApduResponseListener atrCallback;

    /**
     * Builds an instance with no connection, as GattConnector uses for its matching templates;
     * processQueue does nothing while gatt is null.
     */
    public BaseCcidReader()
    {
        this.self = this;
        this.characteristics = new ArrayList<BluetoothGattCharacteristic>();
    }

    public abstract boolean setNotificationEnabled(final boolean enable);

    public abstract boolean sendEscape(final byte[] data);

    public abstract boolean transmitApdu(final byte[] data);

    public abstract boolean setMasterKey(final byte[] data);

    public abstract boolean powerOn();

    abstract void onCharacteristicDone(final BluetoothGattCharacteristic ch, final int status);

    abstract void onStepDone();

    abstract boolean handleStatus(final byte[] array);

    abstract void handleData(final byte[] array);

    abstract void handleNotifyStatus(final int status);

    abstract void bindServices(final List<BluetoothGattService> list);

    abstract int findCharacteristicIndex(final UUID uuid);

    /**
     * XORs length bytes starting at offset, e.g. {0x01, 0x03} gives 0x02; a length of 0 gives 0.
     */
    static byte xorChecksum(final byte[] array, final int offset, final int length) {
        byte b = 0;
        for (int i = 0; i < length; ++i) {
            b ^= array[offset + i];
        }
        return b;
    }

    final boolean handleDescriptorWrite(final BluetoothGattDescriptor bluetoothGattDescriptor, final int status) {
        // A failed write restarts the enable count from zero.
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.writeIndex = 0;
            this.allWritesDone = false;
        }
        else {
            final byte[] value = bluetoothGattDescriptor.getValue();
            // Only null or enable values are counted, so a disable write never advances
            // writeIndex; with two characteristics, the second counted write makes writeIndex 2
            // and sets allWritesDone.
            if (value == null || Arrays.equals(value, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                this.allWritesDone = (++this.writeIndex == this.characteristics.size());
                if (this.allWritesDone) {
                    this.awaitingAck = false;
                }
            }
        }
        // Whatever the outcome, the step ends here: finishOperation drops the descriptor request
        // and starts the next one.
        this.onStepDone();
        this.finishOperation();
        return this.allWritesDone;
    }

    /**
     * On success the packet stays at the head, and clearing busy lets processQueue send the next
     * 20-byte slice of the same buffer; a failure goes to retryCurrent.
     */
    final void handleCharacteristicWrite(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        if (bluetoothGattCharacteristic == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.retryCurrent();
        }
        else {
            synchronized (this) {
                this.busy = false;
            }
            this.processQueue();
        }
    }

    final void handleCharacteristicRead(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final int status) {
        if (bluetoothGattCharacteristic == null) {
            return;
        }
        if (status != BluetoothGatt.GATT_SUCCESS) {
            this.retryCurrent();
        }
        else if (!this.allWritesDone) {
            this.awaitingAck = false;
            this.setNotificationEnabled(true);
        }
        else {
            this.onCharacteristicDone(bluetoothGattCharacteristic, status);
            this.finishOperation();
        }
    }

    /**
     * Ends the head operation whatever its result: frees the link, discards the head, resets the
     * retry count and starts the next entry.
     */
    final void finishOperation() {
        synchronized (this) {
            this.busy = false;
        }
        if (this.requestQueue.size() > 0) {
            this.requestQueue.remove();
        }
        this.retryCount = 0;
        this.processQueue();
    }

    /**
     * Resends the head request after a failure, up to 5 times, and a sixth failure drops it
     * through finishOperation; the buffer is rewound so the whole packet goes out again from byte
     * 0.
     */
    private void retryCurrent() {
        if (this.retryCount >= 5) {
            this.finishOperation();
            return;
        }
        ++this.retryCount;
        synchronized (this) {
            this.busy = false;
        }
        final OutgoingPacket outgoingPacket = this.requestQueue.peek();
        if (outgoingPacket != null) {
            outgoingPacket.rewindBuffer();
            this.processQueue();
        }
    }

    /**
     * Queues data for the command characteristic and starts sending it if nothing is in flight.
     */
    final void enqueueWrite(final byte[] array) {
        this.requestQueue.add(new OutgoingPacket((byte)2, array));
        this.processQueue();
    }

    /**
     * Starts only the head request; each completion callback calls back into this method, so
     * requests run one at a time in queue order.
     */
    final void processQueue() {
        if (this.gatt == null) {
            return;
        }
        final OutgoingPacket outgoingPacket = this.requestQueue.peek();
        if (outgoingPacket == null) {
            return;
        }
        // 0: read a characteristic, 1: switch notifications, 2: write data
        switch (outgoingPacket.getType()) {
            case 2: {
                synchronized (this) {
                    // A write is already in flight, and its completion will call this method
                    // again.
                    if (this.busy) {
                        return;
                    }
                    this.busy = true;
                }
                final ByteBuffer buffer = outgoingPacket.getBuffer();
                if (buffer != null && buffer.remaining() > 0) {
                    if (this.gatt == null) {
                        return;
                    }
                    if (this.commandCharacteristic == null) {
                        return;
                    }
                    // at most 20 bytes go out per write
                    final int n = (buffer.remaining() > 20) ? 20 : buffer.remaining();
                    final byte[] array = new byte[n];
                    buffer.get(array, 0, n);
                    this.commandCharacteristic.setValue(array);
                    // Each completed write re-enters processQueue, so a 45-byte packet goes out as
                    // 20, 20 and 5 bytes.
                    this.gatt.writeCharacteristic(this.commandCharacteristic);
                }
                break;
            }
            case 1: {
                synchronized (this) {
                    if (!this.busy) {
                        this.busy = true;
                        if (outgoingPacket.getCharacteristic() == null) {
                            return;
                        }
                        // A false return means the local subscription failed, so error 1003 is
                        // reported and the queue moves to the next request.
                        if (!this.gatt.setCharacteristicNotification(outgoingPacket.getCharacteristic(), outgoingPacket.isEnableNotification())) {
                            if (this.notificationCallback != null) {
                                this.notificationCallback.onStepError(this.self, 1003);
                            }
                            this.finishOperation();
                            return;
                        }
                        // Without the 0x2902 descriptor the peer can't be told to notify, so error
                        // 1000 is reported.
                        final BluetoothGattDescriptor descriptor = outgoingPacket.getCharacteristic().getDescriptor(BaseCcidReader.clientConfigUuid);
                        if (descriptor == null) {
                            if (this.notificationCallback != null) {
                                this.notificationCallback.onStepError(this.self, 1000);
                            }
                            this.finishOperation();
                            return;
                        }
                        if (outgoingPacket.isEnableNotification()) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        }
                        else {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        }
                        // busy stays true until onDescriptorWrite reaches handleDescriptorWrite.
                        this.gatt.writeDescriptor(descriptor);
                    }
                }
                break;
            }
            case 0: {
                synchronized (this) {
                    if (!this.busy) {
                        this.busy = true;
                        if (outgoingPacket.getCharacteristic() == null) {
                            return;
                        }
                        // If the read can't start, no callback will follow, so the request is
                        // reported with error 1004 and dropped here.
                        final boolean readCharacteristic = this.gatt.readCharacteristic(outgoingPacket.getCharacteristic());
                        if (!readCharacteristic) {
                            if (this.readCallback != null) {
                                this.readCallback.onCharacteristic(this.self, this.findCharacteristicIndex(outgoingPacket.getCharacteristic().getUuid()), "", 1004);
                            }
                            this.finishOperation();
                        }
                    }
                }
                break;
            }
            default: {}
        }
    }

	/**
	 * Decrypts inputLen bytes with AES-CBC, a 16-byte zero IV and no padding, writing the result
	 * into ciphertext from ciphertextOffset and returning the byte count; inputLen must be a
	 * multiple of 16, or doFinal throws IllegalBlockSizeException.
	 */
	static int aesDecrypt(final byte[] rawKey, final byte[] input, final int inputOffset, final int inputLen, final byte[] ciphertext, final int ciphertextOffset) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        final SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(input, inputOffset, inputLen, ciphertext, ciphertextOffset);
	}

	/**
	 * Encrypts with the same AES-CBC, zero-IV, no-padding setup as aesDecrypt and returns a new
	 * array of the padded length.
	 */
	final byte[] aesEncrypt(final byte[] rawKey, final byte[] byteArray) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, ShortBufferException {
        // input is zero-padded to a multiple of the 16-byte block size
        final int n = (byteArray.length + 15) / 16 << 4;
        // For example, 17 input bytes give n = 32 with the last 15 bytes zero, and an empty input
        // gives an empty result.
        final byte[] array = new byte[n];
        final byte[] array2 = new byte[n];
        System.arraycopy(byteArray, 0, array, 0, byteArray.length);
        final SecretKeySpec key = new SecretKeySpec(rawKey, "AES");
        final Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(new byte[16]));
        cipher.doFinal(array, 0, n, array2, 0);
        return array2;
    }

    public void setApduCallback(final ProtocolListener apduCallback) {
        this.apduCallback = apduCallback;
    }

    public void setAtrCallback(final ApduResponseListener atrCallback) {
        this.atrCallback = atrCallback;
    }

    public void setAuthCallback(final ErrorListener authCallback) {
        this.authCallback = authCallback;
    }

    public void setCardStatusCallback(final ResponseStatusListener cardStatusCallback) {
        this.cardStatusCallback = cardStatusCallback;
    }

    public void setReadCallback(final CharacteristicListener readCallback) {
        this.readCallback = readCallback;
    }

    public void setNotificationCallback(final IdleListener notificationCallback) {
        this.notificationCallback = notificationCallback;
    }

    public void setEscapeCallback(final RawDataListener escapeCallback) {
        this.escapeCallback = escapeCallback;
    }

    /**
     * gatt and characteristics must be set before bindServices runs, because subclass bindServices
     * reads gatt and fills characteristics.
     */
    BaseCcidReader(final BluetoothGatt gatt, final List<BluetoothGattService> list) {
        this.self = this;
        this.characteristics = new ArrayList<BluetoothGattCharacteristic>();
        this.gatt = gatt;
        this.bindServices(list);
        this.writeIndex = 0;
    }
}
