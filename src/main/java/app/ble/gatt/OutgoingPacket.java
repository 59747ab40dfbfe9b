/*
 * Describes one queued GATT request for BaseCcidReader: a characteristic read, a notification
 * switch, or a data write held in a ByteBuffer whose position tracks how much has been sent. The
 * stored type comes from the constructor used, not from the type argument.
 */
package app.ble.gatt;

import android.bluetooth.BluetoothGattCharacteristic;

import java.nio.Buffer;
import java.nio.ByteBuffer;

final class OutgoingPacket {
	private byte type;
	private BluetoothGattCharacteristic characteristic;
	private boolean enableNotification;
	private ByteBuffer buffer;

	final boolean isEnableNotification() {
		return this.enableNotification;
	}

	final byte getType() {
		return this.type;
	}

	final BluetoothGattCharacteristic getCharacteristic() {
		return this.characteristic;
	}

	final ByteBuffer getBuffer() {
		return this.buffer;
	}

	final void rewindBuffer() {
		// Setting position 0 makes a retry resend the whole packet, including slices already
		// written.
		if (null == this.buffer) {
			return;
		}
		((Buffer) this.buffer).position(0);
	}

	public OutgoingPacket(final byte type,
			final BluetoothGattCharacteristic characteristic, final boolean enableNotification) {
		this.type = 1;
		this.characteristic = characteristic;
		this.enableNotification = enableNotification;
	}

	public OutgoingPacket(final byte type,
			final BluetoothGattCharacteristic characteristic) {
		this.type = 0;
		this.characteristic = characteristic;
	}

	public OutgoingPacket(final byte type, final byte[] array) {
		this.type = 2;
		this.buffer = ByteBuffer.wrap(array);
	}
}
