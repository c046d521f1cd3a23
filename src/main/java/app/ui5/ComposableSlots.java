/*
 * Builds fourteen static f_2 instances once, when the class is initialized. Each is made from a
 * fixed int, a content object taken from TextLabels or VpnPrepareDenied, and false. Other code
 * reads the lambdaSlot fields directly, so every read of a given slot returns the same instance
 * with the same content pairing.
 */
package app.ui5;

import c1.f_2;

// Composable lambda singletons, each keyed by its compose group hash
public abstract class ComposableSlots
{
    /**
     * Every field is final and is assigned only in the static initializer below. Each is therefore
     * non-null once the class has loaded, and each read returns the same object.
     */
    public static final f_2 lambdaSlot01;
    public static final f_2 lambdaSlot02;
    public static final f_2 lambdaSlot03;
    public static final f_2 lambdaSlot04;
    public static final f_2 lambdaSlot05;
    public static final f_2 lambdaSlot06;
    public static final f_2 lambdaSlot07;
    public static final f_2 lambdaSlot08;
    public static final f_2 lambdaSlot09;
    public static final f_2 lambdaSlot10;
    public static final f_2 lambdaSlot11;
    public static final f_2 lambdaSlot12;
    public static final f_2 lambdaSlot13;
    public static final f_2 lambdaSlot14;

    static {
        // Content comes from two holders: nine slots use TextLabels and five use VpnPrepareDenied.
        // Each slot's number matches its content suffix, except slots 1, 2, 10 and 14, which take
        // label, thirdArg, firstArg and secondArg.
        TextLabels labelItem = TextLabels.label;
        lambdaSlot01 = new f_2(-1570190343, labelItem, false);
        TextLabels thirdArgItem = TextLabels.thirdArg;
        lambdaSlot02 = new f_2(709482718, thirdArgItem, false);
        TextLabels content03Item = TextLabels.content03;
        lambdaSlot03 = new f_2(1212908952, content03Item, false);
        TextLabels content04Item = TextLabels.content04;
        lambdaSlot04 = new f_2(247315772, content04Item, false);
        // Slots 5, 7, 8, 11 and 12 take their content from VpnPrepareDenied, not TextLabels. When
        // editing one slot, keep its holder and its item together.
        VpnPrepareDenied content05Item = VpnPrepareDenied.content05;
        lambdaSlot05 = new f_2(-1198260195, content05Item, false);
        TextLabels content06Item = TextLabels.content06;
        lambdaSlot06 = new f_2(-833543240, content06Item, false);
        VpnPrepareDenied content07Item = VpnPrepareDenied.content07;
        lambdaSlot07 = new f_2(1444731997, content07Item, false);
        VpnPrepareDenied content08Item = VpnPrepareDenied.content08;
        lambdaSlot08 = new f_2(1808198495, content08Item, false);
        TextLabels content09Item = TextLabels.content09;
        lambdaSlot09 = new f_2(-1519043228, content09Item, false);
        TextLabels firstArgItem = TextLabels.firstArg;
        lambdaSlot10 = new f_2(-1337309979, firstArgItem, false);
        VpnPrepareDenied content11Item = VpnPrepareDenied.content11;
        lambdaSlot11 = new f_2(-1138519518, content11Item, false);
        VpnPrepareDenied content12Item = VpnPrepareDenied.content12;
        lambdaSlot12 = new f_2(1368577956, content12Item, false);
        TextLabels content13Item = TextLabels.content13;
        lambdaSlot13 = new f_2(-667233815, content13Item, false);
        TextLabels secondArgItem = TextLabels.secondArg;
        lambdaSlot14 = new f_2(-191797446, secondArgItem, false);
    }
}
