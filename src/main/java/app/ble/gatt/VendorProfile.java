/*
 * Reader profile for devices that expose a vendor service with command and notify characteristics,
 * plus battery and device-information services. It inherits CcidReader's behaviour and only
 * changes which services identify the device and how characteristics are bound. Commands go out
 * through the vendor command characteristic. Vendor notifications route to handleStatus, and
 * battery-level notifications route to handleNotifyStatus.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.List;
import java.util.UUID;

final class VendorProfile extends CcidReader {
	private static final UUID serviceUuid = UUID
			.fromString("3C4AFFF0-4783-3DE5-A983-D348718EF133");
	private static final UUID vendorCommandUuid = UUID
			.fromString("3C4AFFF1-4783-3DE5-A983-D348718EF133");
	private static final UUID vendorNotifyUuid = UUID
			.fromString("3C4AFFF2-4783-3DE5-A983-D348718EF133");
	/**
	 * Each row gives a service, then its required characteristics; all three rows must match for
	 * GattConnector to pick this profile.
	 */
	private static final UUID[][] vendorServiceTable = { 
		{
			deviceInfoService,
			systemIdChar, modelNumberChar,
			serialNumberChar, firmwareRevisionChar,
			hardwareRevisionChar, manufacturerNameChar 
		},
		{ batteryService, batteryLevelChar },
		{ serviceUuid, vendorNotifyUuid, vendorCommandUuid } 
	};

	
	/**
	 * Template used only for matching, so gatt stays null.
	 */
	VendorProfile() {
		this.serviceTable = vendorServiceTable;
		this.notifyUuid = batteryLevelChar;
		this.statusUuid = vendorNotifyUuid;
		this.reset();
	}

	@Override
	final void bindServices(final List<BluetoothGattService> services) {
		if (null == services || null == this.gatt) {
			return;
		}
		// Looks services up through gatt rather than through the passed list, which is only
		// null-checked.
		BluetoothGattService targetService = this.gatt.getService(serviceUuid);
		if (null != targetService) {
			this.commandCharacteristic = targetService
					.getCharacteristic(vendorCommandUuid);
			this.statusCharacteristic = targetService
					.getCharacteristic(vendorNotifyUuid);
			this.statusUuid = vendorNotifyUuid;
		}
		targetService = this.gatt.getService(batteryService);
		if (null != targetService) {
			this.batteryCharacteristic = targetService
					.getCharacteristic(batteryLevelChar);
			this.notifyUuid = batteryLevelChar;
		}
		targetService = this.gatt.getService(deviceInfoService);
		if (null != targetService) {
			targetService.getCharacteristic(systemIdChar);
			targetService.getCharacteristic(modelNumberChar);
			targetService.getCharacteristic(serialNumberChar);
			targetService.getCharacteristic(firmwareRevisionChar);
			targetService.getCharacteristic(hardwareRevisionChar);
			targetService.getCharacteristic(manufacturerNameChar);
		}
		// Filled only when empty, so repeated binding adds no duplicates; battery comes first, and
		// when both characteristics are present, two enable writes are needed before
		// allWritesDone.
		if (this.characteristics != null && this.characteristics.size() == 0) {
			if (this.batteryCharacteristic != null) {
				this.characteristics.add(this.batteryCharacteristic);
			}
			if (this.statusCharacteristic != null) {
				this.characteristics.add(this.statusCharacteristic);
			}
		}
	}

	VendorProfile(final BluetoothGatt gatt,
			final List<BluetoothGattService> services) {
		// super calls bindServices before the fields below are assigned; bindServices sets the
		// UUID routes itself when those services exist.
		super(gatt, services);
		this.serviceTable = vendorServiceTable;
		this.notifyUuid = batteryLevelChar;
		this.statusUuid = vendorNotifyUuid;
		this.reset();
	}
}
