/*
 * Static holder for eleven shared f_2 instances. Each one pairs a fixed integer key with a body
 * taken from ComposableBodies or ComposableBodiesMore, and passes false as the last argument. All
 * are created once in the static initializer, so every reader gets the same instances for as long
 * as the class stays loaded.
 */
package app.dashboard;

import app.composition.f_2;

public abstract class ComposableLambdas2 {
    public static final f_2 actionLambda;
    public static final f_2 badgeLambda;
    public static final f_2 dividerLambda;
    public static final f_2 emptyStateLambda;
    public static final f_2 footerLambda;
    public static final f_2 headerLambda;
    public static final f_2 iconLambda;
    public static final f_2 itemLambda;
    public static final f_2 subtitleLambda;
    public static final f_2 titleLambda;
    public static final f_2 trailingLambda;

    static {
        // Reading each body field initializes ComposableBodies or ComposableBodiesMore before the
        // matching f_2 is built, and the fields are filled in the order written here.
        ComposableBodies emptyStateBody = ComposableBodies.emptyStateBody;
        // Every field gets its own integer key, passed unchanged to f_2 together with its body.
        emptyStateLambda = new f_2(2071761259, emptyStateBody, false);
        ComposableBodiesMore headerBody = ComposableBodiesMore.headerBody;
        headerLambda = new f_2(652651705, headerBody, false);
        ComposableBodiesMore itemBody = ComposableBodiesMore.itemBody;
        itemLambda = new f_2(1948428468, itemBody, false);
        ComposableBodiesMore footerBody = ComposableBodiesMore.footerBody;
        footerLambda = new f_2(1992911138, footerBody, false);
        ComposableBodiesMore dividerBody = ComposableBodiesMore.dividerBody;
        dividerLambda = new f_2(1279265345, dividerBody, false);
        ComposableBodiesMore iconBody = ComposableBodiesMore.iconBody;
        iconLambda = new f_2(2073531671, iconBody, false);
        ComposableBodiesMore titleBody = ComposableBodiesMore.titleBody;
        titleLambda = new f_2(-1734361899, titleBody, false);
        ComposableBodies subtitleBody = ComposableBodies.subtitleBody;
        subtitleLambda = new f_2(1332290480, subtitleBody, false);
        ComposableBodies actionBody = ComposableBodies.actionBody;
        actionLambda = new f_2(1575827343, actionBody, false);
        ComposableBodiesMore trailingBody = ComposableBodiesMore.trailingBody;
        trailingLambda = new f_2(1234412943, trailingBody, false);
        ComposableBodiesMore badgeBody = ComposableBodiesMore.badgeBody;
        badgeLambda = new f_2(-1096395080, badgeBody, false);
    }
}
