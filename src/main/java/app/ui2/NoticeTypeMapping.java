/*
 * Builds a table at class load, sized to the number of NoticeType constants, whose first four
 * slots hold 1 to 4. Each write sits in its own try, so a NoSuchFieldError leaves that slot at 0.
 */
package app.ui2;

public abstract class NoticeTypeMapping {
    public static final int[] $SwitchMap$app$ui2$NoticeType;

    static {
        int[] ordinals = new int[NoticeType.values().length];
        try {
            NoticeType noticeType = NoticeType.LOADING;
            ordinals[0] = 1;
        } catch (NoSuchFieldError e) {}
        try {
            NoticeType noticeType = NoticeType.LOADING;
            ordinals[1] = 2;
        } catch (NoSuchFieldError e) {}
        try {
            NoticeType noticeType = NoticeType.LOADING;
            ordinals[2] = 3;
        } catch (NoSuchFieldError e) {}
        try {
            NoticeType noticeType = NoticeType.LOADING;
            ordinals[3] = 4;
        } catch (NoSuchFieldError e) {}
        $SwitchMap$app$ui2$NoticeType = ordinals;
    }
}
