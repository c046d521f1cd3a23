/*
 * Holds one shared f_2 instance for each fixed label or button body used by the remote screens.
 * Each f_2 wraps a RemoteFieldLambda or RemoteButtonContent singleton together with a distinct
 * integer and false. StatusBlockLambda, for example, uses saveLambda as its button content.
 */
package app.remote;

import c1.f_2;

public abstract class RemoteComposables {
    /**
     * The alt entries wrap separate RemoteFieldLambda instances, but each shows the same string as
     * its plain counterpart. For example, passwordLambda and passwordAltLambda both display
     * remote_field_password.
     */
    public static final f_2 remoteBackLambda = new f_2(-963020534, RemoteFieldLambda.BACK_LABEL, false);
    public static final f_2 addProfileLambda = new f_2(365560647, RemoteButtonContent.AddProfile, false);
    public static final f_2 editLambda = new f_2(-1144666785, RemoteButtonContent.Edit, false);
    public static final f_2 deleteLambda = new f_2(-400523690, RemoteButtonContent.Delete, false);
    public static final f_2 saveLambda = new f_2(-950193237, RemoteButtonContent.Save, false);
    public static final f_2 cancelLambda = new f_2(-736576151, RemoteButtonContent.Cancel, false);
    public static final f_2 nameLambda = new f_2(-288754285, RemoteFieldLambda.NAME_LABEL, false);
    public static final f_2 hostAltLambda = new f_2(785329852, RemoteFieldLambda.HOST_ALT_LABEL, false);
    public static final f_2 portAltLambda = new f_2(1656151451, RemoteFieldLambda.PORT_ALT_LABEL, false);
    public static final f_2 passwordLambda = new f_2(-1767994246, RemoteFieldLambda.PASSWORD_LABEL, false);
    public static final f_2 hostLambda = new f_2(-395084183, RemoteFieldLambda.HOST_LABEL, false);
    public static final f_2 portLambda = new f_2(2122386002, RemoteFieldLambda.PORT_LABEL, false);
    public static final f_2 passwordAltLambda = new f_2(1779502193, RemoteFieldLambda.PASSWORD_ALT_LABEL, false);
    public static final f_2 openWebUiLambda = new f_2(-685933039, RemoteButtonContent.OpenWebUi, false);
    public static final f_2 refreshLambda = new f_2(-1774096829, RemoteButtonContent.Refresh, false);
}
