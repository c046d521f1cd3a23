/*
 * Holds two static c1.f_2 instances, created at class load from BackButtonComposable.wifiBack and
 * ButtonContent.wifiSetupSteps.
 */
package app.ui;

public abstract class DefaultStyleHolder {
    public static final c1.f_2 instance = new c1.f_2(-660169861, BackButtonComposable.wifiBack, false);
    public static final c1.f_2 secondaryInstance = new c1.f_2(-1973304611, ButtonContent.wifiSetupSteps, false);
}
