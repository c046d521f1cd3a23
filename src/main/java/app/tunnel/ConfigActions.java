/*
 * Static c1.f_2 holders for the configuration screen. Each one pairs a fixed int key with a shared
 * DashActionContent or FlushRunnable instance and the flag false. All of them are built once when
 * the class initializes and are reused from then on. The class is abstract and has only static
 * fields, so it only serves as a namespace.
 */
package app.tunnel;

public abstract class ConfigActions {
    /**
     * Wraps DashActionContent index 11, which draws the same dash_back icon as index 0; only the
     * int key differs from DashActions.BACK_ACTION.
     */
    public static final c1.f_2 BACK_ALT_ACTION = new c1.f_2(2071761259, DashActionContent.BACK_ALT, false);
    public static final c1.f_2 CONFIG_HEADER_ACTION = new c1.f_2(652651705, FlushRunnable.CONFIG_HEADER, false);
    public static final c1.f_2 CONFIG_HEADER_HINT_ACTION = new c1.f_2(1948428468, FlushRunnable.CONFIG_HEADER_HINT, false);
    public static final c1.f_2 CONFIG_FIELD_ACTION = new c1.f_2(1992911138, FlushRunnable.CONFIG_FIELD, false);
    public static final c1.f_2 CONFIG_FIELD_HINT_ACTION = new c1.f_2(1279265345, FlushRunnable.CONFIG_FIELD_HINT, false);
    public static final c1.f_2 CONFIG_OPTION_ACTION = new c1.f_2(2073531671, FlushRunnable.CONFIG_OPTION, false);
    public static final c1.f_2 CONFIG_OPTION_HINT_ACTION = new c1.f_2(-1734361899, FlushRunnable.CONFIG_OPTION_HINT, false);
    /**
     * The close pair wraps indices 12 and 13, which show the dash_close_tunnel and
     * dash_close_tunnel_confirm strings.
     */
    public static final c1.f_2 CLOSE_TUNNEL_ACTION = new c1.f_2(1332290480, DashActionContent.CLOSE_TUNNEL, false);
    public static final c1.f_2 CLOSE_TUNNEL_CONFIRM_ACTION = new c1.f_2(1575827343, DashActionContent.CLOSE_TUNNEL_CONFIRM, false);
    public static final c1.f_2 CONFIG_FOOTER_ACTION = new c1.f_2(1234412943, FlushRunnable.CONFIG_FOOTER, false);
    public static final c1.f_2 CONFIG_FOOTER_ICON_ACTION = new c1.f_2(-1096395080, FlushRunnable.CONFIG_FOOTER_ICON, false);
}
