/*
 * Builds one shared c1.f_2 at class load around ComposeContentLambda.setBackButtonAlt, with a
 * fixed key.
 */
package app.ui5;

public abstract class DefaultCardStyle {
    public static final c1.f_2 defaultStyle;

    static {
        ComposeContentLambda setBackButtonAlt = ComposeContentLambda.setBackButtonAlt;
        defaultStyle = new c1.f_2(-286079974, setBackButtonAlt, false);
    }
}
