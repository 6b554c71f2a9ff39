package com.mivorio.dev245803.app307264;

/**
 * Parses "#RRGGBB" (opaque) and "#AARRGGBB" colour strings.
 */
public final class ColorParser {
    private static final String HEX = "0123456789abcdefABCDEF";

    /**
     * @throws IllegalArgumentException for null or any other form
     */
    public static int parse(String color) {
        if (color == null || (color.length() != 7 && color.length() != 9) || color.charAt(0) != '#') {
            throw new IllegalArgumentException("Unknown color: " + color);
        }
        int value = 0;
        for (int i = 1; i < color.length(); i++) {
            int digit = HEX.indexOf(color.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Unknown color: " + color);
            }
            value = (value << 4) | (digit < 16 ? digit : digit - 6);
        }
        return (color.length() == 7) ? (value | 0xFF000000) : value;
    }
}
