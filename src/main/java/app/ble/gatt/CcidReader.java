/*
 * Drives a Bluetooth LE smart card reader by wrapping CCID-style command frames in a checksummed,
 * length-prefixed message, queued as writes through requestQueue and processQueue. Once
 * authentication succeeds, these messages are AES-CBC encrypted with a session key. Status
 * notifications are rebuilt from 20-byte packets in accumulatePacket, then verified and decrypted
 * in onMessageResponse. They are matched to headerQueue by sequence number and sent to a callback
 * chosen by the pending command type. APDUs longer than 256 bytes, and replies that span several
 * blocks, are handled by the apduState machine in processResponse. Authentication runs
 * setMasterKey, startAuthentication, handlePeripheralResponse, sendAuthResponse, then
 * handlePeripheralResponse again, with authState guarding the order and each step travelling as an
 * escape command.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Fields not declared here, such as headerQueue, requestQueue, allWritesDone, busy, gatt,
 * characteristics and the callback fields, come from BaseCcidReader.
 */
public class CcidReader extends BaseCcidReader {

    /**
     * These are Bluetooth SIG 16-bit assigned numbers expanded onto the Bluetooth base UUID: 180A
     * is the Device Information service and 2A23 to 2A29 are characteristics within it.
     */
    static final UUID deviceInfoService = UUID.fromString("0000180A-0000-1000-8000-00805F9B34FB");
    static final UUID systemIdChar = UUID.fromString("00002A23-0000-1000-8000-00805F9B34FB");
    static final UUID modelNumberChar = UUID.fromString("00002A24-0000-1000-8000-00805F9B34FB");
    static final UUID serialNumberChar = UUID.fromString("00002A25-0000-1000-8000-00805F9B34FB");
    static final UUID firmwareRevisionChar = UUID.fromString("00002A26-0000-1000-8000-00805F9B34FB");
    static final UUID hardwareRevisionChar = UUID.fromString("00002A27-0000-1000-8000-00805F9B34FB");
    static final UUID manufacturerNameChar = UUID.fromString("00002A29-0000-1000-8000-00805F9B34FB");
    /**
     * Battery Service and Battery Level; onCharacteristicDone reads the level as the unsigned
     * first byte of the value.
     */
    static final UUID batteryService = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");
    static final UUID batteryLevelChar = UUID.fromString("00002A19-0000-1000-8000-00805F9B34FB");

    /**
     * bindServices resolves FFF1 as commandCharacteristic and FFF2 as statusCharacteristic, and
     * also sets statusUuid to FFF2.
     */
    private static UUID ccidService = UUID.fromString("0000FFF0-0000-1000-8000-00805F9B34FB");
    private static UUID ccidCommandChar = UUID.fromString("0000FFF1-0000-1000-8000-00805F9B34FB");
    private static UUID ccidStatusChar = UUID.fromString("0000FFF2-0000-1000-8000-00805F9B34FB");

    /**
     * Each row starts with a service UUID followed by its characteristic UUIDs; both constructors
     * assign this table to serviceTable.
     */
    private static final UUID[][] serviceGroups = { { deviceInfoService, systemIdChar, modelNumberChar, serialNumberChar,
            firmwareRevisionChar, hardwareRevisionChar, manufacturerNameChar },
            { batteryService, batteryLevelChar }, { ccidService, ccidStatusChar, ccidCommandChar } };

    /**
     * Escape payloads for the two host steps of authentication; the reader's reply starts with
     * 0xE1 and repeats 0x45 or 0x46 at index 3, which is how handlePeripheralResponse tells the
     * steps apart.
     */
    private final static byte[] authRequestApdu = new byte[] { (byte)0xE0, 0, 0, 0x45, 0 };
    private final static byte[] authResponseApdu = new byte[] { (byte)0xE0, 0, 0, 0x46, 0 };

    /**
     * Collects every packet of one status message; accumulatePacket resets it on each first
     * packet.
     */
    private ByteArrayOutputStream responseBuffer = new ByteArrayOutputStream();

    /**
     * apduState, apduBuffer, apduOffset and apduRemaining track a chained APDU send: apduOffset is
     * the next byte of apduBuffer to send and apduRemaining the bytes still unsent.
     */
    private int apduState = ReaderState.IDLE;
    private byte[] apduBuffer;
    private int apduOffset;
    private int apduRemaining;
    /**
     * Gathers reply bodies across successive 0x6F replies until the reader reports the response
     * complete; transmitApdu resets it.
     */
    private ByteArrayOutputStream pendingData = new ByteArrayOutputStream();

    private StatusListener statusListener;
    private BatteryListener batteryListener;

    /**
     * Packets still expected for the current message, and the exact size the final one must have;
     * 0 means the next packet starts a new message.
     */
    private int pendingPackets;
    private int lastPacketLength;

    /**
     * Incremented before every command and written into frame byte 4; reset sets it to -1, so the
     * first command after a reset uses 0.
     */
    private byte sequence;

    private int authState;
    /**
     * When true, buildMessage encrypts outgoing payloads and onMessageResponse decrypts incoming
     * ones with sessionKey.
     */
    private boolean authenticated;
    private byte[] masterKey = new byte[16];
    /**
     * sessionKey is built only after a successful handshake, from the first 8 bytes of
     * deviceRandom followed by the first 8 bytes of hostRandom.
     */
    private byte[] sessionKey = new byte[16];
    private byte[] hostRandom = new byte[16];
    private byte[] deviceRandom = new byte[16];

    /**
     * reset must run after the table setup so queues start empty and sequence starts at -1.
     */
    public CcidReader() {
        serviceTable = serviceGroups;
        notifyUuid = batteryLevelChar;
        statusUuid = ccidStatusChar;
        reset();
    }

    /**
     * Called from onMessageResponse only for 0x6F replies whose mapped status is 0. It either
     * sends the next APDU block or gathers reply blocks. data is set only when the whole reply has
     * arrived; status is 1007 for an unexpected cmdStatus. Example of a 600-byte APDU:
     * transmitApdu sends 256 bytes with parameter 1. Each reply with cmdStatus 16 then sends 256
     * more with parameter 3, then the final 88 bytes with parameter 2, and the state switches to
     * SINGLE_SEND.
     */
    private CommandResult processResponse(byte[] data, byte cmdStatus) {
        int status = 0;
        byte[] finalData = null;
        CommandResult result = new CommandResult();
        boolean bIsLast;
        int len;

        // When apduState is IDLE neither case runs, so the result carries null data and status 0,
        // and onMessageResponse notifies nothing.
        switch (apduState) {
        case ReaderState.CHAINED_SEND:
            if (cmdStatus == 16) {
                // Reader is ready for the next block of the APDU
                sequence++;
                // A fresh PendingCommand with the new sequence lets matchesPendingCommand accept
                // the reply to this block.
                headerQueue.add(new PendingCommand((byte) 0x6F, (byte) 0x80, sequence));
                // With 344 bytes left, len is 256 and the block is not last; with 88 left, len is
                // 88 and it is last.
                len = apduRemaining > 256 ? 256 : apduRemaining;
                bIsLast = ((apduRemaining > 256) ? false : true);
                if (!bIsLast) {
                    // There's more data to be sent

                    buildMessageSend(buildApduFrame((byte) 0x6F, (byte) 0, sequence,
                            (byte) 3, apduBuffer, apduOffset, len));

                } else {
                    // This is the last APDU chunk
                    apduState = ReaderState.SINGLE_SEND;

                    buildMessageSend(buildApduFrame((byte) 0x6F, (byte) 0, sequence,
                            (byte) 2, apduBuffer, apduOffset, len));
                }

                // The counters advance only after framing, because buildApduFrame above reads
                // apduOffset as the start of this block.
                apduRemaining -= len;
                apduOffset += len;
            } else {
                // unexpected error
                status = 1007;
                apduState = ReaderState.IDLE;
            }
            break;
        // Every reply body is appended first, so the bodies of multi-block replies are joined in
        // arrival order.
        case ReaderState.SINGLE_SEND:
            if (data != null && data.length > 0) {
                try {
                    // ByteArrayOutputStream declares IOException only through OutputStream;
                    // writing to memory does not raise it.
                    pendingData.write(data);
                } catch (IOException e) {
                    // ignore
                }
            }
            switch (cmdStatus) {
            case 0:
            case 2:
                // Response complete
                finalData = pendingData.toByteArray();
                apduState = ReaderState.IDLE;
                break;
            case 1:
            case 3:
            case 16:
                // More response data follows, ask for the next block
                sequence++;
                headerQueue.add(new PendingCommand((byte) 0x6F, (byte) 0x80, sequence));
                // A 7-byte frame with no body and parameter 16 asks the reader for the next reply
                // block.
                buildMessageSend(buildApduFrame((byte) 0x6F, (byte) 0, sequence,
                        (byte) 16, null, 0, 0));
                break;
            default:
                status = 1007;
                apduState = ReaderState.IDLE;
                break;
            }
        }

        result.data = finalData;
        result.status = status;
        return result;
    }

    /**
     * Always frames with slot 0 and parameter 0, using the whole data array as the body, or no
     * body when data is null.
     */
    private byte[] buildCommandFrame(byte command, byte slot, byte sequence, byte parameter, byte[] data) {
        int len = data == null ? 0 : data.length;
        return buildApduFrame(command, (byte) 0, sequence, (byte) 0, data, 0, len);
    }

    /**
     * Layout: byte 0 command, bytes 1 and 2 the big-endian body length, byte 3 slot, byte 4
     * sequence, byte 5 parameter, byte 6 the header checksum XORed with the body checksum, then
     * the body. Example: a 10-byte body gives a 17-byte frame with buf[1] 0 and buf[2] 10.
     */
    private byte[] buildApduFrame(byte command, byte slot, byte sequence, byte parameter, byte[] data, int suboffset,
            int sublen) {
        int frameLength = data == null || sublen <= 0 ? 7 : sublen + 7;
        byte[] buf = new byte[frameLength];
        buf[0] = command;
        buf[1] = (byte) (sublen >> 8);
        buf[2] = (byte) sublen;
        buf[3] = slot;
        buf[4] = sequence;
        buf[5] = parameter;
        buf[6] = CcidReader.xorChecksum(buf, 0, 6);
        if (data != null && sublen > 0) {
            byte checksum = CcidReader.xorChecksum(data, suboffset, sublen);
            buf[6] ^= checksum;
            System.arraycopy(data, suboffset, buf, 7, sublen);
        }
        return buf;
    }

    /**
     * Returns 0x05, a 2-byte big-endian payload length, the payload, a checksum byte and 0x0A, so
     * the message is 5 bytes longer than the payload. Returns null for empty input or when
     * encryption fails.
     */
    private byte[] buildMessage(byte[] data, boolean needEncrypt) {
        if (data == null || data.length <= 0) {
            return null;
        }

        int modifiedLength = data.length;
        if (needEncrypt) {
            try {
                // padsize is between 1 and 16, and 16 means the data is already block-aligned.
                // Example: a 7-byte frame gets 9 bytes of 0xFF and becomes 16 bytes; a 32-byte
                // frame is left as is.
                int padsize = 16 - data.length % 16;
                if (padsize != 0 && padsize != 16) {
                    // do padding
                    modifiedLength = data.length + padsize;
                    byte[] newdata = new byte[modifiedLength];
                    Arrays.fill(newdata, (byte) 0xFF);
                    System.arraycopy(data, 0, newdata, 0, data.length);
                    // Replace original data
                    data = newdata;
                }
                byte[] raw = sessionKey;
                SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
                Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
                // The IV is 16 zero bytes on every message, the same IV aesDecrypt uses for
                // incoming data.
                cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(new byte[16]));
                byte[] encrypted = cipher.doFinal(data);
                data = encrypted;
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return null;
            }
        }
        // The length field holds the padded payload length only; accumulatePacket adds the 5
        // framing bytes back when counting packets.
        final int msgLength = modifiedLength + 5;
        byte[] msgBuffer = new byte[msgLength];
        msgBuffer[0] = (byte) 0x05;
        msgBuffer[1] = (byte) (modifiedLength >> 8);
        msgBuffer[2] = (byte) modifiedLength;
        System.arraycopy(data, 0, msgBuffer, 3, data.length);
        // The checksum covers the two length bytes and the payload, starting at index 1, and
        // onMessageResponse checks it the same way.
        byte checksum = xorChecksum(msgBuffer, 1, data.length + 2);
        msgBuffer[msgLength - 2] = checksum;
        msgBuffer[msgLength - 1] = 0x0A;
        return msgBuffer;
    }

    /**
     * AES/CBC with a zero IV and no padding, so value must be a whole number of 16-byte blocks or
     * doFinal throws IllegalBlockSizeException. It serves for incoming messages and for both auth
     * steps.
     */
    private static byte[] aesDecrypt(byte[] key, byte[] value)
            throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec keySpec = new SecretKeySpec(key, "AES");
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, keySpec, new IvParameterSpec(new byte[16]));
        return cipher.doFinal(value);
    }

    /**
     * Returns false while more packets of the message are expected, and true once the message has
     * been consumed, even if it was dropped as invalid.
     */
    private boolean onMessageResponse(byte[] response) {
        boolean bFinished = accumulatePacket(response);
        if (!bFinished) {
            return false;
        }
        finishOperation();

        byte[] resp = responseBuffer.toByteArray();
        // Needs more than 5 bytes, and the byte before the trailing one must equal the checksum
        // over the length bytes and payload, starting at index 1. A mismatch drops the message
        // with no callback.
        boolean sumVerify = (resp != null && resp.length > (3 + 2)) ? xorChecksum(resp, 1, resp.length - 3)
                == resp[resp.length - 2] : false;
        if (!sumVerify) {
            return true;
        }

        byte[] rawCcid = null;
        if (this.authenticated) {
            // AES/CBC/NoPadding decryption, 16 bytes blocks
            try {
                // The payload sits between the 3-byte head and the 2-byte tail. Once
                // authenticated, its length must be a multiple of 16 or decryption fails and the
                // message is dropped.
                rawCcid = new byte[resp.length - 5];
                System.arraycopy(resp, 3, rawCcid, 0, rawCcid.length);
                rawCcid = aesDecrypt(sessionKey, rawCcid);
            } catch (GeneralSecurityException e) {
                e.printStackTrace();
                return true;
            }
        } else {
            rawCcid = new byte[resp.length - 5];
            System.arraycopy(resp, 3, rawCcid, 0, rawCcid.length);
        }

        // Inner frame: byte 0 type, bytes 1 and 2 body length, byte 4 sequence, byte 5 status,
        // byte 6 checksum, body from byte 7.
        if (rawCcid != null && rawCcid.length >= 7) {
            int bodyLen = ((rawCcid[1] & 0xFF) << 8) | (rawCcid[2] & 0xFF);
            byte rawCcidType = rawCcid[0];
            byte rawCommandStatus = rawCcid[5];
            int responseStatus = 0;
            int commandStatus = 0;
            // responseStatus is derived from type and status; for example, type 0x50 with status 3
            // gives 2, type 0x81 with status 0 gives 3, and any other combination stays 0.
            switch (rawCcidType) {
            case (byte) 0x81:
                switch (rawCommandStatus) {
                case 0:
                    responseStatus = 3;
                    break;
                case 1:
                    responseStatus = 2;
                    break;
                case 2:
                    responseStatus = 1;
                    break;
                }
                break;
            case 0x50:
                switch (rawCommandStatus) {
                case 2:
                    responseStatus = 1;
                    break;
                case 3:
                    responseStatus = 2;
                    break;
                }
                break;
            case 0x52:
                responseStatus = 255;
                break;
            }
            // Types 0x50 and 0x52 go straight to cardStatusCallback without checksum or sequence
            // matching, so they never consume a pending command.
            if (rawCcidType == 0x50 || rawCcidType == 0x52) {
                ResponseStatusListener cardStatusCallback = this.cardStatusCallback;
                if (cardStatusCallback != null) {
                    cardStatusCallback.onResponseStatus(self, responseStatus);
                }
                return true;
            }

            boolean bValid = isValidCcidMessageResponse(rawCcid);

            // matchesPendingCommand also discards older queued commands whose sequence differs
            // from this reply's.
            if (!bValid || !matchesPendingCommand(rawCcid)) {
                return true;
            }

            // The body replaces rawCcid; a zero length or a body shorter than the declared length
            // leaves rawCcid null.
            if (bodyLen > 0 && rawCcid != null && rawCcid.length >= bodyLen + 7) {
                byte[] data = new byte[bodyLen];
                System.arraycopy(rawCcid, 7, data, 0, data.length);
                rawCcid = data;
            } else {
                rawCcid = null;
            }

            // Convert to Result Code
            if (rawCcidType == 0x51) {
                // Type 0x51 statuses map one to one onto result codes; any unlisted value gives
                // 1007.
                switch (rawCommandStatus) {
                case 1:
                    commandStatus = 1;
                    break;
                case 2:
                    commandStatus = 1002;
                    break;
                case 3:
                    commandStatus = 3;
                    break;
                case 4:
                    commandStatus = 6;
                    break;
                case 5:
                    commandStatus = 1005;
                    break;
                case 6:
                    commandStatus = 1006;
                    break;
                default:
                    commandStatus = 1007;
                    break;
                }
            } else if (((rawCommandStatus >> 6) & 0x03) == 1) {
                commandStatus = 1007;
            }

            // peek leaves the command queued; it is removed only when a later reply with another
            // sequence passes through matchesPendingCommand.
            PendingCommand cmd = headerQueue.peek();
            if (cmd != null) {
                switch (cmd.getType()) {
                case 0x62:
                    ApduResponseListener atrCallback = this.atrCallback;
                    if (atrCallback != null) {
                        atrCallback.onApduResponse(this, rawCcid, commandStatus);
                    }
                    break;
                case 0x63:
                    ResultListener powerOffCallback = this.powerOffCallback;
                    if (powerOffCallback != null) {
                        powerOffCallback.onResult(this, commandStatus);
                    }
                    break;
                case 0x65:
                    SwStatusListener slotStatusCallback = this.slotStatusCallback;
                    if (slotStatusCallback != null) {
                        slotStatusCallback.onSwStatus(self, responseStatus, commandStatus);
                    }
                    break;
                case 0x6B:
                    handlePeripheralResponse(rawCcid, commandStatus);
                    break;
                // An error ends any chaining and is reported at once. Otherwise processResponse
                // runs, and a callback fires only for a finished reply or an error, so
                // intermediate chaining steps stay silent.
                case 0x6F:
                    if (commandStatus != 0) {
                        apduState = ReaderState.IDLE;
                        notifyApduResponse(rawCcid, commandStatus);
                    } else {
                        CommandResult cmdResult = processResponse(rawCcid, rawCommandStatus);
                        if (cmdResult.data != null) {
                            notifyApduResponse(cmdResult.data, cmdResult.status);
                        } else if (cmdResult.status != 0) {
                            notifyApduResponse(cmdResult.data, cmdResult.status);
                        }
                    }
                    break;
                }
            }
        }

        return true;
    }

    /**
     * The declared length is clamped to the bytes present, so a truncated frame is checked over
     * what arrived. Example: a declared length of 30 in a 20-byte frame checks 13 body bytes.
     */
    private static boolean isValidCcidMessageResponse(byte[] ccid) {
        if (ccid == null || ccid.length < 7) {
            return false;
        }
        int len = ((ccid[1] & 0xFF) << 8) | (ccid[2] & 0xFF);
        if (len > ccid.length - 7) {
            len = ccid.length - 7;
        }
        // Header checksum, combined with the body checksum when there is a body
        byte checksum = xorChecksum(ccid, 0, 6);
        if (len > 0) {
            checksum = (byte) (xorChecksum(ccid, 7, len) ^ checksum);
        }
        return checksum == ccid[6];
    }

    /**
     * A new 16-byte hostRandom is generated, and hostRandom followed by deviceRandom forms 32
     * bytes, which are passed through aesDecrypt with the master key. The output goes after the
     * 5-byte authResponseApdu, giving 37 bytes sent as an escape. deviceRandom is 16 bytes here
     * because it comes from decrypting one block.
     */
    private boolean sendAuthResponse() {
        SecureRandom random = new SecureRandom();
        int bufferLength = 5 + 32;
        byte[] preheader = new byte[bufferLength];
        byte[] bytes = new byte[32];
        random.nextBytes(this.hostRandom);
        System.arraycopy(this.authResponseApdu, 0, preheader, 0, 5);
        System.arraycopy(this.hostRandom, 0, bytes, 0, this.hostRandom.length);
        System.arraycopy(this.deviceRandom, 0, bytes, this.hostRandom.length, this.deviceRandom.length);
        try {
            byte[] result = aesDecrypt(this.masterKey, bytes);
            System.arraycopy(result, 0, preheader, 5, result.length);
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
            authenticated = false;

            synchronized (this) {
                this.authState = 0;
            }

            ErrorListener authCallback = this.authCallback;
            if (authCallback != null) {
                authCallback.onError(this, 8);
            }

            return false;
        }

        // authState becomes 2 under the lock before sending, so the 0x46 reply handled in
        // handlePeripheralResponse finds the state it requires.
        synchronized (this) {
            this.authState = 2;
            return sendEscape(preheader);
        }
    }

    /**
     * Returns true without sending when a handshake is already under way, because authState is not
     * 0.
     */
    private boolean startAuthentication() {
        // authState: 0 idle, 1 request sent, 2 response sent
        synchronized (this) {
            if (this.authState != 0) {
                return true;
            }

            this.authState = 1;

            if (!sendEscape(authRequestApdu)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Walks from the head of headerQueue, polling entries with a different sequence, and stops
     * with the match left at the head. Example: with queued sequences 3, 4 and 5 and a reply
     * carrying 4, entry 3 is removed and true is returned. The caller has already checked the
     * frame is at least 7 bytes.
     */
    private boolean matchesPendingCommand(byte[] ccid) {
        int size = headerQueue.size();
        if (ccid == null || ccid.length < 4) {
            return false;
        }
        byte seq = ccid[4];
        for (int i = 0; i < size; i++) {
            PendingCommand cmd = headerQueue.peek();
            if (cmd == null) {
                return false;
            }

            if (cmd.getSequence() == seq) {
                return true;
            }

            headerQueue.poll();
        }

        return false;
    }

    /**
     * Whether the payload is encrypted depends on authenticated at the moment of sending, so
     * handshake escapes go out in plain form.
     */
    private boolean buildMessageSend(byte[] message) {
        if (message == null || message.length <= 0) {
            return false;
        }

        byte[] dataSend = buildMessage(message, authenticated);
        if (dataSend == null || dataSend.length == 0) {
            return false;
        }

        OutgoingPacket packet = new OutgoingPacket((byte) 2, dataSend);
        this.requestQueue.add(packet);
        processQueue();
        return true;
    }

    /**
     * apduState values; IDLE means no APDU exchange is in progress.
     */
    final static class ReaderState {

        public static final int IDLE = 1;
        public static final int CHAINED_SEND = 2;
        public static final int SINGLE_SEND = 3;

        protected ReaderState() {
        }
    }

    public interface StatusListener {

        void onStatus(BaseCcidReader reader, int status);
    }

    public interface BatteryListener {

        void onBatteryLevel(BaseCcidReader reader, int level, int status);
    }

    @Override
    public boolean setMasterKey(byte[] key) {
        if (key == null) {
            throw new IllegalArgumentException("The master key is null.");
        }

        if (key.length != 16) {
            throw new IllegalArgumentException("The master key length is not equal to 16.");
        }

        // The key cannot be replaced while authState is not 0. After a successful handshake
        // authState stays 2, so later calls return false.
        synchronized (this) {
            if (this.authState != 0) {
                return false;
            }
        }

        System.arraycopy(key, 0, this.masterKey, 0, 16);
        return startAuthentication();
    }

    /**
     * Returns false while allWritesDone is false. Payloads up to 256 bytes go out in one frame
     * with parameter 0; longer ones send the first 256 with parameter 1, and processResponse sends
     * the rest. The APDU is cloned so later blocks come from this copy.
     */
    @Override
    public boolean transmitApdu(byte[] apdu) {
        if (apdu == null) {
            throw new IllegalArgumentException("The APDU is null.");
        }

        if (apdu.length == 0) {
            throw new IllegalArgumentException("The APDU length is equal to zero.");
        }

        if (!allWritesDone) {
            return false;
        }

        // The sequence is incremented and queued before sending, so the reply can be matched.
        sequence += 1;
        headerQueue.add(new PendingCommand((byte) 0x6F, (byte) 0x80, sequence));
        apduBuffer = apdu.clone();
        apduRemaining = apdu.length;
        apduOffset = 0;
        pendingData.reset();
        int len;
        int flag;
        if (apduRemaining > 256) {
            apduState = ReaderState.CHAINED_SEND;
            flag = 1;
            len = 256;
        } else {
            apduState = ReaderState.SINGLE_SEND;
            flag = 0;
            len = apduRemaining;
        }
        byte[] message = buildApduFrame((byte) 0x6F, (byte) 0, sequence, (byte) flag, apdu,
                0, len);
        boolean sent = buildMessageSend(message);
        // The counters advance whether or not buildMessageSend succeeded.
        apduRemaining -= len;
        apduOffset += len;
        return sent;
    }

    /**
     * Sends the command as the body of a 0x6B frame; the reply is handed to
     * handlePeripheralResponse, which also runs the authentication steps.
     */
    @Override
    public boolean sendEscape(byte[] command) {
        if (command == null) {
            throw new IllegalArgumentException("The escape command is null.");
        }

        if (command.length == 0) {
            throw new IllegalArgumentException("The escape command length is equal to zero.");
        }

        if (!allWritesDone) {
            return false;
        }

        sequence += 1;

        headerQueue.add(new PendingCommand((byte) 0x6B, (byte) 0x83, sequence));

        return buildMessageSend(buildCommandFrame((byte) 0x6B, (byte) 0, sequence,
                (byte) 0, command));
    }

    /**
     * Returns true only when an apduCallback was set and called.
     */
    final boolean notifyApduResponse(byte[] response, int errorCode) {
        ProtocolListener apduCallback = this.apduCallback;
        if (apduCallback != null) {
            apduCallback.onProtocol(this, response, errorCode);
            return true;
        }

        return false;
    }

    /**
     * Clears busy under the lock, then both queues, and restarts sequence at -1. Authentication
     * state and apduState are left untouched.
     */
    final void reset() {
        synchronized (this) {
            busy = false;
        }

        if (headerQueue != null) {
            headerQueue.clear();
        }

        if (requestQueue != null) {
            requestQueue.clear();
        }
        sequence = -1;
    }

    /**
     * Until authenticated, escape replies beginning 0xE1 with 0x45 or 0x46 at index 3 are
     * handshake steps. They are consumed here, return false and never reach escapeCallback. Other
     * replies shorter than 3 bytes reset authState and report error 8 to authCallback. Everything
     * else, and every reply after authentication, goes to escapeCallback.
     */
    final boolean handlePeripheralResponse(byte[] data, int status) {
        if (!this.authenticated) {
            // 第一次 start 认证
            if (data != null && data.length >= 4 && data[0] == (byte) 0xE1) {
                if (data[3] == (byte) 0x45) {
                    byte[] encryptData = new byte[16];
                    synchronized (this) {

                        if (this.authState != 1) {
                            return false;
                        }
                    }
                    boolean success = data != null && data.length >= 21;
                    if (success) {
                        // Bytes 5 to 20 are the reader's encrypted random; decrypted with the
                        // master key, they become deviceRandom for the host reply.
                        System.arraycopy(data, 5, encryptData, 0, 16);
                        byte[] decryptData = null;
                        try {
                            decryptData = aesDecrypt(this.masterKey, encryptData);
                            this.deviceRandom = decryptData;
                            success = true;
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            success = false;
                        }
                        if (success) {
                            sendAuthResponse();
                        } else {
                            authenticated = false;
                            synchronized (this) {
                                this.authState = 0;
                            }
                            ErrorListener authCallback = this.authCallback;
                            if (authCallback != null) {
                                authCallback.onError(this, 8);
                            }
                        }
                    } else {
                        authenticated = false;
                        synchronized (this) {
                            this.authState = 0;
                        }
                        ErrorListener authCallback = this.authCallback;
                        if (authCallback != null) {
                            authCallback.onError(this, 8);
                        }
                    }
                    return false;
                }

                // 第三次
                if (data[3] == (byte) 0x46) {
                    byte[] encryptData = new byte[16];
                    synchronized (this) {

                        if (this.authState != 2) {
                            return false;
                        }
                    }
                    boolean success = data != null && data.length >= 21;
                    if (success) {

                        System.arraycopy(data, 5, encryptData, 0, 16);
                        try {
                            byte[] decryptData = aesDecrypt(this.masterKey, encryptData);
                            // The reader proves it holds the master key by returning the host's
                            // random, which must decrypt to exactly hostRandom.
                            success = Arrays.equals(this.hostRandom, decryptData);
                        } catch (GeneralSecurityException e) {
                            e.printStackTrace();
                            success = false;
                        }
                        if (success) {
                            System.arraycopy(deviceRandom, 0, sessionKey, 0, 8);
                            System.arraycopy(hostRandom, 0, sessionKey, 8, 8);
                        } else {
                            synchronized (this) {
                                this.authState = 0;
                            }
                        }
                        this.authenticated = success;
                        ErrorListener authCallback = this.authCallback;
                        if (authCallback != null) {
                            // authCallback.onError carries 0 on success and 8 on failure.
                            authCallback.onError(this, authenticated ? 0 : 8);
                        }
                    } else {
                        authenticated = false;
                        synchronized (this) {
                            this.authState = 0;
                        }

                        ErrorListener authCallback = this.authCallback;
                        if (authCallback != null) {
                            authCallback.onError(this, 8);
                        }
                    }
                    return false;
                }
            } else if (data == null || data.length < 3) {
                synchronized (this) {
                    this.authState = 0;
                }

                ErrorListener authCallback = this.authCallback;
                if (authCallback != null) {
                    authCallback.onError(this, 8);
                }
                return false;
            }
        }

        RawDataListener escapeCallback = this.escapeCallback;
        if (escapeCallback != null) {
            escapeCallback.onRawData(this, data, status);
            return true;
        }

        return false;
    }

    /**
     * Queues a read of the battery level characteristic.
     *
     * @return true if the request is queued, false if not.
     */
    public boolean readBatteryLevel() {
        if (!allWritesDone) {
            return false;
        }

        // Queues a packet of type 0 for the battery characteristic; the value arrives in
        // onCharacteristicDone, which passes its first byte to batteryListener.
        OutgoingPacket packet = new OutgoingPacket((byte) 0, this.batteryCharacteristic);
        requestQueue.add(packet);
        processQueue();
        return true;
    }

    /**
     * Sets battery level listener.
     *
     * @param batteryListener battery level listener. Pass null if you don't want to
     *            get battery levels.
     */
    public void setBatteryListener(BatteryListener batteryListener) {
        this.batteryListener = batteryListener;
    }

    /**
     * Sets status listener.
     *
     * @param statusListener status listener. Pass null if you don't want to get
     *            status updates.
     */
    public void setStatusListener(StatusListener statusListener) {
        this.statusListener = statusListener;
    }

    @Override
    final int findCharacteristicIndex(UUID characteristic) {
        if (characteristic.compareTo(systemIdChar) == 0) {
            return 10787;
        }

        if (characteristic.compareTo(modelNumberChar) == 0) {
            return 10788;
        }

        if (characteristic.compareTo(serialNumberChar) == 0) {
            return 10789;
        }

        if (characteristic.compareTo(firmwareRevisionChar) == 0) {
            return 10790;
        }

        if (characteristic.compareTo(hardwareRevisionChar) == 0) {
            return 10791;
        }

        if (characteristic.compareTo(manufacturerNameChar) == 0) {
            return 10793;
        }

        return 0;
    }

    @Override
    final void onStepDone() {
        // onStepError is called with 0 when allWritesDone is true or the request queue is empty.
        if (allWritesDone || requestQueue.size() == 0) {
            IdleListener notificationCallback = this.notificationCallback;
            if (notificationCallback != null) {
                notificationCallback.onStepError(self, 0);
            }
        }
    }

    @Override
    final void handleNotifyStatus(int status) {
        if (statusListener != null) {
            statusListener.onStatus(self, status);
        }
    }

    /**
     * Empty or missing values are ignored. Battery level is passed on as an unsigned byte, System
     * ID as raw bytes, and the other device information values as UTF-8 strings with their code
     * from findCharacteristicIndex.
     */
    @Override
    final void onCharacteristicDone(BluetoothGattCharacteristic characteristic, int status) {
        final UUID uuid = characteristic.getUuid();
        if (uuid == null) {
            return;
        }

        final byte[] value = characteristic.getValue();
        if (value == null || value.length <= 0) {
            return;
        }

        if (uuid.compareTo(batteryLevelChar) == 0) {
            if (batteryListener != null) {
                int batteryLevel = value[0] & 0xFF;
                batteryListener.onBatteryLevel(self, batteryLevel, status);
            }
        } else if (uuid.compareTo(systemIdChar) == 0) {
            CharacteristicListener readCallback = this.readCallback;
            if (readCallback != null) {
                readCallback.onCharacteristic(self, 10787, value, status);
            }
        } else {
            String stringValue = "";
            try {
                // UTF-8 is a charset every Java platform must support, so the catch does not run
                // in practice and stringValue keeps the decoded text.
                stringValue = new String(value, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            final int code = findCharacteristicIndex(uuid);
            if (code != 0) {
                CharacteristicListener readCallback = this.readCallback;
                if (readCallback != null) {
                    readCallback.onCharacteristic(self, code, stringValue, status);
                }
            }
        }
    }

    @Override
    final void handleData(byte[] data) {
    }

    /**
     * Looks services up through gatt.getService and uses the services list only for its null
     * check. When characteristics is empty, it is filled with the battery and status
     * characteristics whose notifications setNotificationEnabled turns on.
     */
    @Override
    void bindServices(List<BluetoothGattService> services) {
        if (services == null || this.gatt == null) {
            return;
        }

        BluetoothGattService service = this.gatt.getService(ccidService);
        if (service != null) {
            commandCharacteristic = service.getCharacteristic(ccidCommandChar);
            statusCharacteristic = service.getCharacteristic(ccidStatusChar);
            statusUuid = ccidStatusChar;
        }

        service = this.gatt.getService(batteryService);
        if (service != null) {
            batteryCharacteristic = service.getCharacteristic(batteryLevelChar);
            notifyUuid = batteryLevelChar;
        }

        service = this.gatt.getService(deviceInfoService);
        if (service != null) {
            BluetoothGattCharacteristic systemIdCharacteristic = service.getCharacteristic(systemIdChar);
            BluetoothGattCharacteristic modelCharacteristic = service.getCharacteristic(modelNumberChar);
            BluetoothGattCharacteristic serialCharacteristic = service.getCharacteristic(serialNumberChar);
            BluetoothGattCharacteristic firmwareCharacteristic = service.getCharacteristic(firmwareRevisionChar);
            BluetoothGattCharacteristic hardwareCharacteristic = service.getCharacteristic(hardwareRevisionChar);
            BluetoothGattCharacteristic manufacturerCharacteristic = service.getCharacteristic(manufacturerNameChar);
        }

        if (characteristics != null && characteristics.size() == 0) {
            if (batteryCharacteristic != null) {
                characteristics.add(batteryCharacteristic);
            }
            if (statusCharacteristic != null) {
                characteristics.add(statusCharacteristic);
            }
        }

    }

    /**
     * Entry point for each notification packet on the status characteristic; empty packets are
     * rejected before reassembly.
     */
    @Override
    final boolean handleStatus(byte[] response) {
        if (response == null || response.length == 0) {
            return false;
        }

        return onMessageResponse(response);
    }

    /**
     * Once enabled is set, every later call returns true at once. A call whose argument equals
     * allWritesDone returns false. Otherwise the queues are reset and one type-1 packet per
     * characteristic is queued with the requested flag.
     */
    @Override
    public boolean setNotificationEnabled(boolean enabled) {
        if (this.enabled) {
            return true;
        }

        if (allWritesDone == enabled) {
            return false;
        }

        reset();

        this.writeIndex = 0;
        if (gatt == null) {
            return false;
        }
        // this.enabled becomes true whatever the argument, once gatt is present.
        this.enabled = true;
        int n = 0;

        for (BluetoothGattCharacteristic characteristic : characteristics) {

            OutgoingPacket packet = new OutgoingPacket((byte) 1, characteristic, enabled);
            requestQueue.add(packet);
            ++n;
        }

        processQueue();

        return n == characteristics.size();

    }

    /**
     * Sends Power On command to the smart card reader.
     *
     * @return true if the command is sent successfully, false if not.
     */
    @Override
    public boolean powerOn() {
        if (!allWritesDone) {
            return false;
        }

        sequence += 1;

        // Type 0x62 routes the reply body and mapped status to atrCallback in onMessageResponse.
        headerQueue.add(new PendingCommand((byte) 0x62, (byte) 0x80, sequence));
        return buildMessageSend(buildCommandFrame((byte) 0x62, (byte) 0, sequence, (byte) 0,
                null));
    }

    /**
     * Hands gatt and services to BaseCcidReader, then applies the same table, UUID and reset setup
     * as the public constructor.
     */
    CcidReader(BluetoothGatt gatt, List<BluetoothGattService> mServices) {
        super(gatt, mServices);
        serviceTable = serviceGroups;
        notifyUuid = batteryLevelChar;
        statusUuid = ccidStatusChar;
        reset();
    }

    // A message arrives in 20-byte packets; the first one carries the body length.
    private boolean accumulatePacket(byte[] data) {
        boolean success = false;
        if (pendingPackets == 0) {
            int length = data.length;
            if (length <= 2) {
                return success;
            }
            // The 2-byte field is the payload length, and 5 framing bytes are added. Example: a
            // field of 40 gives 45 bytes, so lastPacketLength is 5 and pendingPackets is 3. After
            // this first packet, 2 remain: one 20-byte packet, then one of exactly 5. A field of
            // 35 gives 40 bytes, so lastPacketLength is 20 and pendingPackets is 2.
            int mThisLength = (data[1] & 0xff) << 8 | data[2] & 0xff;
            mThisLength += 3;
            mThisLength += 2;
            lastPacketLength = mThisLength % 20;
            if (lastPacketLength == 0) {
                lastPacketLength = 20;
            }
            pendingPackets = mThisLength / 20;
            if (lastPacketLength != 20) {
                pendingPackets += 1;
            }
            responseBuffer.reset();

            try {
                responseBuffer.write(data);
            } catch (IOException ignore) {
            }
            // A message of at most 20 bytes fits in this single packet and is complete at once.
            if (pendingPackets == 1) {
                pendingPackets = 0;
                return true;
            }

            if (pendingPackets > 1) {
                pendingPackets -= 1;
                return success;
            }

            return success;
        }
        // The final packet must have exactly lastPacketLength bytes; otherwise the message is
        // dropped and the next packet is read as a new start.
        if (pendingPackets == 1) {
            pendingPackets = 0;
            if (data.length != lastPacketLength) {
                return success;
            }
            try {
                responseBuffer.write(data);
            } catch (IOException ignore) {
            }
            return true;
        }
        // Middle packets must be a full 20 bytes; anything else drops the message and clears the
        // count.
        if (pendingPackets > 1) {
            if (data.length == 20) {
                pendingPackets -= 1;
                try {
                    responseBuffer.write(data);
                } catch (IOException ignore) {
                }
            } else {
                pendingPackets = 0;
            }
        }
        return success;
    }

    /**
     * Carries a finished reply body, or null, and a result code from processResponse.
     */
    class CommandResult {

        public byte[] data;
        public int status;
    }

}
