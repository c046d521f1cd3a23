/*
 * Holds three composable constants created at class load. proxySettingOne and proxySettingTwo wrap
 * ContentBodies members, and proxySettingThree wraps a SectionBodies member. Each has its own
 * fixed integer key and a false flag.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class ProxySettings {
    public static final ComposableLambda proxySettingOne;
    public static final ComposableLambda proxySettingTwo;
    public static final ComposableLambda proxySettingThree;

    static {
        ContentBodies proxySettingOneBody = ContentBodies.proxySettingOneBody;
        proxySettingOne = new ComposableLambda((int) 896750243, proxySettingOneBody, false);
        ContentBodies proxySettingTwoBody = ContentBodies.proxySettingTwoBody;
        proxySettingTwo = new ComposableLambda((int) -872721371, proxySettingTwoBody, false);
        SectionBodies proxySettingThreeBody = SectionBodies.proxySettingThreeBody;
        proxySettingThree = new ComposableLambda((int) -986176406, proxySettingThreeBody, false);
    }
}
