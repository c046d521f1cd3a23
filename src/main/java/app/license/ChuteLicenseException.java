/*
 * Checked exception carrying a numeric code and an optional Gson JSON response next to its
 * message.
 */
package app.license;

public final class ChuteLicenseException extends Exception {

    public final int code;

    public final com.google.gson.JsonElement response;

    public ChuteLicenseException(int code, String message, com.google.gson.JsonElement response) {
        super(message);
        this.code = code;
        this.response = response;
    }

    public ChuteLicenseException(String message) {
        super(message);
        // In the message-only form, code is -1 and response is null.
        code = -1;
        response = null;
    }
}
