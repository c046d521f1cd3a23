/*
 * Two shared c1.f_2 holders that wrap FlushRunnable.EXTRA_HEADER and EXTRA_FOOTER under fixed int
 * keys.
 */
package app.tunnel;

public abstract class DashExtras {
    public static final c1.f_2 EXTRA_HEADER_ACTION = new c1.f_2(1100857575, FlushRunnable.EXTRA_HEADER, false);
    public static final c1.f_2 EXTRA_FOOTER_ACTION = new c1.f_2(-1322219412, FlushRunnable.EXTRA_FOOTER, false);
}
