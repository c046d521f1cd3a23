/*
 * Holds the latest cookie bytes and the WGClock time stored with them, and reports whether that
 * cookie is still fresh. The two setters are independent, so the timestamp has to be updated along
 * with the cookie for getHasFreshCookie() to measure the right age.
 */
package com.CalreZa.KLNEKit.AdapterSocket.WireGuard.BoringTun.noise;

public final class CookieState {
    private byte[] cookie;
    private double cookieTimestamp;

    // A cookie stays usable for 120 seconds after it was received
    public final boolean getHasFreshCookie() {
        // With no cookie stored, the result is false whatever the timestamp holds.
        if (this.cookie == null) {
            return false;
        }
        return WGClock.INSTANCE.now() - this.cookieTimestamp < WireGuardConstants.cookieExpirationTime;
    }

    public final byte[] getCookie() {
        return this.cookie;
    }

    public final double getCookieTimestamp() {
        return this.cookieTimestamp;
    }

    public final void setCookie(byte[] cookie) {
        this.cookie = cookie;
    }

    public final void setCookieTimestamp(double cookieTimestamp) {
        this.cookieTimestamp = cookieTimestamp;
    }
}
