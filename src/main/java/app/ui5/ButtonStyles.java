/*
 * Builds two shared c1.f_2 values once at class load, wrapping ComposeContentLambda.wifiBackButton
 * and ActionButtonContent.WIFI_STEPS_CONTENT, each with a fixed int key and false.
 */
package app.ui5;

public abstract class ButtonStyles {
    public static final c1.f_2 primaryStyle;
    public static final c1.f_2 secondaryStyle;

    static {
        ComposeContentLambda wifiBackButton = ComposeContentLambda.wifiBackButton;
        primaryStyle = new c1.f_2(-660169861, wifiBackButton, false);
        ActionButtonContent wifiStepsContent = ActionButtonContent.WIFI_STEPS_CONTENT;
        secondaryStyle = new c1.f_2(-1973304611, wifiStepsContent, false);
    }
}
