/*
 * Composable callback that forwards all seventeen captured values unchanged to
 * MainScreenKt.MainContent, together with the composer. The call is the only logic here. The
 * fields follow MainContent's parameter order, so the constructor, the fields and the call must be
 * changed together.
 */
package app.ui;

import functions.Function0;
import functions.Function1;
import functions.Function2;
import lang.Unit;
import layout.Modifier;
import runtime.Composer;
import runtime.ComposerUtils;
import runtime.State;

public final class ScreenRenderer implements Function2 {
    public final State firstState;
    public final State secondState;
    public final Function1 onValueChange;
    public final String title;
    public final Function0 onTitleClick;
    public final String subtitle;
    public final Function0 onFirstAction;
    public final Function0 onSecondAction;
    public final Function0 onThirdAction;
    public final Function0 onFourthAction;
    public final Function0 onFifthAction;
    public final Function1 onSelect;
    public final State thirdState;
    public final State fourthState;
    public final State fifthState;
    public final State sixthState;
    /**
     * Passed last, after the six states and the callbacks.
     */
    public final Modifier modifier;

    /**
     * The final int is discarded. Arguments are matched by position, and several neighbors share a
     * type: six State, six Function0, two Function1 and two String. A swap at the construction
     * site still compiles but wires the wrong handler or state into the screen.
     */
    public ScreenRenderer(State firstState, State secondState, Function1 onValueChange, String title, Function0 onTitleClick, String subtitle, Function0 onFirstAction, Function0 onSecondAction, Function0 onThirdAction, Function0 onFourthAction, Function0 onFifthAction, Function1 onSelect, State thirdState, State fourthState, State fifthState, State sixthState, Modifier modifier, int unused) {
        this.firstState = firstState;
        this.secondState = secondState;
        this.onValueChange = onValueChange;
        this.title = title;
        this.onTitleClick = onTitleClick;
        this.subtitle = subtitle;
        this.onFirstAction = onFirstAction;
        this.onSecondAction = onSecondAction;
        this.onThirdAction = onThirdAction;
        this.onFourthAction = onFourthAction;
        this.onFifthAction = onFifthAction;
        this.onSelect = onSelect;
        this.thirdState = thirdState;
        this.fourthState = fourthState;
        this.fifthState = fifthState;
        this.sixthState = sixthState;
        this.modifier = modifier;
    }

    @Override
    public final Object invoke(Object rawComposer, Object rawChanged) {
        // The changed argument is only checked for type and null.
        Composer composer = (Composer) rawComposer;
        ((Integer) rawChanged).getClass();
        // MainContent always receives updateChangedFlags(1572919), whatever the incoming changed
        // value was.
        MainScreenKt.MainContent(this.firstState, this.secondState, this.onValueChange, this.title, this.onTitleClick, this.subtitle, this.onFirstAction, this.onSecondAction, this.onThirdAction, this.onFourthAction, this.onFifthAction, this.onSelect, this.thirdState, this.fourthState, this.fifthState, this.sixthState, this.modifier, composer, ComposerUtils.updateChangedFlags(1572919));
        return Unit.INSTANCE;
    }
}
