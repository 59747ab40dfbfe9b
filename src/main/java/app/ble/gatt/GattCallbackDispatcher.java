/*
 * Receives Android GATT callbacks and forwards them: connection changes go to an optional
 * ConnectionCallback, and service discovery goes to the GattConnector. Reads, writes, descriptor
 * writes and notifications go to the current BaseCcidReader. Until GattConnector installs a
 * reader, these per-characteristic callbacks are ignored.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.util.UUID;

public class GattCallbackDispatcher extends BluetoothGattCallback {
	private GattConnector serviceDiscoverer;

	private BaseCcidReader handler;

	public void setConnectionCallback(ConnectionCallback callback) {
		this.connectionCallback = callback;
	}

	final void setHandler(BaseCcidReader handler) {
		this.handler = handler;
	}

	final void setServiceDiscoverer(GattConnector discoverer) {
		this.serviceDiscoverer = discoverer;
	}

	@Override
	public void onCharacteristicChanged(BluetoothGatt gatt,
										BluetoothGattCharacteristic ch) {
		// Copied to a local so the whole dispatch uses the same reader even if setHandler runs
		// meanwhile.
		BaseCcidReader hdlr = this.handler;
		if (null != hdlr) {
			byte[] data = ch.getValue();
			UUID uuid = ch.getUuid();
			int status = 0;
			// UUIDs are checked in this order, so if two route fields hold the same UUID the
			// earlier branch wins; notifications from any other characteristic are ignored.
			if (null != hdlr.notifyUuid
					&& 0 == uuid.compareTo(hdlr.notifyUuid)) {
				// Takes the first byte as unsigned, e.g. 0xFF becomes 255, so the value must hold
				// at least one byte.
				status = data[0] & 255;
				hdlr.handleNotifyStatus(status);
			} else if (null != hdlr.cardStatusUuid
					&& 0 == uuid.compareTo(hdlr.cardStatusUuid)) {
				hdlr.handleData(data);
			} else if (null != hdlr.statusUuid
					&& 0 == uuid.compareTo(hdlr.statusUuid)) {
				hdlr.handleStatus(data);

			}

		}

	}

	@Override
	public void onCharacteristicRead(BluetoothGatt gatt,
									 BluetoothGattCharacteristic ch, int status) {
		if (null != this.handler) {
			this.handler.handleCharacteristicRead(ch, status);
		}
	}

	@Override
	public void onCharacteristicWrite(BluetoothGatt gatt,
									  BluetoothGattCharacteristic ch, int status) {
		if (null != this.handler) {
			this.handler.handleCharacteristicWrite(ch, status);
		}
	}

	private ConnectionCallback connectionCallback;

	@Override
	public void onConnectionStateChange(BluetoothGatt gatt, int status,
										int newState) {
		// Connection changes are not passed to the reader.
		if (null != connectionCallback) {
			this.connectionCallback
					.onConnectionStateChange(gatt, status, newState);
		}
	}

	@Override
	public void onDescriptorWrite(BluetoothGatt gatt,
								  BluetoothGattDescriptor ds, int status) {
		if (null != this.handler) {
			this.handler.handleDescriptorWrite(ds, status);
		}
	}

	@Override
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if (null != this.serviceDiscoverer) {
			this.serviceDiscoverer.handleServicesDiscovered(gatt, status);
		}
	}

	public static interface ConnectionCallback {
		void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);
	}
}
