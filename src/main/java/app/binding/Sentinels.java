/*
 * Exposes two distinct shared instances of this SentinelBase subclass, both created at class load.
 */
package app.binding;

import app.util2.SentinelBase;

public final class Sentinels extends SentinelBase {
    public static final Sentinels primary = new Sentinels();
    public static final Sentinels secondary = new Sentinels();
}
