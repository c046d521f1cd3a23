/*
 * Captures a settings model, a name, a text sink and 66 state holders at construction. On each
 * invoke it serializes them through PolicyEditorKt.serialize and pushes the resulting text to the
 * sink. The state holders are handed over as references, so serialization works from the holders
 * as they are when invoke runs, not from their values at construction. All 66 share one type, so
 * their meaning rests purely on position. The constructor argument order, the field order and the
 * serialize argument order must stay aligned, because a swap still compiles. Each invoke makes one
 * serialization and one sink call, then returns Unit.
 */
package app.settings;

import app.editor.HttpsHttp2Settings;
import app.util2.PolicyEditorKt;
import core.Unit;
import functions.Function1;
import functions.Thunk;
import runtime.MutableState;

public final class SettingsExporter implements Thunk {
    /**
     * The model reference never changes after construction, so every invoke serializes the same
     * object.
     */
    public final HttpsHttp2Settings model;
    /**
     * Receives the serialized text once per invoke. It is the constructor's first argument even
     * though it is declared second here.
     */
    public final Function1 sink;
    /**
     * Passed to serialize right after the model on every invoke.
     */
    public final String name;
    /**
     * Positional inputs to serialize: stateN is argument N+2, after model and name. So state1 is
     * the third argument and state66 the sixty-eighth.
     */
    public final MutableState state1;
    public final MutableState state2;
    public final MutableState state3;
    public final MutableState state4;
    public final MutableState state5;
    public final MutableState state6;
    public final MutableState state7;
    public final MutableState state8;
    public final MutableState state9;
    public final MutableState state10;
    public final MutableState state11;
    public final MutableState state12;
    public final MutableState state13;
    public final MutableState state14;
    public final MutableState state15;
    public final MutableState state16;
    public final MutableState state17;
    public final MutableState state18;
    public final MutableState state19;
    public final MutableState state20;
    public final MutableState state21;
    public final MutableState state22;
    public final MutableState state23;
    public final MutableState state24;
    public final MutableState state25;
    public final MutableState state26;
    public final MutableState state27;
    public final MutableState state28;
    public final MutableState state29;
    public final MutableState state30;
    public final MutableState state31;
    public final MutableState state32;
    public final MutableState state33;
    public final MutableState state34;
    public final MutableState state35;
    public final MutableState state36;
    public final MutableState state37;
    public final MutableState state38;
    public final MutableState state39;
    public final MutableState state40;
    public final MutableState state41;
    public final MutableState state42;
    public final MutableState state43;
    public final MutableState state44;
    public final MutableState state45;
    public final MutableState state46;
    public final MutableState state47;
    public final MutableState state48;
    public final MutableState state49;
    public final MutableState state50;
    public final MutableState state51;
    public final MutableState state52;
    public final MutableState state53;
    public final MutableState state54;
    public final MutableState state55;
    public final MutableState state56;
    public final MutableState state57;
    public final MutableState state58;
    public final MutableState state59;
    public final MutableState state60;
    public final MutableState state61;
    public final MutableState state62;
    public final MutableState state63;
    public final MutableState state64;
    public final MutableState state65;
    public final MutableState state66;

    /**
     * The argument order differs from the field order: the sink comes first, then the model, then
     * the name, then the 66 states in numeric order. Callers must pass the states in the order
     * serialize expects them.
     */
    public SettingsExporter(Function1 function1, HttpsHttp2Settings httpsHttp2Settings, String str,
            MutableState state1, MutableState state2, MutableState state3, MutableState state4,
            MutableState state5, MutableState state6, MutableState state7, MutableState state8,
            MutableState state9, MutableState state10, MutableState state11, MutableState state12,
            MutableState state13, MutableState state14, MutableState state15, MutableState state16,
            MutableState state17, MutableState state18, MutableState state19, MutableState state20,
            MutableState state21, MutableState state22, MutableState state23, MutableState state24,
            MutableState state25, MutableState state26, MutableState state27, MutableState state28,
            MutableState state29, MutableState state30, MutableState state31, MutableState state32,
            MutableState state33, MutableState state34, MutableState state35, MutableState state36,
            MutableState state37, MutableState state38, MutableState state39, MutableState state40,
            MutableState state41, MutableState state42, MutableState state43, MutableState state44,
            MutableState state45, MutableState state46, MutableState state47, MutableState state48,
            MutableState state49, MutableState state50, MutableState state51, MutableState state52,
            MutableState state53, MutableState state54, MutableState state55, MutableState state56,
            MutableState state57, MutableState state58, MutableState state59, MutableState state60,
            MutableState state61, MutableState state62, MutableState state63, MutableState state64,
            MutableState state65, MutableState state66) {
        // The constructor only stores references and reads no state, so building an exporter
        // leaves the holders untouched.
        this.sink = function1;
        this.model = httpsHttp2Settings;
        this.name = str;
        this.state1 = state1;
        this.state2 = state2;
        this.state3 = state3;
        this.state4 = state4;
        this.state5 = state5;
        this.state6 = state6;
        this.state7 = state7;
        this.state8 = state8;
        this.state9 = state9;
        this.state10 = state10;
        this.state11 = state11;
        this.state12 = state12;
        this.state13 = state13;
        this.state14 = state14;
        this.state15 = state15;
        this.state16 = state16;
        this.state17 = state17;
        this.state18 = state18;
        this.state19 = state19;
        this.state20 = state20;
        this.state21 = state21;
        this.state22 = state22;
        this.state23 = state23;
        this.state24 = state24;
        this.state25 = state25;
        this.state26 = state26;
        this.state27 = state27;
        this.state28 = state28;
        this.state29 = state29;
        this.state30 = state30;
        this.state31 = state31;
        this.state32 = state32;
        this.state33 = state33;
        this.state34 = state34;
        this.state35 = state35;
        this.state36 = state36;
        this.state37 = state37;
        this.state38 = state38;
        this.state39 = state39;
        this.state40 = state40;
        this.state41 = state41;
        this.state42 = state42;
        this.state43 = state43;
        this.state44 = state44;
        this.state45 = state45;
        this.state46 = state46;
        this.state47 = state47;
        this.state48 = state48;
        this.state49 = state49;
        this.state50 = state50;
        this.state51 = state51;
        this.state52 = state52;
        this.state53 = state53;
        this.state54 = state54;
        this.state55 = state55;
        this.state56 = state56;
        this.state57 = state57;
        this.state58 = state58;
        this.state59 = state59;
        this.state60 = state60;
        this.state61 = state61;
        this.state62 = state62;
        this.state63 = state63;
        this.state64 = state64;
        this.state65 = state65;
        // state66 is the last positional input. Adding a holder means extending the constructor,
        // the fields and the serialize call together.
        this.state66 = state66;
    }

    /**
     * Reruns the whole serialization on every call. Calling it twice sends two texts to the sink,
     * and they differ if the holders changed in between.
     */
    @Override
    public final Object invoke() {
        // Serializes the edited settings and hands the text to the sink.
        String text = PolicyEditorKt.serialize(model, name, state1, state2, state3, state4, state5, state6,
                state7, state8, state9, state10, state11, state12, state13, state14, state15, state16, state17,
                state18, state19, state20, state21, state22, state23, state24, state25, state26, state27, state28,
                state29, state30, state31, state32, state33, state34, state35, state36, state37, state38, state39,
                state40, state41, state42, state43, state44, state45, state46, state47, state48, state49, state50,
                state51, state52, state53, state54, state55, state56, state57, state58, state59, state60, state61,
                state62, state63, state64, state65, state66);
        // Runs only after serialize returns. If serialization throws, the sink is never called and
        // the exception reaches the caller.
        sink.invoke(text);
        // The Unit singleton is returned because the result travels through the sink, not through
        // the return value.
        return Unit.INSTANCE;
    }
}
