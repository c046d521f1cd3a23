/*
 * Holds eleven composable content blocks as static constants. Each is built once, when the class
 * loads, by wrapping a body singleton from SectionBodies or ContentBodies in a ComposableLambda
 * with a fixed integer key and a false flag. Callers read the fields instead of building wrappers,
 * so every use of a given constant shares one instance. The fields are final and assigned only in
 * the static block, so they are set before any outside code can read them.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class ConfigSettings {
    /**
     * Each field is tied to the body with the same numbered name; that pairing, not the field's
     * position in the list, decides what the constant runs.
     */
    public static final ComposableLambda configSettingOne;
    public static final ComposableLambda configSettingTwo;
    public static final ComposableLambda configSettingThree;
    public static final ComposableLambda configSettingFour;
    public static final ComposableLambda configSettingFive;
    public static final ComposableLambda configSettingSix;
    public static final ComposableLambda configSettingSeven;
    public static final ComposableLambda configSettingEight;
    public static final ComposableLambda configSettingNine;
    public static final ComposableLambda configSettingTen;
    public static final ComposableLambda configSettingEleven;

    static {
        // Six bodies come from SectionBodies (One, Three, Six, Seven, Eight, Nine) and five come
        // from ContentBodies (Two, Four, Five, Ten, Eleven); switching a constant to the other
        // holder changes which body it wraps.
        SectionBodies configSettingOneBody = SectionBodies.configSettingOneBody;
        // The first argument is a literal key that differs for each of the eleven constants, and
        // the last argument is false in every one of them.
        configSettingOne = new ComposableLambda((int) 667671674, configSettingOneBody, false);
        ContentBodies configSettingTwoBody = ContentBodies.configSettingTwoBody;
        configSettingTwo = new ComposableLambda((int) -1409633543, configSettingTwoBody, false);
        SectionBodies configSettingThreeBody = SectionBodies.configSettingThreeBody;
        configSettingThree = new ComposableLambda((int) -1152932054, configSettingThreeBody, false);
        ContentBodies configSettingFourBody = ContentBodies.configSettingFourBody;
        configSettingFour = new ComposableLambda((int) 750616552, configSettingFourBody, false);
        ContentBodies configSettingFiveBody = ContentBodies.configSettingFiveBody;
        configSettingFive = new ComposableLambda((int) -477178725, configSettingFiveBody, false);
        SectionBodies configSettingSixBody = SectionBodies.configSettingSixBody;
        configSettingSix = new ComposableLambda((int) 1714145036, configSettingSixBody, false);
        SectionBodies configSettingSevenBody = SectionBodies.configSettingSevenBody;
        configSettingSeven = new ComposableLambda((int) -1401719855, configSettingSevenBody, false);
        SectionBodies configSettingEightBody = SectionBodies.configSettingEightBody;
        configSettingEight = new ComposableLambda((int) -1678619980, configSettingEightBody, false);
        SectionBodies configSettingNineBody = SectionBodies.configSettingNineBody;
        configSettingNine = new ComposableLambda((int) 61588185, configSettingNineBody, false);
        ContentBodies configSettingTenBody = ContentBodies.configSettingTenBody;
        configSettingTen = new ComposableLambda((int) 458518766, configSettingTenBody, false);
        ContentBodies configSettingElevenBody = ContentBodies.configSettingElevenBody;
        configSettingEleven = new ComposableLambda((int) 518061716, configSettingElevenBody, false);
    }
}
