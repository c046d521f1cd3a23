/*
 * Exposes one shared composable constant, built at class load by wrapping
 * ContentBodies.defaultSettingBody with a fixed key and a false flag.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class DefaultSettings {
    public static final ComposableLambda defaultSetting;

    static {
        ContentBodies defaultSettingBody = ContentBodies.defaultSettingBody;
        defaultSetting = new ComposableLambda((int) -665305059, defaultSettingBody, false);
    }
}
