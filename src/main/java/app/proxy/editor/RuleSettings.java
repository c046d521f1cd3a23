/*
 * Defines eight composable constants at class load, each a ComposableLambda that wraps one body
 * singleton with a fixed integer key and a false flag. ruleSettingOne wraps a SectionBodies
 * member, and the other seven wrap ContentBodies members. The fields are final and set only in the
 * static block, so readers share one instance per constant.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class RuleSettings {
    public static final ComposableLambda ruleSettingOne;
    public static final ComposableLambda ruleSettingTwo;
    public static final ComposableLambda ruleSettingThree;
    public static final ComposableLambda ruleSettingFour;
    public static final ComposableLambda ruleSettingFive;
    public static final ComposableLambda ruleSettingSix;
    public static final ComposableLambda ruleSettingSeven;
    public static final ComposableLambda ruleSettingEight;

    static {
        // Each field is tied to its body by name, and the literal keys differ across all eight
        // constants. Each assignment stands alone, so their order does not change which body a
        // field receives.
        SectionBodies ruleSettingOneBody = SectionBodies.ruleSettingOneBody;
        ruleSettingOne = new ComposableLambda((int) 299552934, ruleSettingOneBody, false);
        ContentBodies ruleSettingTwoBody = ContentBodies.ruleSettingTwoBody;
        ruleSettingTwo = new ComposableLambda((int) -1026039024, ruleSettingTwoBody, false);
        ContentBodies ruleSettingThreeBody = ContentBodies.ruleSettingThreeBody;
        ruleSettingThree = new ComposableLambda((int) 201751430, ruleSettingThreeBody, false);
        ContentBodies ruleSettingFourBody = ContentBodies.ruleSettingFourBody;
        ruleSettingFour = new ComposableLambda((int) -1991468113, ruleSettingFourBody, false);
        ContentBodies ruleSettingFiveBody = ContentBodies.ruleSettingFiveBody;
        ruleSettingFive = new ComposableLambda((int) 2087120267, ruleSettingFiveBody, false);
        ContentBodies ruleSettingSixBody = ContentBodies.ruleSettingSixBody;
        ruleSettingSix = new ComposableLambda((int) 879579540, ruleSettingSixBody, false);
        ContentBodies ruleSettingSevenBody = ContentBodies.ruleSettingSevenBody;
        ruleSettingSeven = new ComposableLambda((int) -1313640003, ruleSettingSevenBody, false);
        ContentBodies ruleSettingEightBody = ContentBodies.ruleSettingEightBody;
        ruleSettingEight = new ComposableLambda((int) -969076644, ruleSettingEightBody, false);
    }
}
