/*
 * Holds the fixed commands and expected replies the presenter uses. Escape commands are kept as
 * bytes, while the UID APDU, the escape replies and the ATR are kept as spaced hex text that is
 * compared with HexUtils output, so the spacing and the trailing space must match.
 */
package com.weldaria.ninja.reader;

public class ReaderCommands {
    private final byte[] pollCommand = {(byte) 0xE0, 0x00, 0x00, 0x40, 0x01};
    private final byte[] sleepCommand = {(byte) 0xE0, 0x00, 0x00, 0x48, 0x04};

    private String sleepResponse = "E1 00 00 00 01 04 ";
    private String pollResponse = "E1 00 00 40 01 ";
    private String uidCommandText = "FF CA 00 00 00";

    public void setModelNumber(String modelNumber) {

    }

    public void setVersion(String version) {

    }

    public void setBatteryLevel(String batteryLevel) {

    }

    public void setHardwareVersion(String hardwareVersion) {

    }

    public void setSerialNumber(String serialNumber) {

    }

    public void setState(int state) {

    }

    public String getUidCommand() {
        return uidCommandText;
    }

    /**
     * The getters return the field arrays themselves, so a caller that writes into one changes
     * every later send.
     */
    public byte[] getPollCommand() {
        return pollCommand;
    }

    public byte[] getSleepCommand() {
        return sleepCommand;
    }

    public String getPollResponse() {
        return pollResponse;
    }

    public String getSleepResponse() {
        return sleepResponse;
    }

    public String getAuthKey() {
        return "ACR1255U-J1 Auth";
    }

    public String getExpectedAtr() {
        return "3B 81 80 01 80 80 ";
    }
}
