/*
 * Builds once, when the class loads, an int array sized to the number of RunState constants and
 * fills its first three slots with 1, 2 and 3. Each store is wrapped in a catch of
 * NoSuchFieldError, so that error leaves the slot at 0 instead of failing class initialisation.
 */
package app.ui5;

// Lookup table for switches over RunState.
public abstract class RunStateSwitchMap {
    public static final int[] $SwitchMap$app$status$RunState;

    static {
        int[] map = new int[app.status.RunState.values().length];
        try {
            app.status.RunState state = app.status.RunState.Running;
            map[0] = 1;
        } catch (NoSuchFieldError unused) {
        }
        try {
            app.status.RunState state = app.status.RunState.Running;
            map[1] = 2;
        } catch (NoSuchFieldError unused2) {
        }
        try {
            app.status.RunState state = app.status.RunState.Running;
            map[2] = 3;
        } catch (NoSuchFieldError unused3) {
        }
        $SwitchMap$app$status$RunState = map;
    }
}
