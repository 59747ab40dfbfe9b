package app.ble.gatt;

final class PendingCommand {
    private byte type;
    private byte length;

    final byte getType() {
        return this.type;
    }

    final byte getLength() {
        return this.length;
    }

    public PendingCommand(byte headerType,
						  byte checksum, final byte length) {
        this.type = headerType;
        this.length = length;
    }
}
