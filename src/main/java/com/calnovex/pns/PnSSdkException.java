/*
 * Unchecked exception that pairs a PnSErr code with optional detail text. The detail is appended
 * to the code's message in parentheses.
 */
package com.calnovex.pns;

import com.calnovex.pns.enums.PnSErr;

public class PnSSdkException extends RuntimeException {
    private final PnSErr code;
    private final String detail;

    public PnSSdkException(PnSErr code, String detail) {
        super(buildMessage(code, detail));
        this.code = code;
        this.detail = detail;
    }

    /**
     * Passes "" as detail, so the message is just error.message() and detail() returns "".
     */
    public PnSSdkException(PnSErr error) {
        this(error, "");
    }

    /**
     * Example: a message "X" with detail "port 2" gives "X (port 2)". A null or empty detail
     * leaves the message unchanged, but a null detail is still kept as null in the field.
     */
    private static String buildMessage(PnSErr error, String detail) {
        String message = error.message();
        if (detail != null && !detail.isEmpty()) {
            message = message + " (" + detail + ")";
        }

        return message;
    }

    public PnSErr code() {
        return this.code;
    }

    public String detail() {
        return this.detail;
    }
}
