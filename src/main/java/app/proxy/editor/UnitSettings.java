/*
 * Creates three composable constants once at class load, each wrapping an ItemBodies body
 * singleton in a ComposableLambda with its own fixed integer key and a false flag, so every reader
 * shares the same three instances.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class UnitSettings {
    public static final ComposableLambda unitSettingOne;
    public static final ComposableLambda unitSettingTwo;
    public static final ComposableLambda unitSettingThree;

    static {
        ItemBodies unitSettingOneBody = ItemBodies.unitSettingOneBody;
        unitSettingOne = new ComposableLambda((int) 1783400117, unitSettingOneBody, false);
        ItemBodies unitSettingTwoBody = ItemBodies.unitSettingTwoBody;
        unitSettingTwo = new ComposableLambda((int) -350272980, unitSettingTwoBody, false);
        ItemBodies unitSettingThreeBody = ItemBodies.unitSettingThreeBody;
        unitSettingThree = new ComposableLambda((int) 783694454, unitSettingThreeBody, false);
    }
}
