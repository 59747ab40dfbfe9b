/*
 * Runs a smart-card reader over BLE on top of BaseCcidReader. Commands are framed as
 * command-id/length/checksum packets and queued with enqueueWrite. Incoming chunks are joined into
 * whole messages in handleStatus and passed to the listeners by command id. setMasterKey starts a
 * handshake that handleAuthResponse completes. After it succeeds, outgoing packets are encrypted
 * with the session key and wrapped in 0x72 packets, and incoming 0x22 packets are decrypted before
 * dispatch. Card-status payloads in handleData lock or unlock APDU sending, and device-information
 * reads are turned into strings.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Packets of this connection have the following format:
 * <blockquote>
 * <code>
 * Command ID: 1 byte<br/>
 * Length: 2 bytes<br/>
 * &nbsp; &nbsp; lowest byte first<br/>
 * &nbsp; &nbsp; counts Data and Checksum.<br/>
 * Data<br/>
 * Checksum: 1 byte<br/>
 *</code>
 * </blockquote>
 * This connection also supports encryption mode:
 * <blockquote>
 * <code>
 * Encrypted Command ID: 0x22<br/>
 * &nbsp; The rest of the packet is decrypted with the Session Key.<br/>
 *</code>
 * </blockquote>
 * The session key is derived by concatenating first 8-byte of device random and first 8-byte of host random.<br/>
 * Session Key = deviceRandom[0-7]+hostRandom[0-7].
 *
 */
public class SecureBleConnection extends BaseCcidReader {
    /**
     * Device-information service; its four characteristics below are read as strings and reported
     * under the short codes from findCharacteristicIndex.
     */
    private static UUID MAIN_SERVICE_UUID = UUID.fromString("AE44180A-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MODEL_NUMBER_UUID = UUID.fromString("AE442A24-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID SERIAL_NUMBER_UUID = UUID.fromString("AE442A25-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID FIRMWARE_REVISION_UUID = UUID.fromString("AE442A26-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID MANUFACTURER_NAME_UUID = UUID.fromString("AE442A29-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Service whose single characteristic is reported through ValueResultListener as one unsigned
     * byte.
     */
    private static UUID SECOND_SERVICE_UUID = UUID.fromString("AE44180F-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID SECOND_CHAR_NOTIFY_UUID = UUID.fromString("AE442A19-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Service holding the command, response and card-status characteristics that bindServices
     * caches for the data exchange.
     */
    private static UUID THIRD_SERVICE_UUID = UUID.fromString("AE448001-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID RESPONSE_CHAR_UUID = UUID.fromString("AE448002-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID COMMAND_CHAR_UUID = UUID.fromString("AE448003-6E87-DF33-ADB8-51DFD29BE725");
    private static UUID CARD_STATUS_CHAR_UUID = UUID.fromString("AE448004-6E87-DF33-ADB8-51DFD29BE725");

    /**
     * Service groups: each group lists a service UUID followed by its characteristic UUIDs.
     */
    private static final UUID[][] SERVICE_CHARACTERISTICS =
            {
                    {MAIN_SERVICE_UUID, MODEL_NUMBER_UUID, SERIAL_NUMBER_UUID, FIRMWARE_REVISION_UUID, MANUFACTURER_NAME_UUID},
                    {SECOND_SERVICE_UUID, SECOND_CHAR_NOTIFY_UUID},
                    {THIRD_SERVICE_UUID, RESPONSE_CHAR_UUID, COMMAND_CHAR_UUID, CARD_STATUS_CHAR_UUID}
            };

    /**
     * Card-status payload that clears authLocked and is reported as status 1.
     */
    private static final byte[] STATUS_ACK_1 =
            {
                    (byte) 0x50, 0x02
            };
    /**
     * Card-status payload that clears authLocked and is reported as status 2.
     */
    private static final byte[] STATUS_ACK_2 =
            {
                    (byte) 0x50, 0x03
            };
    /**
     * Card-status payload that sets authLocked, so transmitApdu refuses to send until an ACK
     * payload arrives; reported as 0xFF.
     */
    private static final byte[] STATUS_LOCKED =
            {
                    (byte) 0x50, 0x04
            };
    /**
     * Ten 0xFF bytes; a serial-number value equal to this is reported as "No SN assigned" instead
     * of decoded text.
     */
    private static final byte[] UNASSIGNED_SN_BYTES = {(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};

    /**
     * BLE hardware authentication.
     */
    static final class AuthState {
        /**
         * Handshake progress kept in authState: IDLE means no handshake is running, KEY_SENT waits
         * for the 0x20 reply, CHALLENGE_SENT waits for the 0x21 reply.
         */
        public static final int STATE_IDLE = 1;
        public static final int STATE_KEY_SENT = 2;
        public static final int STATE_CHALLENGE_SENT = 3;

        private static final int[] VALUES =
                {
                        STATE_IDLE,
                        STATE_KEY_SENT,
                        STATE_CHALLENGE_SENT
                };

        /**
         * Gets copy of existing values.
         *
         * @return returns copy of existing values
         */
        public static int[] copyValues() {
            // Returns a clone so callers cannot change the shared array.
            return VALUES.clone();
        }

        protected AuthState() {
        }
    }
    /**
     * Receives values passed to handleNotifyStatus.
     */
    private IntResultListener intListener;
    /**
     * Receives the first byte of each value from the second service's characteristic.
     */
    private ValueResultListener valueListener;
    /**
     * Collects the chunks of one message; assemblePacket resets it when a new first chunk arrives,
     * and handleStatus reads it once the message is complete.
     */
    private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    /**
     * Indicates the last packet size.
     */
    private int lastPacketSize;
    /**
     * Indicates number of remaining packets to combine data.
     */
    private int remainingPackets;
    /**
     * Set to true only after a successful challenge check; from then on outgoing commands are
     * wrapped and incoming 0x22 packets are decrypted. reset does not clear it.
     */
    private boolean encrypted;
    /**
     * Copy of the caller's 16-byte key, used in both handshake steps.
     */
    private byte[] masterKey = new byte[16];
    /**
     * 16 bytes: filled from deviceRandom and hostRandom when the handshake succeeds, and used for
     * all later encryption and decryption.
     */
    private byte[] sessionKey = new byte[16];
    private int authState = AuthState.STATE_IDLE;
    /**
     * Filled from the 0x20 reply; its first 8 bytes become the start of the session key.
     */
    private byte[] deviceRandom = new byte[16];
    /**
     * Fresh random bytes for each handshake; the device must return them unchanged in the 0x21
     * reply.
     */
    private byte[] hostRandom = new byte[16];
    private boolean pendingRead;
    private boolean authLocked;

    /**
     * Both constructors point the base class at this device's UUIDs before reset, so the base
     * class uses the right characteristics for notifications and status.
     */
    public SecureBleConnection() {
        super();
        serviceTable = SERVICE_CHARACTERISTICS;
        notifyUuid = SECOND_CHAR_NOTIFY_UUID;
        cardStatusUuid = CARD_STATUS_CHAR_UUID;
        statusUuid = RESPONSE_CHAR_UUID;
        reset();
    }

    SecureBleConnection(final BluetoothGatt gatt, List<BluetoothGattService> services) {
        super(gatt, services);
        serviceTable = SERVICE_CHARACTERISTICS;
        notifyUuid = SECOND_CHAR_NOTIFY_UUID;
        cardStatusUuid = CARD_STATUS_CHAR_UUID;
        statusUuid = RESPONSE_CHAR_UUID;
        reset();
    }

    /**
     * Builds the packet from the class header. Example: a 5-byte value gives dataLen 6 and length
     * 9. Bytes 1 and 2 hold 6 and 0, the data fills bytes 3 to 7, and byte 8 holds the checksum. A
     * null or empty value gives a 4-byte packet with dataLen 1.
     */
    private byte[] buildPacket(byte commandID, byte[] value) {
        int dataLen = 1; // Counts the checksum byte.


        if (value != null && value.length > 0) // At least 1 byte data.
            dataLen += value.length;

        int length = 2/*length*/ + dataLen + 1/*command ID*/;
        byte packet[] = new byte[length];

        // Command
        packet[0] = commandID;
        // The length is written low byte first and counts the data plus the checksum, not the
        // command id or the length bytes themselves.
        packet[1] = (byte) dataLen;
        packet[2] = (byte) (dataLen >> 8);

        if (value != null && value.length > 0)
            System.arraycopy(value, 0, packet, 3, value.length);

        // The checksum covers every byte before it, including the command id and length.
        packet[length - 1] = xorChecksum(packet, 0, length - 1);
        return packet;
    }

    /**
     * Validates packet size and integrity.
     *
     * @param packet the received packet
     * @return returns true if the packet is valid.
     */
    private boolean isValidPacket(byte[] packet) {
        // Four bytes is the smallest frame: command id, two length bytes and the checksum. The
        // length field is not compared with the actual size here.
        if (packet == null || packet.length < 4) {
            return false;
        }

        // Check the checksum.
        if (xorChecksum(packet, 0, packet.length - 1/*except checksum*/) != packet[packet.length - 1]) {
            return false;
        }

        return true;
    }

    /**
     * Joins notification chunks of up to 20 bytes into buffer and returns true only when a whole
     * message is present. The first chunk's length field plus 3 gives the total size. Example: a
     * length field of 40 gives 43 bytes: three chunks, the last one 3 bytes long. Two more calls
     * follow; the middle chunk must be exactly 20 bytes and the last exactly 3. A wrong size
     * returns false and drops the count to zero, so the next chunk is treated as a new message.
     */
    private boolean assemblePacket(byte[] value) {
        byte[] data = value;
        if (remainingPackets == 0) {
            // A first chunk needs at least 3 bytes to hold the command id and length.
            if (data.length <= 2) {
                return false;
            }
            int length = (data[1] & 0xFF) | ((data[2] & 0xFF) << 8);
            length += 3/*command ID + length*/;
            lastPacketSize = length % 20;
            // An exact multiple of 20 means the last chunk is full. Example: a length field of 17
            // gives 20 bytes, so remainingPackets is 1 and the single chunk completes the message.
            if (lastPacketSize == 0) {
                lastPacketSize = 20;
            }
            remainingPackets = length / 20;
            if (lastPacketSize != 20) {
                ++remainingPackets;
            }

            buffer.reset();

            try {
                buffer.write(data);
            } catch (final IOException ignored) {
            }

            // Here the count includes the chunk just stored, so 1 means the message fit in one
            // chunk.
            if (remainingPackets == 1) {
                remainingPackets = 0;
            } else if (remainingPackets > 1) {
                --remainingPackets;
                return false;
            }
        } else if (remainingPackets == 1) {
            remainingPackets = 0;
            if (data.length != lastPacketSize) {
                return false;
            }
            try {
                buffer.write(data);
            } catch (final IOException ignored) {
            }
        } else if (remainingPackets > 1) {
            if (data.length != 20) {
                remainingPackets = 0;
                return false;
            }
            --remainingPackets;
            try {
                buffer.write(data);
            } catch (final IOException ignored) {
            }
            return false;
        }
        return true;
    }

    /**
     * Runs one step of the handshake begun by setMasterKey, chosen by authState. Either step ends
     * with authState back at IDLE, or moves it to CHALLENGE_SENT. The final result reaches
     * authCallback as status 0 for success or 8 for failure. Exceptions from aesDecrypt are
     * ignored, so a failed step leaves the target arrays as they were.
     */
    private void handleAuthResponse(byte[] result) {
        byte[] response = null;
        SecureRandom random = new SecureRandom();
        byte[] challenge = new byte[16 + 16];
        byte[] challengeEnc = new byte[16 + 16];
        byte[] unchallengeEnc = new byte[16];

        switch (authState) {
            case AuthState.STATE_KEY_SENT:
                // Response received containing device random, and sent a challenge containing exchanged random.
                if (isValidPacket(result) && result.length >= 16 + 4 && result[0] == 0x20) {
                    try {
                        aesDecrypt(masterKey, result, 3, 16, deviceRandom, 0);
                    } catch (final GeneralSecurityException ignored) {
                    }
                    // The 32-byte challenge is hostRandom followed by deviceRandom. It is
                    // transformed under the master key and sent as command 0x71.
                    random.nextBytes(hostRandom);
                    System.arraycopy(hostRandom, 0, challenge, 0, hostRandom.length);
                    System.arraycopy(deviceRandom, 0, challenge, hostRandom.length, deviceRandom.length);

                    try {
                        aesDecrypt(masterKey, challenge, 0, 16 + 16, challengeEnc, 0);
                    } catch (final GeneralSecurityException ignored) {
                    }
                    this.authState = AuthState.STATE_CHALLENGE_SENT;
                    response = this.buildPacket((byte) 0x71, challengeEnc);
                    enqueueWrite(response);

                } else {
                    this.authState = AuthState.STATE_IDLE;
                    final ErrorListener errListener = authCallback;
                    if (errListener != null) {
                        errListener.onError(this, 8);
                    }
                }
                break;

            case AuthState.STATE_CHALLENGE_SENT:
                byte status = 8;
                // The 0x21 reply must carry 16 bytes that, after transformation with the master
                // key, equal hostRandom exactly. Otherwise status stays 8 and encryption stays
                // off.
                if (isValidPacket(result) && result.length >= 16 + 4 && result[0] == 0x21) {
                    try {
                        aesDecrypt(masterKey, result, 3, 16, unchallengeEnc, 0);
                    } catch (final GeneralSecurityException ignored) {
                    }
                    // Compare received random from device.
                    if (Arrays.equals(unchallengeEnc, hostRandom)) {
                        // Authentication complete, and derive the session key.
                        System.arraycopy(deviceRandom, 0, sessionKey, 0, 8); // First 8 byte of device random.
                        System.arraycopy(hostRandom, 0, sessionKey, 8, 8); // First 8 byte of host random.
                        this.encrypted = true;
                        status = 0;
                    }
                }
                // The state returns to IDLE whatever the outcome, so a later reply is not taken as
                // a handshake message.
                this.authState = AuthState.STATE_IDLE;
                final ErrorListener errListener = authCallback;
                if (errListener != null) {
                    errListener.onError(this, status);
                }
                break;

            case AuthState.STATE_IDLE:
            default:
                break;
        }
    }

    /**
     * Produce the final data.
     *
     * @param encrypted the encrypted packet
     * @return returns the final data, or null if the packet cannot be decrypted.
     */
    private byte[] decryptPacket(byte[] encrypted) {
        // The payload of an 0x22 packet is itself a full inner packet, possibly followed by
        // padding. After decryption, the inner length field plus 3 gives the size to keep, and the
        // checksum byte is dropped. Example: a 36-byte outer packet gives 32 decrypted bytes. An
        // inner length of 6 keeps 9 bytes. Returns null if decryption fails or fewer than 3 bytes
        // result.
        int keepLen;
        int encryptLen = encrypted.length - 3 /*command ID + length(2 bytes)*/ - 1/*checksum*/;
        byte[] decrypted = new byte[encryptLen];

        try {
            aesDecrypt(sessionKey, encrypted, 3, encryptLen, decrypted, 0);
        } catch (final GeneralSecurityException e) {
            return null;
        }

        if (decrypted.length < 3)
            return null;

        keepLen = (decrypted[1] & 0xFF) | ((decrypted[2] & 0xFF) << 8);
        keepLen += 3/*command ID + length(2 bytes)*/;
        // Decrypted data is only ever trimmed here, never grown, so a length field larger than the
        // data keeps all of it.
        if (keepLen < decrypted.length)
            encryptLen = keepLen;

        byte[] resultData = new byte[encryptLen];
        System.arraycopy(decrypted, 0, resultData, 0, resultData.length);
        return resultData;
    }

    @Override
    public boolean transmitApdu(byte[] apdu) {
        // While the device reports STATUS_LOCKED, APDUs are refused before the arguments are
        // checked.
        if (authLocked)
            return false;

        if (apdu == null)
            throw new IllegalArgumentException("The APDU is null.");

        if (apdu.length == 0)
            throw new IllegalArgumentException("The APDU length is equal to zero.");

        // Returns false instead of queueing while earlier writes are still pending.
        if (!this.allWritesDone)
            return false;

        // The plain frame is command 0x6f. When encryption is on, the whole frame, header and
        // checksum included, is encrypted and wrapped in a new 0x72 frame.
        byte[] command = buildPacket((byte) 0x6f, apdu);


        if (encrypted) {
            try {
                command = aesEncrypt(sessionKey, command);
            } catch (final GeneralSecurityException e) {
                return false;
            }
            command = buildPacket((byte) 0x72, command);
        }

        enqueueWrite(command);
        return true;
    }

    @Override
    public boolean sendEscape(byte[] escapeCommand) {
        if (escapeCommand == null)
            throw new IllegalArgumentException("The escape command is null.");

        if (escapeCommand.length == 0)
            throw new IllegalArgumentException("The escape command length is equal to zero.");

        if (!this.allWritesDone)
            return false;

        // Same framing as transmitApdu with command 0x6b, but it is not blocked by authLocked.
        byte[] command = buildPacket((byte) 0x6b, escapeCommand);


        if (encrypted) {
            try {
                command = aesEncrypt(sessionKey, command);
            } catch (final GeneralSecurityException e) {
                return false;
            }
            command = buildPacket((byte) 0x72, command);
        }

        enqueueWrite(command);
        return true;
    }

    /**
     * Clears the busy flag under the object lock because other code reading it may synchronize on
     * this object. It also drops queued requests and clears the read and lock flags. Encryption,
     * keys and authState are kept.
     */
    final void reset() {
        synchronized (this) {
            busy = false;
        }

        if (requestQueue != null)
            requestQueue.clear();

        pendingRead = false;
        authLocked = false;
    }

    @Override
    final int findCharacteristicIndex(UUID uuid) {
        if (uuid.compareTo(MODEL_NUMBER_UUID) == 0) {
            return 0x2A24;

        } else if (uuid.compareTo(SERIAL_NUMBER_UUID) == 0) {
            return 0x2A25;

        } else if (uuid.compareTo(FIRMWARE_REVISION_UUID) == 0) {
            return 0x2A26;

        } else if (uuid.compareTo(MANUFACTURER_NAME_UUID) == 0) {
            return 0x2A29;
        }
        return 0;
    }

    @Override
    final void onStepDone() {
        // Tells notificationCallback through onStepError with code 0 once writes are done or the
        // queue is empty.
        if (this.allWritesDone || this.requestQueue.size() == 0) {
            final IdleListener notificationCallback = this.notificationCallback;
            if (notificationCallback != null) {
                notificationCallback.onStepError(self, 0);
            }
        }
    }

    @Override
    final void handleNotifyStatus(int value) {
        final IntResultListener intListener = this.intListener;
        if (intListener != null) {
            intListener.onIntResult(self, value);
        }
    }

    @Override
    final void onCharacteristicDone(final BluetoothGattCharacteristic c, final int status) {
        final UUID uuid = c.getUuid();
        final byte[] value = c.getValue();

        if (pendingRead) {
            pendingRead = false;
        }


        if (uuid == null || value == null || value.length <= 0) {
            return;
        }

        if (uuid.compareTo(SECOND_CHAR_NOTIFY_UUID) == 0) {
            final ValueResultListener valueListener = this.valueListener;
            if (valueListener != null) {
                valueListener.onValueResult(self, value[0] & 0xFF, status);
            }
        } else {
            final CharacteristicListener charListener = this.readCallback;
            if (charListener != null) {
                String strValue = "";

                try {
                    strValue = new String(value, "UTF-8");
                } catch (UnsupportedEncodingException ignored) {
                }
                // An all-0xFF serial number is replaced with a fixed message instead of decoding
                // the raw bytes.
                if (findCharacteristicIndex(uuid) == 0x2A25 && Arrays.equals(UNASSIGNED_SN_BYTES, value))
                    strValue = "No SN assigned";
                if (findCharacteristicIndex(uuid) != 0)
                    charListener.onCharacteristic(self, findCharacteristicIndex(uuid), strValue, status);
            }
        }
    }

    @Override
    final void bindServices(List<BluetoothGattService> services) {
        if (services == null || gatt == null)
            return;

        // Update local cache to new device services / characteristics.
        BluetoothGattService service = gatt.getService(THIRD_SERVICE_UUID);
        if (service != null) {
            commandCharacteristic = service.getCharacteristic(COMMAND_CHAR_UUID);
            statusCharacteristic = service.getCharacteristic(RESPONSE_CHAR_UUID);
            statusUuid = RESPONSE_CHAR_UUID;
            extraCharacteristic = service.getCharacteristic(CARD_STATUS_CHAR_UUID);
        }

        service = gatt.getService(SECOND_SERVICE_UUID);
        if (service != null) {
            batteryCharacteristic = service.getCharacteristic(SECOND_CHAR_NOTIFY_UUID);
            notifyUuid = SECOND_CHAR_NOTIFY_UUID;
        }

        service = gatt.getService(MAIN_SERVICE_UUID);
        if (service != null) {
            service.getCharacteristic(MODEL_NUMBER_UUID);
            service.getCharacteristic(SERIAL_NUMBER_UUID);
            service.getCharacteristic(FIRMWARE_REVISION_UUID);
            service.getCharacteristic(MANUFACTURER_NAME_UUID);

        }

        // The list is filled only when empty, so calling this again does not add duplicates. Its
        // entries are what setNotificationEnabled subscribes to.
        if (characteristics != null && characteristics.size() == 0) {
            if (batteryCharacteristic != null)
                characteristics.add(batteryCharacteristic);

            if (statusCharacteristic != null)
                characteristics.add(statusCharacteristic);

            if (extraCharacteristic != null)
                characteristics.add(extraCharacteristic);
        }
    }

    @Override
    final boolean handleStatus(byte[] data) {
        // Assemble the packet.
        boolean messageReceived = this.assemblePacket(data);
        if (!messageReceived) {
            // Waiting for the rest of message packets.
            return messageReceived;
        }
        finishOperation();

        byte commandId;
        int responseLen, errorCode;
        byte[] apduResponse;
        boolean errResponse;


        // Handshake replies also continue below; their ids 0x20 and 0x21 match no case, so no
        // listener fires for them.
        byte[] result = buffer.toByteArray();

        // Handle authentication related messages.
        if (this.authState != AuthState.STATE_IDLE) {
            this.handleAuthResponse(result);
        }

        commandId = 0;
        responseLen = 0;
        errorCode = 0;
        errResponse = false;
        apduResponse = null;

        if (isValidPacket(result)) // valid packet
        {

            // Encrypted packets are dropped while encryption is off. After decryption, the inner
            // packet's id and data are used, and its checksum is not checked again.
            if (result[0] == 0x22) // encrypted command
            {
                if (this.encrypted) {
                    result = decryptPacket(result);
                    if (result == null || result.length < 4)
                        return messageReceived;
                } else
                    // Incoming encrypted message but encryption is disabled.
                    return messageReceived;
            }

            // The high bit of the id marks an error reply; masking it lets an error and a normal
            // reply reach the same case. Example: 0x92 gives case 0x12 with errResponse true.
            commandId = (byte) (result[0] & 0x7F);
            responseLen = result.length - 3/*Command ID + Length*/ - 1/*Checksum*/;

            if (responseLen == 0) {
                apduResponse = null;
            } else {
                apduResponse = new byte[responseLen];
                System.arraycopy(result, 3, apduResponse, 0, apduResponse.length);
            }

            if ((result[0] & 0x80) != 0) {
                errResponse = true;
            }

            if (errResponse && responseLen > 0) {
                // The first data byte of an error response is the error code.
                errorCode = apduResponse[0] & 0xFF;
            }
        }


        // An invalid packet leaves commandId at 0, so no listener is called. Error replies pass
        // null data with the error code, and 0x14 reports the first data byte as the status.
        switch (commandId) {
            case 0x11: {
                final ProtocolListener protocolListener = this.apduCallback;
                if (protocolListener != null) {
                    protocolListener.onProtocol(this, errResponse ? null : apduResponse, errorCode);
                }
            }
            break;

            case 0x12: {
                final ApduResponseListener apduListener = this.atrCallback;
                if (apduListener != null) {
                    apduListener.onApduResponse(this, errResponse ? null : apduResponse, errorCode);
                }
            }
            break;

            case 0x13: {
                final ResultListener resultListener = this.powerOffCallback;
                if (resultListener != null) {
                    resultListener.onResult(this, errorCode);
                }
            }
            break;

            case 0x14: {
                final SwStatusListener resListener = this.slotStatusCallback;
                if (resListener != null) {
                    int responseStatus = !errResponse && responseLen > 0 ? apduResponse[0] & 0xFF : 0;
                    resListener.onSwStatus(this, responseStatus, errorCode);
                }
            }
            break;

            case 0x15: {
                final RawDataListener rawListener = this.escapeCallback;
                if (rawListener != null) {
                    rawListener.onRawData(this, errResponse ? null : apduResponse, errorCode);
                }
            }
            break;
        }

        return messageReceived;
    }

    @Override
    public boolean setMasterKey(byte[] masterKey) {
        if (masterKey == null)
            throw new IllegalArgumentException("The master key is null.");
        if (masterKey.length != 16)
            throw new IllegalArgumentException("The master key length is not equal to 16.");

        if (!this.allWritesDone)
            return false;

        System.arraycopy(masterKey, 0, this.masterKey, 0, masterKey.length);

        byte[] command;
        this.authState = AuthState.STATE_KEY_SENT;
        command = buildPacket((byte) 0x70, null);
        enqueueWrite(command);
        return true;
    }

    public interface IntResultListener {
        void onIntResult(final BaseCcidReader reader, final int value);
    }

    public interface ValueResultListener {
        void onValueResult(final BaseCcidReader reader, final int value, final int status);
    }

    @Override
    final void handleData(final byte[] statusData) {
        if (statusData == null || statusData.length <= 0) {
            return;
        }

        if (Arrays.equals(STATUS_ACK_1, statusData)) {
            this.authLocked = false;
            final ResponseStatusListener statusListener = this.cardStatusCallback;
            if (statusListener != null)
                statusListener.onResponseStatus(self, 1);

        } else if (Arrays.equals(STATUS_ACK_2, statusData)) {
            this.authLocked = false;
            final ResponseStatusListener statusListener = this.cardStatusCallback;
            if (statusListener != null)
                statusListener.onResponseStatus(self, 0x02);

        } else if (Arrays.equals(STATUS_LOCKED, statusData)) {
            this.authLocked = true;
            final ResponseStatusListener statusListener = this.cardStatusCallback;
            if (statusListener != null) {
                statusListener.onResponseStatus(self, 0xFF);
            }

        }
    }

    @Override
    public boolean setNotificationEnabled(boolean enabled) {
        if (this.enabled) {
            return true;
        }
        if (this.allWritesDone == enabled) {
            return false;
        }
        reset();

        writeIndex = 0;

        if (gatt == null) {
            return false;
        }
        this.enabled = true;
        int successful = 0;
        for (final BluetoothGattCharacteristic c : characteristics) {
            final OutgoingPacket packet = new OutgoingPacket((byte) 1, c, enabled);
            this.requestQueue.add(packet);
            ++successful;
        }
        processQueue();
        return successful == this.characteristics.size();
    }

    @Override
    public boolean powerOn() {
        if (!this.allWritesDone)
            return false;

        byte[] command = buildPacket((byte) 0x62, null);

        if (this.encrypted) {
            try {
                command = aesEncrypt(this.sessionKey, command);
            } catch (final GeneralSecurityException e) {
                return false;
            }
            command = this.buildPacket((byte) 0x72, command);
        }

        enqueueWrite(command);
        return true;
    }

}
