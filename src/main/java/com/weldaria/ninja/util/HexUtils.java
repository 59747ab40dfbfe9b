package com.weldaria.ninja.util;

/**
 * Hex text for reader bytes: "%02X " per byte, so every string ends in a space.
 */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            // A null array gives an empty string, not null.
            return "";
        }
        // Three characters per byte: two digits and a space. For example, {0x0A, 0xFF} gives "0A
        // FF ".
        StringBuilder sb = new StringBuilder(bytes.length * 3);
        for (byte b : bytes) {
            // Masking stops sign extension, so the byte -1 prints as "FF".
            sb.append(String.format("%02X ", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * Parses hex pairs, skipping whitespace, either case; returns null on malformed input.
     */
    public static byte[] fromHexString(String hex) {
        if (hex == null) {
            return null;
        }
        StringBuilder digits = new StringBuilder(hex.length());
        for (int i = 0; i < hex.length(); i++) {
            char c = hex.charAt(i);
            if (!Character.isWhitespace(c)) {
                digits.append(c);
            }
        }
        // Counted after whitespace is removed; "A B C" has three digits and gives null. Empty or
        // whitespace-only input gives an empty array.
        if (digits.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[digits.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int hi = Character.digit(digits.charAt(2 * i), 16);
            int lo = Character.digit(digits.charAt(2 * i + 1), 16);
            // Character.digit returns -1 for a non-hex character, so "0G" gives null rather than a
            // partial array.
            if (hi < 0 || lo < 0) {
                return null;
            }
            // For example, "7f" gives hi 7 and lo 15: 0x7F, which is 127.
            bytes[i] = (byte) ((hi << 4) | lo);
        }
        return bytes;
    }
}
