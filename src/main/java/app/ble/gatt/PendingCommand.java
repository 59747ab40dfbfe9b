/*
 * Holds a header type and a sequence byte for a command; the responseType argument is not kept.
 */
package app.ble.gatt;

final class PendingCommand {
    private byte type;
    private byte sequence;

    final byte getType() {
        return this.type;
    }

    final byte getSequence() {
        return this.sequence;
    }

    public PendingCommand(byte headerType,
						  byte responseType, final byte sequence) {
        this.type = headerType;
        this.sequence = sequence;
    }
}
