/*
 * Click handler that turns the current values of a form's many Compose states into one
 * configuration line and passes that line to a callback. invoke reads each state and builds a
 * PolicyGroupEditorDraft from them, together with the enabled flag, tag list and rule id fixed at
 * construction, then calls toConfigLine on it. Any throwable raised along the way becomes a
 * failure result, and the callback runs only when a non-null line comes out.
 */
package app.proxy.editor;

import app.collections.CollectionExtensions;
import app.editor.PolicyGroupEditorDraft;
import app.ui3.ThemeAttrs;
import functions.Function0;
import functions.Function1;
import layout.SectionCardScope;
import runtime.MutableState;
import runtime.MutableState2;
import stdlib.FailureResult;
import stdlib.Unit;

import java.util.List;

public final class SaveRuleAction implements Function0 {
    /**
     * Receives the finished line. It is not called on failure, so callers get no error signal from
     * this handler.
     */
    public final Function1 onResult;
    public final boolean enabled;
    public final List tags;
    public final String ruleId;
    public final MutableState2 nameState;
    public final MutableState2 valueState;
    public final MutableState2 listState;
    public final MutableState2 hostState;
    public final MutableState2 portState;
    public final MutableState2 userState;
    public final MutableState2 passwordState;
    public final MutableState2 enabledState;
    public final MutableState2 typeState;
    public final MutableState2 pathState;
    public final MutableState2 queryState;
    public final MutableState2 flagState;
    public final MutableState2 commentState;
    public final MutableState2 targetState;
    public final MutableState2 methodState;
    public final MutableState2 schemeState;
    public final MutableState2 secureState;
    public final MutableState2 ipState;
    public final MutableState2 dnsState;
    public final MutableState2 extraState;
    public final MutableState2 linesState;
    public final MutableState2 remarkState;


    /**
     * States bind by position. Each MutableState2 parameter goes into the state field at the same
     * place, and the fields feed the draft in that same order, except that the enabled flag, tag
     * list and rule id are placed between the joined lines and remark. Adding or reordering a
     * state means changing the parameter list, the fields and the draft call together.
     */
    public SaveRuleAction(SectionCardScope sectionCardScope, Function1 function1, boolean z, List list, String str, MutableState2 mutableState2, MutableState2 mutableState22, MutableState2 mutableState23, MutableState2 mutableState24, MutableState2 mutableState25, MutableState2 mutableState26, MutableState2 mutableState27, MutableState2 mutableState28, MutableState2 mutableState29, MutableState2 mutableState210, MutableState2 mutableState211, MutableState2 mutableState212, MutableState2 mutableState213, MutableState2 mutableState214, MutableState2 mutableState215, MutableState2 mutableState216, MutableState2 mutableState217, MutableState2 mutableState218, MutableState2 mutableState219, MutableState2 mutableState220, MutableState2 mutableState221, MutableState2 mutableState222) {
        this.onResult = function1;
        this.enabled = z;
        this.tags = list;
        this.ruleId = str;
        this.nameState = mutableState2;
        this.valueState = mutableState22;
        this.listState = mutableState23;
        this.hostState = mutableState24;
        this.portState = mutableState25;
        this.userState = mutableState26;
        this.passwordState = mutableState27;
        this.enabledState = mutableState28;
        this.typeState = mutableState29;
        this.pathState = mutableState210;
        this.queryState = mutableState211;
        this.flagState = mutableState212;
        this.commentState = mutableState213;
        this.targetState = mutableState214;
        this.methodState = mutableState215;
        this.schemeState = mutableState216;
        this.secureState = mutableState217;
        this.ipState = mutableState218;
        this.dnsState = mutableState219;
        this.extraState = mutableState220;
        this.linesState = mutableState221;
        this.remarkState = mutableState222;
    }

    @Override
    public final Object invoke() {
        Object result;
        PolicyGroupEditorDraft policyGroupEditorDraft;
        boolean z = this.enabled;
        List list = this.tags;
        String str = this.ruleId;
        // Only the state objects are copied here. Their values are read inside the try below when
        // the handler runs, so the line uses the values current at click time rather than those at
        // creation.
        MutableState nameState = this.nameState;
        MutableState valueState = this.valueState;
        MutableState listState = this.listState;
        MutableState hostState = this.hostState;
        MutableState portState = this.portState;
        MutableState userState = this.userState;
        MutableState passwordState = this.passwordState;
        MutableState enabledState = this.enabledState;
        MutableState typeState = this.typeState;
        MutableState pathState = this.pathState;
        MutableState queryState = this.queryState;
        MutableState flagState = this.flagState;
        MutableState commentState = this.commentState;
        MutableState targetState = this.targetState;
        MutableState methodState = this.methodState;
        MutableState schemeState = this.schemeState;
        MutableState secureState = this.secureState;
        MutableState ipState = this.ipState;
        MutableState dnsState = this.dnsState;
        MutableState extraState = this.extraState;
        MutableState linesState = this.linesState;
        MutableState remarkState = this.remarkState;
        // A failure while building the line is kept as a failure result and nothing is reported.
        try {
            // Each value is cast to the type the draft expects: List for listState and linesState,
            // Boolean for enabled, flag, secure and remark, and String for the rest. A state
            // holding another type throws ClassCastException inside the try and ends as a failure.
            // The lines list is joined with "\n" after each entry passes through
            // ConfigLineMapper(0), so two entries become their mapped forms separated by one
            // newline.
            policyGroupEditorDraft = new PolicyGroupEditorDraft((String) nameState.getValue(), (String) valueState.getValue(), (List) listState.getValue(), (String) hostState.getValue(), (String) portState.getValue(), (String) userState.getValue(), (String) passwordState.getValue(), (Boolean) enabledState.getValue(), (String) typeState.getValue(), (String) pathState.getValue(), (String) queryState.getValue(), (Boolean) flagState.getValue(), (String) commentState.getValue(), (String) targetState.getValue(), (String) methodState.getValue(), (String) schemeState.getValue(), (Boolean) secureState.getValue(), (String) ipState.getValue(), (String) dnsState.getValue(), (String) extraState.getValue(), CollectionExtensions.joinToString((List) linesState.getValue(), "\n", null, null, new ConfigLineMapper(0), 30), z, list, (Boolean) remarkState.getValue(), str);
            // A throw from the draft constructor and a throw from toConfigLine both land in the
            // same catch.
            result = policyGroupEditorDraft.toConfigLine();
        } catch (Throwable th) {
            result = ThemeAttrs.toFailure(th);
        }
        // A FailureResult becomes null, and a null line from toConfigLine is treated the same way,
        // so onResult only ever receives an actual string.
        String line = (String) (result instanceof FailureResult ? null : result);
        if (line != null) {
            this.onResult.invoke(line);
        }
        return Unit.INSTANCE;
    }
}
