/*
 * Static c1.f_2 holders for the dashboard screen. Each one binds a fixed int key to a shared
 * DashActionContent or FlushRunnable instance with the flag false. The int keys across
 * ConfigActions, DashActions and DashExtras are all distinct.
 */
package app.tunnel;

public abstract class DashActions {
    /**
     * Wraps DashActionContent index 0, the dash_back icon that checks the same skip condition as
     * the other cases.
     */
    public static final c1.f_2 BACK_ACTION = new c1.f_2(875786837, DashActionContent.BACK, false);
    public static final c1.f_2 DASH_HEADER_ACTION = new c1.f_2(1922965104, FlushRunnable.DASH_HEADER, false);
    public static final c1.f_2 DASH_HEADER_HINT_ACTION = new c1.f_2(574831534, FlushRunnable.DASH_HEADER_HINT, false);
    /**
     * Index 8 draws the lic_purchase_license string as a plain label.
     */
    public static final c1.f_2 PURCHASE_LICENSE_ACTION = new c1.f_2(31156297, DashActionContent.PURCHASE_LICENSE, false);
    public static final c1.f_2 DASH_STATUS_ACTION = new c1.f_2(278913903, FlushRunnable.DASH_STATUS, false);
    public static final c1.f_2 DASH_STATUS_HINT_ACTION = new c1.f_2(1546802221, FlushRunnable.DASH_STATUS_HINT, false);
    public static final c1.f_2 DASH_STATUS_ICON_ACTION = new c1.f_2(-222669393, FlushRunnable.DASH_STATUS_ICON, false);
    /**
     * The purge pair wraps indices 9 and 10, the title and message strings drawn with the plain
     * label call.
     */
    public static final c1.f_2 PURGE_DNS_TITLE_ACTION = new c1.f_2(-336124428, DashActionContent.PURGE_DNS_TITLE, false);
    public static final c1.f_2 PURGE_DNS_MESSAGE_ACTION = new c1.f_2(-1220860235, DashActionContent.PURGE_DNS_MESSAGE, false);
    /**
     * The copy entries wrap indices 1 to 6. COPY_DETAILS and COPY_DETAILS_ALT end up showing the
     * same dash_copy_details text under different keys.
     */
    public static final c1.f_2 COPY_ADDRESS_ACTION = new c1.f_2(-1445558170, DashActionContent.COPY_ADDRESS, false);
    public static final c1.f_2 COPY_DETAILS_ACTION = new c1.f_2(566542749, DashActionContent.COPY_DETAILS, false);
    public static final c1.f_2 COPY_DOMAIN_ACTION = new c1.f_2(2022841369, DashActionContent.COPY_DOMAIN, false);
    public static final c1.f_2 COPY_VALUE_ACTION = new c1.f_2(-1479762316, DashActionContent.COPY_VALUE, false);
    public static final c1.f_2 COPY_DNS_SERVER_ACTION = new c1.f_2(-2071034389, DashActionContent.COPY_DNS_SERVER, false);
    public static final c1.f_2 COPY_DETAILS_ALT_ACTION = new c1.f_2(971714128, DashActionContent.COPY_DETAILS_ALT, false);
    /**
     * Index 7 draws dash_delete_record with the colour read from field w, unlike the other copy
     * labels.
     */
    public static final c1.f_2 DELETE_RECORD_ACTION = new c1.f_2(92267820, DashActionContent.DELETE_RECORD, false);
    public static final c1.f_2 DASH_FOOTER_ACTION = new c1.f_2(1351053907, FlushRunnable.DASH_FOOTER, false);
    public static final c1.f_2 DASH_FOOTER_HINT_ACTION = new c1.f_2(1790990104, FlushRunnable.DASH_FOOTER_HINT, false);
    public static final c1.f_2 DASH_FOOTER_ICON_ACTION = new c1.f_2(-25770315, FlushRunnable.DASH_FOOTER_ICON, false);
}
