/*
 * Provides twelve composable constants built once at class load. Each wraps a body singleton in a
 * ComposableLambda with a fixed integer key and a false flag. The bodies come from three holders:
 * ContentBodies for One, Four, Five, Ten and Eleven; SectionBodies for Two, Three, Eight, Nine and
 * Twelve; and ItemBodies for Six and Seven. The fields are final and set only in the static block,
 * so every reader shares the same instances.
 */
package app.proxy.editor;

import app.composition.ComposableLambda;

public abstract class ProxyDefaults {
    /**
     * The body's name, not the field's position, ties each field to its content.
     */
    public static final ComposableLambda proxyDefaultOne;
    public static final ComposableLambda proxyDefaultTwo;
    public static final ComposableLambda proxyDefaultThree;
    public static final ComposableLambda proxyDefaultFour;
    public static final ComposableLambda proxyDefaultFive;
    public static final ComposableLambda proxyDefaultSix;
    public static final ComposableLambda proxyDefaultSeven;
    public static final ComposableLambda proxyDefaultEight;
    public static final ComposableLambda proxyDefaultNine;
    public static final ComposableLambda proxyDefaultTen;
    public static final ComposableLambda proxyDefaultEleven;
    public static final ComposableLambda proxyDefaultTwelve;

    static {
        ContentBodies proxyDefaultOneBody = ContentBodies.proxyDefaultOneBody;
        // The keys are literals that differ across all twelve constants, while the final false
        // argument is the same for each.
        proxyDefaultOne = new ComposableLambda((int) 612578207, proxyDefaultOneBody, false);
        SectionBodies proxyDefaultTwoBody = SectionBodies.proxyDefaultTwoBody;
        proxyDefaultTwo = new ComposableLambda((int) -2029771610, proxyDefaultTwoBody, false);
        SectionBodies proxyDefaultThreeBody = SectionBodies.proxyDefaultThreeBody;
        proxyDefaultThree = new ComposableLambda((int) 1033903143, proxyDefaultThreeBody, false);
        ContentBodies proxyDefaultFourBody = ContentBodies.proxyDefaultFourBody;
        proxyDefaultFour = new ComposableLambda((int) 32183176, proxyDefaultFourBody, false);
        ContentBodies proxyDefaultFiveBody = ContentBodies.proxyDefaultFiveBody;
        proxyDefaultFive = new ComposableLambda((int) 14895626, proxyDefaultFiveBody, false);
        // Six and Seven are the only constants here that wrap ItemBodies members.
        ItemBodies proxyDefaultSixBody = ItemBodies.proxyDefaultSixBody;
        proxyDefaultSix = new ComposableLambda((int) 984015015, proxyDefaultSixBody, false);
        ItemBodies proxyDefaultSevenBody = ItemBodies.proxyDefaultSevenBody;
        proxyDefaultSeven = new ComposableLambda((int) 966727465, proxyDefaultSevenBody, false);
        SectionBodies proxyDefaultEightBody = SectionBodies.proxyDefaultEightBody;
        proxyDefaultEight = new ComposableLambda((int) 11512814, proxyDefaultEightBody, false);
        SectionBodies proxyDefaultNineBody = SectionBodies.proxyDefaultNineBody;
        proxyDefaultNine = new ComposableLambda((int) -2144614609, proxyDefaultNineBody, false);
        ContentBodies proxyDefaultTenBody = ContentBodies.proxyDefaultTenBody;
        proxyDefaultTen = new ComposableLambda((int) -323880450, proxyDefaultTenBody, false);
        ContentBodies proxyDefaultElevenBody = ContentBodies.proxyDefaultElevenBody;
        proxyDefaultEleven = new ComposableLambda((int) 1199882172, proxyDefaultElevenBody, false);
        SectionBodies proxyDefaultTwelveBody = SectionBodies.proxyDefaultTwelveBody;
        proxyDefaultTwelve = new ComposableLambda((int) -1580977769, proxyDefaultTwelveBody, false);
    }
}
