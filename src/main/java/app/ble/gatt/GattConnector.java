/*
 * Chooses and builds the reader for a connected device. connect registers this object with the
 * dispatcher and starts service discovery. When discovery finishes, each template's serviceTable
 * is checked in list order against the discovered services, and a new instance of the first
 * match's class is created and bound to the gatt. That instance is installed in the dispatcher and
 * handed to the ReadyListener.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class GattConnector {
	private List<BaseCcidReader> handlers;

	private GattCallbackDispatcher callback;

	private ReadyListener readyListener;

	public static interface ReadyListener {
		void onReady(BaseCcidReader ccidReader);
	}

	public void setReadyListener(ReadyListener readyListener) {
		this.readyListener = readyListener;
	}

	/**
	 * Templates without a connection, tried in this order; an earlier match wins.
	 */
	public GattConnector() {
		handlers = new ArrayList<BaseCcidReader>();
		handlers.add(new CcidReader());
		handlers.add(new VendorProfile());
		handlers.add(new SecureBleConnection());
	}

	final void handleServicesDiscovered(BluetoothGatt gatt, int status) {
		if (null == gatt) {
			return;
		}
		if (BluetoothGatt.GATT_SUCCESS != status) {
			return;
		}
		List<BluetoothGattService> svcs = gatt.getServices();
		if (null == svcs || 0 == svcs.size()) {
			return;
		}
		BaseCcidReader handler = null;
		// pick the first handler whose services and characteristics are all present
		for (BaseCcidReader hdl : this.handlers) {
			boolean found = false;
			// A template with an empty serviceTable stays found and matches any device.
			if (null != hdl && null != hdl.serviceTable && null != svcs) {
				found = true;
				for (UUID[] servicePair : hdl.serviceTable) {
					UUID serviceUuid = servicePair[0];
					BluetoothGattService discoveredService = null;
					// A null service UUID never matches, so the template fails.
					if (null != serviceUuid) {
						for (BluetoothGattService svc : svcs) {
							if (svc.getUuid().equals(serviceUuid)) {
								discoveredService = svc;
								break;
							}
						}
					}
					if (null == discoveredService) {
						found = false;
						break;
					}
					List<BluetoothGattCharacteristic> characters = discoveredService
							.getCharacteristics();
					if (null == characters || null == servicePair) {
						found = false;
						break;
					}
					// Index 0 holds the service, so the characteristics start at index 1.
					for (int i = 1; i < servicePair.length; ++i) {
						UUID characterUuid = servicePair[i];
						BluetoothGattCharacteristic character = null;
						if (null != characterUuid) {
							for (BluetoothGattCharacteristic c : characters) {
								if (c.getUuid().equals(characterUuid)) {
									character = c;
									break;
								}
							}
						}
						if (null == character) {
							found = false;
							break;
						}
					}
					if (!found) {
						break;
					}
				}
			}
			if (found) {
				handler = hdl;
				break;
			}
		}
		BaseCcidReader impl = null;
		// VendorProfile extends CcidReader, so it must be tested before CcidReader or a vendor
		// match would build a CcidReader. With no match, impl stays null, the dispatcher ignores
		// reader callbacks and onReady receives null.
		if (handler instanceof SecureBleConnection)
			impl = new SecureBleConnection(gatt, svcs);
		else if (handler instanceof VendorProfile)
			impl = new VendorProfile(gatt, svcs);
		else if (handler instanceof CcidReader)
			impl = new CcidReader(gatt, svcs);
		if (null != this.callback) {
			this.callback.setHandler(impl);
		}
		if (null != this.readyListener) {
			this.readyListener.onReady(impl);
		}

	}

	public boolean connect(BluetoothGatt gatt, GattCallbackDispatcher callback) {
		if (null == gatt) {
			throw new IllegalArgumentException("gatt is null!");
		}
		if (null == callback) {
			throw new IllegalArgumentException("callback is null!");
		}
		// Registered before discoverServices so the discovery result reaches
		// handleServicesDiscovered; the result of discoverServices is not checked, and the method
		// always returns true.
		this.callback = callback;
		this.callback.setServiceDiscoverer(this);
		gatt.discoverServices();
		return true;
	}
}
