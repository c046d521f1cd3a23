/*
 * Function0 with two jobs, chosen by constructor. Mode 0 records a position and routes a pair of
 * position and text into one of two states, depending on whether BodyTypeList contains the text.
 * Mode 1 derives key and value strings from the text through n_2 helpers around the '=' character,
 * stores them, and then records the position.
 */
package app.settings;

import app.editor.BodyTypeList;
import ci.Function0;
import ki.n_2;
import nh.Unit;
import u0.MutableState;

public final class ParsedValueSetter implements Function0 {
    public final int mode;
    public final String text;
    public final int position;
    public final MutableState keyState;
    public final MutableState valueState;
    public final MutableState flagState;

    /**
     * The constructors differ only in whether the int or the String comes first, and that order
     * alone picks mode 0 or 1.
     */
    public ParsedValueSetter(int i, String str, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        mode = 0;
        this.position = i;
        this.text = str;
        this.keyState = mutableState;
        this.valueState = mutableState2;
        this.flagState = mutableState3;
    }

    public ParsedValueSetter(String str, int i, MutableState mutableState, MutableState mutableState2, MutableState mutableState3) {
        mode = 1;
        this.text = str;
        this.position = i;
        this.keyState = mutableState;
        this.valueState = mutableState2;
        this.flagState = mutableState3;
    }

    @Override
    public final Object invoke() {
        switch (mode) {
            case 0:
                int i = position;
                Integer integer = Integer.valueOf(i);
                // In mode 0 keyState receives an Integer, while in mode 1 it receives a String, so
                // the same field holds different types per mode.
                keyState.setValue(integer);
                String entry = text;
                boolean contains = BodyTypeList.contains(entry);
                Integer integer2 = Integer.valueOf(i);
                // The nh.i pair of position and text goes to valueState when
                // BodyTypeList.contains(text) is true and to flagState otherwise. The other state
                // of the two is left untouched.
                if (contains) {
                    valueState.setValue(new nh.i(integer2, entry));
                } else {
                    flagState.setValue(new nh.i(integer2, entry));
                }
                return Unit.a;
            default:
                String str = text;
                String key = n_2.m0(str, '=', str);
                String obj = n_2.t0(key).toString();
                keyState.setValue(obj);
                String obj2 = n_2.t0(n_2.i0(str, '=', "")).toString();
                valueState.setValue(obj2);
                // flagState receives the position last, after both text states are set.
                flagState.setValue(Integer.valueOf(position));
                return Unit.a;
        }
    }
}
