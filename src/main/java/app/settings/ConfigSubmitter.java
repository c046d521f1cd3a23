/*
 * Gathers 29 form states plus a tag list and an endpoint into a PolicyGroupEditorDraft and asks it
 * for a config line. That line is handed to onResult. Each invoke reads the states at that moment,
 * so it reflects the current form contents. Any failure while reading, casting or building is
 * caught, and in that case onResult is not called.
 */
package app.settings;

import app.ui6.DetailSectionScope;
import app.editor.PolicyGroupEditorDraft;
import app.util2.DraftFormKt;
import ci.Function0;
import ci.Function1;
import com.CalreZa.KLNEKit.Utils.StringTransform;
import nh.Unit;
import nh.k_2;
import oh.CollectionsKt;
import u0.MutableState;

import java.util.List;

public final class ConfigSubmitter implements Function0 {
    /**
     * Receives the generated config line, at most once per invoke, and only when a usable line
     * came back.
     */
    public final Function1 onResult;
    /**
     * Passed as the 29th draft argument, between the state read as a List via CollectionsKt.P and
     * the last Boolean state.
     */
    public final List tags;
    /**
     * Passed as the last of the 31 draft constructor arguments.
     */
    public final String endpoint;
    public final MutableState nameState;
    public final MutableState emailState;
    /**
     * Despite its name, this state is read as a List, not a String, and fills the third draft
     * argument.
     */
    public final MutableState passwordState;
    public final MutableState phoneState;
    public final MutableState addressState;
    public final MutableState cityState;
    public final MutableState zipState;
    /**
     * Read as a Boolean and passed as the eighth draft argument.
     */
    public final MutableState rememberState;
    public final MutableState countryState;
    public final MutableState regionState;
    public final MutableState brandState;
    public final MutableState consentState;
    public final MutableState noteState;
    public final MutableState sizeState;
    public final MutableState colorState;
    public final MutableState styleState;
    public final MutableState activeState;
    public final MutableState labelState;
    public final MutableState hintState;
    public final MutableState codeState;
    public final MutableState optionAState;
    public final MutableState optionBState;
    public final MutableState optionCState;
    public final MutableState optionDState;
    public final MutableState optionEState;
    public final MutableState optionFState;
    /**
     * Holds a List; the result of CollectionsKt.P over it, called with "\n" and
     * StringTransform(15), fills the 27th draft argument.
     */
    public final MutableState optionGState;
    public final MutableState optionHState;
    public final MutableState optionIState;

    /**
     * Field names aside, invoke reads each state by position. States 3 and 27 are read as List,
     * states 8, 12, 17, 21, 28 and 29 as Boolean, and the rest as String. Callers must therefore
     * pass states holding those types in exactly this order.
     */
    public ConfigSubmitter(DetailSectionScope detailSectionScope, Function1 function1, List list, String str, MutableState composeState, MutableState composeState2, MutableState composeState3, MutableState composeState4, MutableState composeState5, MutableState composeState6, MutableState composeState7, MutableState composeState8, MutableState composeState9, MutableState composeState10, MutableState composeState11, MutableState composeState12, MutableState composeState13, MutableState composeState14, MutableState composeState15, MutableState composeState16, MutableState composeState17, MutableState composeState18, MutableState composeState19, MutableState composeState20, MutableState composeState21, MutableState composeState22, MutableState composeState23, MutableState composeState24, MutableState composeState25, MutableState composeState26, MutableState composeState27, MutableState composeState28, MutableState composeState29) {
        this.onResult = function1;
        this.tags = list;
        this.endpoint = str;
        this.nameState = composeState;
        this.emailState = composeState2;
        this.passwordState = composeState3;
        this.phoneState = composeState4;
        this.addressState = composeState5;
        this.cityState = composeState6;
        this.zipState = composeState7;
        this.rememberState = composeState8;
        this.countryState = composeState9;
        this.regionState = composeState10;
        this.brandState = composeState11;
        this.consentState = composeState12;
        this.noteState = composeState13;
        this.sizeState = composeState14;
        this.colorState = composeState15;
        this.styleState = composeState16;
        this.activeState = composeState17;
        this.labelState = composeState18;
        this.hintState = composeState19;
        this.codeState = composeState20;
        this.optionAState = composeState21;
        this.optionBState = composeState22;
        this.optionCState = composeState23;
        this.optionDState = composeState24;
        this.optionEState = composeState25;
        this.optionFState = composeState26;
        this.optionGState = composeState27;
        this.optionHState = composeState28;
        this.optionIState = composeState29;
    }

    @Override
    public final Object invoke() {
        // Holds either the value from toConfigLine or the value from DraftFormKt.toFailure.
        Object configLine;
        List list = this.tags;
        String str = this.endpoint;
        u0.i2 composeState = this.nameState;
        u0.i2 composeState2 = this.emailState;
        u0.i2 composeState3 = this.passwordState;
        u0.i2 composeState4 = this.phoneState;
        u0.i2 composeState5 = this.addressState;
        u0.i2 composeState6 = this.cityState;
        u0.i2 composeState7 = this.zipState;
        u0.i2 composeState8 = this.rememberState;
        u0.i2 composeState9 = this.countryState;
        u0.i2 composeState10 = this.regionState;
        u0.i2 composeState11 = this.brandState;
        u0.i2 composeState12 = this.consentState;
        u0.i2 composeState13 = this.noteState;
        u0.i2 composeState14 = this.sizeState;
        u0.i2 composeState15 = this.colorState;
        u0.i2 composeState16 = this.styleState;
        u0.i2 composeState17 = this.activeState;
        u0.i2 composeState18 = this.labelState;
        u0.i2 composeState19 = this.hintState;
        u0.i2 composeState20 = this.codeState;
        u0.i2 composeState21 = this.optionAState;
        u0.i2 composeState22 = this.optionBState;
        u0.i2 composeState23 = this.optionCState;
        u0.i2 composeState24 = this.optionDState;
        u0.i2 composeState25 = this.optionEState;
        u0.i2 composeState26 = this.optionFState;
        u0.i2 composeState27 = this.optionGState;
        u0.i2 composeState28 = this.optionHState;
        u0.i2 composeState29 = this.optionIState;
        // All state reads, casts and the draft build sit inside this try. A ClassCastException
        // from a state of the wrong type, or any Throwable from the draft, becomes a failure value
        // instead of propagating.
        try {
            PolicyGroupEditorDraft policyGroupEditorDraft = new PolicyGroupEditorDraft((String) composeState.getValue(), (String) composeState2.getValue(), (List) composeState3.getValue(), (String) composeState4.getValue(), (String) composeState5.getValue(), (String) composeState6.getValue(), (String) composeState7.getValue(), (Boolean) composeState8.getValue(), (String) composeState9.getValue(), (String) composeState10.getValue(), (String) composeState11.getValue(), (Boolean) composeState12.getValue(), (String) composeState13.getValue(), (String) composeState14.getValue(), (String) composeState15.getValue(), (String) composeState16.getValue(), (Boolean) composeState17.getValue(), (String) composeState18.getValue(), (String) composeState19.getValue(), (String) composeState20.getValue(), (Boolean) composeState21.getValue(), (String) composeState22.getValue(), (String) composeState23.getValue(), (String) composeState24.getValue(), (String) composeState25.getValue(), (String) composeState26.getValue(), CollectionsKt.P((List) composeState27.getValue(), "\n", null, null, new StringTransform(15), 30), (Boolean) composeState28.getValue(), list, (Boolean) composeState29.getValue(), str);
            configLine = policyGroupEditorDraft.toConfigLine();
        } catch (Throwable th) {
            configLine = DraftFormKt.toFailure(th);
        }
        // A result that is a k_2 is dropped as null; any other result is cast to String and taken
        // as the config line.
        String line = (String) (configLine instanceof k_2 ? null : configLine);
        // onResult is skipped both when the result was a k_2 and when toConfigLine returned null.
        if (line != null) {
            onResult.invoke(line);
        }
        return Unit.a;
    }
}
