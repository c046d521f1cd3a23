/*
 * Records once, at class load, whether java.net.StandardSocketOptions can be found. supported
 * stays false if Class.forName throws ClassNotFoundException.
 */
package net.valroza;

public abstract class SocketOptionsSupport {
    public static final boolean supported;

    static {
        boolean z10 = false;
        try {
            Class.forName("java.net.StandardSocketOptions");
            z10 = true;
        } catch (ClassNotFoundException unused) {
        }
        supported = z10;
    }
}
