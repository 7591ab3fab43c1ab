package com.cyretra.essenzaapp.util;

public final class FieldFormatter {

    private FieldFormatter() {
    }

    /** Trims the value and drops its spaces and dashes ("4111 1111-1111" becomes "411111111111"). */
    public static String format(String value) {
        // Tabs inside the value stay. A null value throws a NullPointerException.
        return value.trim().replace(" ", "").replace("-", "");
    }
}
