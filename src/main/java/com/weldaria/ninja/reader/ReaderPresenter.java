/*
 * Drives a Bluetooth LE card reader through scan, connect, notification setup, authentication,
 * polling and card reads, and reports each step to a ReaderStateListener. connect starts a ten
 * second LE scan for the address held by DeviceStore; a match stops the scan and opens GATT. The
 * connection callback then hands the GATT to a GattConnector, whose ready listener stores a
 * CcidReader, registers the reader callbacks and enables notifications. A card reported as present
 * or powered triggers a UID APDU on a worker thread, and its reply is kept in response until the
 * ATR callback checks the card. Polling sends two escape commands and waits for both replies,
 * which set volatile flags through the escape callback.
 */
package com.weldaria.ninja.reader;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.weldaria.ninja.R;
import com.weldaria.ninja.reader.contract.ReaderActions;
import com.weldaria.ninja.reader.contract.ReaderStateListener;
import com.weldaria.ninja.util.AppUtils;
import com.weldaria.ninja.util.DeviceStore;
import com.weldaria.ninja.util.HexUtils;

import app.ble.gatt.BaseCcidReader;
import app.ble.gatt.CcidReader;
import app.ble.gatt.GattCallbackDispatcher;
import app.ble.gatt.GattConnector;

import java.nio.charset.Charset;

public class ReaderPresenter implements ReaderActions {
    public static final String TAG = "ReaderPresenter";
    /**
     * Each recorded step first replaces this with a fresh Bundle, so it holds only the latest key,
     * such as lync_state or poll_state.
     */
    Bundle state;
    private GattCallbackDispatcher gattCallback;
    private BluetoothGatt gatt;
    private Context context;
    private GattConnector readerManager;
    private BaseCcidReader reader;
    private boolean scanning;
    private ReaderStateListener view;
    private ReaderCommands commands = new ReaderCommands();
    /**
     * new Handler() binds to the Looper of the thread that builds the presenter, so the
     * constructor must run on a thread with a Looper; the scan timeout runs there.
     */
    private Handler handler = new Handler();
    /**
     * Cleared by connect and set by the scan callback when the stored address is seen; the scan
     * timeout reads it to decide whether to report the reader as not visible.
     */
    private Boolean found = false;
    /**
     * volatile because the escape callback sets these flags while pollReader sleeps and re-reads
     * them in its wait loop.
     */
    private volatile Boolean pollSuccess = false;
    private volatile Boolean sleepSuccess = false;
    /**
     * Carries the UID reply from the APDU callback to the ATR callback. It holds hex text, an
     * empty string when there was no data, null when the APDU failed, or an empty string after a
     * failed ATR check.
     */
    private String response = "";

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            Log.e(TAG, "onLeScan: " + device.getAddress());

            // The stored address is the argument of equals, so a null stored address never
            // matches, and the scan then ends by timeout with the not-visible message.
            if (device.getAddress().equals(DeviceStore.getAddress())) {
                state = new Bundle();
                state.putString("lync_state", "lync_found");
                found = true;
                // setScanning(false) also turns the pending timeout into a no-op, because the
                // timeout checks scanning first.
                setScanning(false);
                if (!connectDevice()) {
                    view.setLoading(false);
                    view.showMessage(R.string.connect_failed);
                    view.setButtonState(R.id.btn_connect, 0);
                }
            }
        }
    };
    private BluetoothAdapter adapter;

    public ReaderPresenter(Context context, ReaderStateListener view) {
        this.context = context;
        this.view = view;

        adapter = BluetoothAdapter.getDefaultAdapter();
        initListeners();
    }

    private void enableReader() {
        reader.setNotificationEnabled(true);
    }

    /**
     * Connect to the Bluetooth device.
     */
    private boolean connectDevice() {
        // Returns true once connectGatt has been called without throwing, and the connection
        // outcome arrives later through gattCallback. It returns false when no attempt was made
        // because the manager, adapter, stored address or device was missing, or when connectGatt
        // threw.
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            Log.w(TAG, "Unable to initialize BluetoothManager.");
            return false;
        }
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null) {
            Log.w(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        // Ensure that no old GATT connection exists.
        if (gatt != null) {
            Log.i(TAG, "Clear old GATT connection");
            // The previous client is disconnected and closed before the field is overwritten by
            // the new connectGatt result, so the field never holds more than one connection.
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }

        if (DeviceStore.getAddress() != null) {
            // Connect to the Bluetooth device.
            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(DeviceStore.getAddress());
            if (device == null) {
                Log.w(TAG, "Device not found. Unable to connect.");
                view.updateReaderState(0);
                return false;
            }

            try {
                // autoConnect is false, so this is a direct connection attempt rather than a
                // background wait for the device to appear.
                gatt = device.connectGatt(context, false, gattCallback);
            } catch (Exception e) {
                AppUtils.logException(e);
                return false;
            }
            return true;
        }

        return false;
    }

    private void disconnectGatt() {
        // Only requests a disconnect; the GATT is closed and cleared, and reader is set to null,
        // when the connection callback later reports STATE_DISCONNECTED.
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
    }

    /**
     * Maps 0 to 100 to a percentage string, so 57 gives "57%"; anything outside that range, such
     * as -1 or 101, gives "Unknown.".
     */
    private String formatBatteryLevel(int batteryLevel) {
        String batteryLevelText = "Unknown.";

        // Validate the input format.
        if (batteryLevel >= 0 && batteryLevel <= 100) {
            batteryLevelText = String.valueOf(batteryLevel) + "%";
        }

        return batteryLevelText;
    }

    /**
     * On success it returns the reply as HexUtils hex text, or an empty string for a null or empty
     * reply; any non-zero code is replaced by the matching text from getErrorMessage.
     */
    private String parseResponse(byte[] response, int errorCode) {
        if (errorCode == 0) {
            if (response != null && response.length > 0) {
                return HexUtils.toHexString(response);
            }
            return "";
        }

        return getErrorMessage(errorCode);
    }

    private void initListeners() {
        gattCallback = new GattCallbackDispatcher();

        readerManager = new GattConnector();

        // Sets the connection listener to get connection state changes.
        gattCallback.setConnectionCallback(new GattCallbackDispatcher.ConnectionCallback() {
            @Override
            public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {
                // For this status the view is reset and loading is stopped. Handling continues
                // only when the new state is disconnected, so the GATT is then closed below.
                if (status == 0x85) {
                    view.resetConnection();
                    view.setLoading(false);
                    if (newState != BluetoothProfile.STATE_DISCONNECTED) {
                        return;
                    }
                } else if (status != BluetoothGatt.GATT_SUCCESS) {
                    commands.setState(0);
                    if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        commands.setState(0);
                        view.updateReaderState(0);
                    } else {
                        return;
                    }
                }

                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    commands.setState(BluetoothProfile.STATE_CONNECTED);

                    // On connect the GATT is handed to the GattConnector, which reports the reader
                    // through the ready listener set further down.
                    if (readerManager != null) {
                        // Initializes the Bluetooth reader manager.
                        readerManager.connect(gatt, gattCallback);
                    } else {
                        Log.d(TAG, "BluetoothReaderManager is null");
                    }
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // Clearing reader makes later sends see null and stop. The field GATT, not the
                    // callback argument, is closed and cleared, so connectDevice starts fresh next
                    // time.
                    reader = null;

                    if (ReaderPresenter.this.gatt != null) {
                        ReaderPresenter.this.gatt.close();
                        ReaderPresenter.this.gatt = null;
                    }
                }
            }
        });

        // Sets the reader listener to get a new reader.
        readerManager.setReadyListener(new GattConnector.ReadyListener() {
            @Override
            public void onReady(BaseCcidReader reader) {
                // Only a CcidReader is stored, because registerReaderListeners casts to it; any
                // other type is reported as unsupported.
                if (reader instanceof CcidReader) {
                    Log.v(TAG, "On Acr1255uj1Reader Detected.");
                    ReaderPresenter.this.reader = reader;
                    // Callbacks are registered before enableReader so that they are in place for
                    // any replies it triggers.
                    registerReaderListeners();
                    enableReader();
                } else {
                    view.setLoading(false);
                    view.showMessage(R.string.device_not_suppoerted);
                }
            }
        });
    }

    /**
     * Start scanning to get nearby Bluetooth devices.
     *
     * @param isScan : Indicate to scan or stop scanning.
     */
    private synchronized void setScanning(boolean isScan) {
        if (isScan) {
            // Stops scanning after a pre-defined scan period.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Does nothing if the scan has already ended, for example after the device was
                    // found. Otherwise it stops the scan and, if nothing matched, reports the
                    // reader as not visible.
                    if (scanning) {
                        scanning = false;
                        adapter.stopLeScan(scanCallback);
                        if (!found) {
                            view.setLoading(false);
                            state = new Bundle();
                            state.putString("lync_state", "lync_not_found");
                            // Lync not found.
                            view.showMessage(R.string.lync_not_visible);
                            view.setButtonState(R.id.btn_connect, 0);
                        }
                    }
                }
            }, 10000);
            scanning = true;
            adapter.startLeScan(scanCallback);
        } else if (scanning) {
            scanning = false;
            if (scanCallback != null) {
                adapter.stopLeScan(scanCallback);
            }
        }
    }

    private void registerReaderListeners() {
        reader.setNotificationCallback(new BaseCcidReader.IdleListener() {
            @Override
            public void onStepError(BaseCcidReader r, int errorCode) {
                view.setLoading(false);
                if (errorCode != 0) {
                    // Device cannot be used.
                    Log.d(TAG, "The device is unable to set notification!");
                    view.showMessage(R.string.connect_failed);
                    view.setButtonState(R.id.btn_connect, 0);
                } else {
                    // Device ready to use.
                    Log.d(TAG, "The device is ready to use!");
                    view.setButtonState(R.id.btn_connect, 1);
                }
            }
        });

        reader.setAuthCallback(new BaseCcidReader.ErrorListener() {
            @Override
            public void onError(BaseCcidReader r, int error) {
                // Ends the loading started by authenticate. A result of 0 enables the auth button,
                // and anything else switches off both the auth and connect buttons.
                view.setLoading(false);

                if (error == 0) {
                    view.setButtonState(R.id.btn_auth, 1);
                } else {
                    view.setButtonState(R.id.btn_auth, 0);
                    view.setButtonState(R.id.btn_connect, 0);
                }
            }
        });

        // Register the card status listener.
        reader.setCardStatusCallback(new BaseCcidReader.ResponseStatusListener() {
            @Override
            public void onResponseStatus(BaseCcidReader r, int status) {
                Log.i(TAG, "mCardStatusListener sta: " + status);

                // Status 2 and status 3 both send the UID command on a worker thread; 1 and any
                // other value are only logged.
                if (status == 1) {
                    Log.d(TAG, "Absent");
                } else if (status == 2) {
                    Log.d(TAG, "Present");
                    sendApdu(commands.getUidCommand());
                } else if (status == 3) {
                    Log.d(TAG, "Powered");
                    sendApdu(commands.getUidCommand());
                }
            }
        });

        reader.setApduCallback(new BaseCcidReader.ProtocolListener() {
            @Override
            public void onProtocol(BaseCcidReader r, byte[] response, int errorCode) {
                Log.d(TAG, "on Receive APDU ");

                final String responseData = parseResponse(response, errorCode);
                // Stores the UID reply, or null when the command failed; the ATR callback reads it
                // back after the power-on started by reader.powerOn().
                ReaderPresenter.this.response = errorCode == 0 ? responseData : null;

                // reader names the presenter field here, not the callback argument r.
                reader.powerOn();
            }
        });

        reader.setAtrCallback(new BaseCcidReader.ApduResponseListener() {
            @Override
            public void onApduResponse(final BaseCcidReader r, byte[] response, final int errorCode) {
                // The ATR text must match the expected string exactly, spaces included; on a
                // mismatch the stored reply is discarded and authentication failure is shown.
                if (!HexUtils.toHexString(response).equals(commands.getExpectedAtr())) {
                    ReaderPresenter.this.response = "";
                    view.showAuthFailed();
                } else {
                    // A failed APDU leaves response null, and showResponse receives that null as
                    // is. Otherwise the spaces are removed, so "0A 1B " becomes "0A1B".
                    if (ReaderPresenter.this.response != null) {
                        ReaderPresenter.this.response = ReaderPresenter.this.response.replaceAll(" ", "");
                    }
                    view.showResponse(ReaderPresenter.this.response);
                }
            }
        });

        // Register the escape data listener.
        reader.setEscapeCallback(new BaseCcidReader.RawDataListener() {
            @Override
            public void onRawData(BaseCcidReader r, byte[] response, int errorCode) {

                // Replies are compared with the expected text case-insensitively. Each match sets
                // one of the flags that pollReader waits on, and any other reply only records its
                // hex text and error code in state.
                if (HexUtils.toHexString(response).equalsIgnoreCase(commands.getSleepResponse())) {
                    sleepSuccess = true;
                    state = new Bundle();
                    state.putString("sleep_state", "SLEEP_SUCCESS");
                    Log.d(TAG, "Sleep time success   " + HexUtils.toHexString(response));
                } else if (HexUtils.toHexString(response).equalsIgnoreCase(commands.getPollResponse())) {
                    pollSuccess = true;
                    state = new Bundle();
                    state.putString("poll_state", "POLL_SUCCESS");
                    Log.d(TAG, "Poll success  " + HexUtils.toHexString(response));
                } else {
                    state = new Bundle();
                    state.putString("polling_error_response", " " + HexUtils.toHexString(response) + " ERROR CODE : " + errorCode);
                    Log.d(TAG, "Sleep Poll fail   " + HexUtils.toHexString(response));

                }


            }
        });

        ((CcidReader) reader).setStatusListener(new CcidReader.StatusListener() {
            @Override
            public void onStatus(BaseCcidReader r, int level) {
                Log.i(TAG, "mBatteryLevelListener data: " + level);

                String batteryLevel = formatBatteryLevel(level);
                commands.setBatteryLevel(batteryLevel);
            }
        });

        // On this path the test is always true, for the same reason as the cast above.
        if (reader instanceof CcidReader)

        {
            ((CcidReader) reader).setBatteryListener(new CcidReader.BatteryListener() {
                @Override
                public void onBatteryLevel(BaseCcidReader r, int batteryLevelValue, int errorCode) {
                    Log.i(TAG, "mBatteryLevelListener data: " + batteryLevelValue);

                    String batteryLevel = formatBatteryLevel(batteryLevelValue);
                    commands.setBatteryLevel(batteryLevel);
                }
            });

        }

        // Register the reader characteristic listener.
        reader.

                setReadCallback(new BaseCcidReader.CharacteristicListener() {

                    @Override
                    public void onCharacteristic(BaseCcidReader r, int attributeId, Object value, int errorCode) {
                        // Device Information characteristics 0x2A24 to 0x2A27.
                        switch (attributeId) {
                            // The ids are decimal here: 10788 is 0x2A24 and 10791 is 0x2A27.
                            case 10788:
                                commands.setModelNumber((String) value);
                                break;
                            case 10789:
                                commands.setSerialNumber((String) value);
                                break;
                            case 10790:
                                commands.setVersion((String) value);
                                break;
                            case 10791:
                                commands.setHardwareVersion((String) value);
                                break;
                            default:
                                break;
                        }

                        ((CcidReader) reader).readBatteryLevel();
                    }
                });

    }

    /**
     * Each call starts a new thread running ApduSender, so the reader callback that triggered the
     * send does not wait for the transmit.
     */
    private void sendApdu(String apdu) {
        Thread t = new Thread(new ApduSender(apdu));
        t.start();
    }

    /**
     * Authenticates the reader with its master key.
     */
    public void authenticateReader() {
        // The field is copied once, so a disconnect that clears it cannot change the reader
        // between the null check and setMasterKey.
        final BaseCcidReader reader = this.reader;
        // Reader initialized
        if (reader == null) {
            return;
        }

        byte[] masterKey;
        String authKeyChar = commands.getAuthKey();

        // The key string is turned into UTF-8 bytes, then into hex text and back through HexUtils,
        // giving the bytes set as the master key; an empty or null result is logged as a format
        // error.
        String masterKeyHex = HexUtils.toHexString(authKeyChar.getBytes(Charset.forName("UTF-8")));
        masterKey = HexUtils.fromHexString(masterKeyHex);

        // Transmits the authentication command to the reader
        // if the master key is valid.
        if (masterKey != null && masterKey.length > 0) {
            // false switches the auth button off; otherwise the button state is left to the auth
            // callback.
            if (!reader.setMasterKey(masterKey)) {
                view.setButtonState(R.id.btn_auth, 0);
            }
        } else {
            // Master key format error.
            Log.e(TAG, "Character format error!");
        }

    }

    /**
     * Sends the sleep escape command to the reader.
     */
    public void sendSleepCommand() {
        // state is always replaced, so after a successful send it holds no key until the escape
        // reply records one.
        state = new Bundle();
        final BaseCcidReader reader = this.reader;

        if (reader == null) {
            state.putString("reader_state", "READER_NOT_FOUND");
            Log.d(TAG, context.getString(R.string.card_reader_not_ready));
            return;
        }

        if (!reader.sendEscape(commands.getSleepCommand())) {
            state.putString("reader_state", "SLEEP_COMMAND_FAILED");
            Log.d(TAG, context.getString(R.string.card_reader_not_ready));
            Log.d(TAG, context.getString(R.string.card_reader_not_ready));
        }

    }

    /**
     * Blocks the calling thread: it waits 1 s before the sleep command and 2.5 s before the poll
     * command, then makes up to five 1 s checks, about 8.5 s at most. The poll button is switched
     * on only when both replies arrived.
     */
    public void pollReader() {
        // Reset the success state.
        pollSuccess = Boolean.valueOf(false);
        sleepSuccess = Boolean.valueOf(false);

        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        sendSleepCommand();

        // Reader initialized
        if (reader == null) {
            return;
        }

        try {
            Thread.sleep(2500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // Read once after the 2.5 s sleep, since a disconnect during that time sets the field to
        // null.
        final BaseCcidReader currentReader = reader;
        if (currentReader != null) {
            currentReader.sendEscape(commands.getPollCommand());
        }
        int times = 5;

        // Wait up to five seconds for both escape responses.
        while ((times-- > 0) && !(pollSuccess && sleepSuccess)) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        if (pollSuccess && sleepSuccess) {
            commands.setState(BluetoothProfile.STATE_CONNECTED);
            view.setLoading(false);
            view.setButtonState(R.id.btn_poll, 1);
            view.updateReaderState(BluetoothProfile.STATE_CONNECTED);
        } else {
            view.setLoading(false);
            Log.d(TAG, "PollSuccess ==" + pollSuccess + "sleepSuccess ==" + sleepSuccess);
            view.showMessage(R.string.polling_failed);
            state = new Bundle();
            state.putString("poll_event", "POLL_FAIL");
            view.setButtonState(R.id.btn_poll, 0);
        }

    }

    @Override
    public void disconnect() {
        disconnectGatt();
    }

    @Override
    public void authenticate() {
        // Loading is turned off later by the auth callback when a result arrives.
        view.setLoading(true);
        authenticateReader();
    }

    @Override
    public void connect() {
        // found is cleared before the scan so that a match from an earlier connect cannot stop the
        // timeout from reporting not visible.
        found = false;
        view.setLoading(true);
        setScanning(true);
    }

    @Override
    public void poll() {
        view.setLoading(true);
        pollReader();
    }

    /**
     * Define the error messages for different error codes.
     *
     * @param errorCode : Error code of operation.
     * @return Error message of the error code.
     */
    private String getErrorMessage(int errorCode) {
        // Maps reader error codes to text by equality, so the order of the tests does not matter;
        // a code without a branch, such as 1003 or -1, gives "Unknown error.".
        String displayMessage;

        if (errorCode == 0) {
            displayMessage = "";
        } else if (errorCode == 1) {
            displayMessage = "The checksum is invalid.";
        } else if (errorCode == 2) {
            displayMessage = "The data length is invalid.";
        } else if (errorCode == 3) {
            displayMessage = "The command is invalid.";
        } else if (errorCode == 4) {
            displayMessage = "The command ID is unknown.";
        } else if (errorCode == 5) {
            displayMessage = "The card operation failed.";
        } else if (errorCode == 6) {
            displayMessage = "Authentication is required.";
        } else if (errorCode == 7) {
            displayMessage = "The battery is low.";
        } else if (errorCode == 1000) {
            displayMessage = "Error characteristic is not found.";
        } else if (errorCode == 1001) {
            displayMessage = "Write command to reader is failed.";
        } else if (errorCode == 1002) {
            displayMessage = "Timeout.";
        } else if (errorCode == 8) {
            displayMessage = "Authentication is failed.";
        } else if (errorCode == 1005) {
            displayMessage = "Undefined error.";
        } else if (errorCode == 1006) {
            displayMessage = "Received data error.";
        } else {
            displayMessage = "Unknown error.";
        }

        return displayMessage;
    }

    /**
     * Sends one hex APDU string from its own thread. It waits 50 ms, reads the current reader,
     * converts the text with HexUtils.fromHexString and transmits it, and it only logs when the
     * reader is gone or the send fails.
     */
    class ApduSender implements Runnable {

        String apdu;

        public ApduSender(String apdu) {
            this.apdu = apdu;
        }

        @Override
        public void run() {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Log.d(TAG, "In transit APDU");

            // Read once, as a disconnect on another thread sets the field to null.
            final BaseCcidReader reader = ReaderPresenter.this.reader;
            // Reader initialized
            if (reader == null) {
                Log.d(TAG, context.getString(R.string.card_reader_not_ready));
                return;
            }

            String hexData = apdu;
            byte[] apduBytes;

            apduBytes = HexUtils.fromHexString(hexData);

            Log.d(TAG, String.valueOf(hexData));

            // hexData is checked, but a null result from fromHexString would throw on apduBytes.length.
            if (hexData != null && apduBytes.length > 0) {
                Log.d(TAG, context.getString(R.string.noData));
                if (!reader.transmitApdu(apduBytes)) {
                    Log.d(TAG, context.getString(R.string.card_reader_not_ready));
                }
            } else {
                Log.d(TAG, "Character format error!");
            }
        }
    }
}
