/*
 * Assembles one rule line from the current values of the editor states and hands the finished text
 * to onResult. invoke reads every state and builds a RuleEditorDraft for the notification interval
 * and preserved options. It then appends, in order, the base fields, any applicable flags and
 * update-interval, the notification settings, the preserved options and finally a trailing
 * comment.
 */
package app.proxy.editor;

import androidx.compose.runtime.MutableState;
import app.editor.RuleEditorDraft;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import java.util.Arrays;
import java.util.ArrayList;
import java.util.List;

public final class RuleLineBuilder implements Function0<Unit> {
    public final List<String> options;
    public final Function1<String, Unit> onResult;
    public final MutableState typeState;
    public final MutableState valueState;
    public final MutableState policyState;
    public final MutableState commentState;
    public final MutableState forceRemoteDnsState;
    public final MutableState noResolveState;
    public final MutableState updateIntervalState;
    public final MutableState preMatchingState;
    public final MutableState dnsFailedState;
    public final MutableState notificationTextState;
    public final MutableState notificationIntervalState;

    public RuleLineBuilder(List<String> options, Function1<String, Unit> onResult, MutableState typeState, MutableState valueState, MutableState policyState, MutableState commentState, MutableState forceRemoteDnsState, MutableState noResolveState, MutableState updateIntervalState, MutableState preMatchingState, MutableState dnsFailedState, MutableState notificationTextState, MutableState notificationIntervalState) {
        this.options = options;
        this.onResult = onResult;
        this.typeState = typeState;
        this.valueState = valueState;
        this.policyState = policyState;
        this.commentState = commentState;
        this.forceRemoteDnsState = forceRemoteDnsState;
        this.noResolveState = noResolveState;
        this.updateIntervalState = updateIntervalState;
        this.preMatchingState = preMatchingState;
        this.dnsFailedState = dnsFailedState;
        this.notificationTextState = notificationTextState;
        this.notificationIntervalState = notificationIntervalState;
    }

    @Override
    public final Unit invoke() {
        // The Boolean states must be non-null because each is unboxed; type, policy, comment and
        // the notification text are dereferenced on every call.
        String type = (String) this.typeState.getValue();
        String value = (String) this.valueState.getValue();
        String policy = (String) this.policyState.getValue();
        String comment = (String) this.commentState.getValue();
        boolean forceRemoteDns = ((Boolean) this.forceRemoteDnsState.getValue()).booleanValue();
        boolean noResolve = ((Boolean) this.noResolveState.getValue()).booleanValue();
        String updateInterval = (String) this.updateIntervalState.getValue();
        boolean preMatching = ((Boolean) this.preMatchingState.getValue()).booleanValue();
        boolean dnsFailed = ((Boolean) this.dnsFailedState.getValue()).booleanValue();
        String notificationTextInput = (String) this.notificationTextState.getValue();
        // The draft's ninth argument is fixed to false; only its notification interval and
        // preserved options are read back later.
        RuleEditorDraft ruleEditorDraft = new RuleEditorDraft(type, value, policy, comment, forceRemoteDns, noResolve, updateInterval, preMatching, false, dnsFailed, notificationTextInput, (String) this.notificationIntervalState.getValue(), this.options);
        // A FINAL rule has no matcher value, only a policy
        String line;
        if (type.equals("FINAL")) {
            line = "FINAL, " + policy.trim();
        } else {
            // Example: type "DOMAIN-SUFFIX", value " abc " and policy "Proxy " give
            // "DOMAIN-SUFFIX, abc, Proxy"; the type itself is not trimmed.
            line = type + ", " + value.trim() + ", " + policy.trim();
        }
        // Flags are appended only when the type is in the draft companion's allowed set, so a
        // checked box on an unsupported type leaves no trace in the line.
        if (RuleEditorDraft.Companion.getForceRemoteDnsTypes().contains(type) && forceRemoteDns) {
            line = line + ", force-remote-dns";
        }
        if (RuleEditorDraft.Companion.getNoResolveTypes().contains(type) && noResolve) {
            line = line + ", no-resolve";
        }
        // update-interval applies only to RULE-SET and DOMAIN-SET and is skipped when blank; the
        // && order means updateInterval is read only for those two types.
        if (Arrays.asList("RULE-SET", "DOMAIN-SET").contains(type) && !updateInterval.isBlank()) {
            line = line + ", update-interval=" + updateInterval.trim();
        }
        // pre-matching depends on the policy, not the type: it is written only when KLRule
        // classifies the policy as in the reject family.
        if (preMatching && KLRule.Companion.isRejectFamily(policy)) {
            line = line + ", pre-matching";
        }
        if (type.equals("FINAL") && dnsFailed) {
            line = line + ", dns-failed";
        }
        String notificationText = notificationTextInput.trim();
        if (!notificationText.isEmpty()) {
            // Texts containing spaces or commas are quoted, with commas escaped
            for (int i = 0; i < notificationText.length(); i++) {
                char ch = notificationText.charAt(i);
                if (ch == ' ' || ch == ',') {
                    // Quoting happens once, on the first space or comma found: a b,c becomes "a
                    // b%2Cc" in quotes, while abc is appended unquoted.
                    notificationText = "\"" + notificationText.replace(",", "%2C") + "\"";
                    break;
                }
            }
            line = line + ", notification-text=" + notificationText;
            // The interval is considered only when notification text is present, and an empty
            // trimmed interval is left out.
            String notificationInterval = ruleEditorDraft.getNotificationInterval().trim();
            if (notificationInterval.length() <= 0) {
                notificationInterval = null;
            }
            if (notificationInterval != null) {
                line = line + ", notification-interval=" + notificationInterval;
            }
        }
        // Preserved options are trimmed and empty ones dropped, then each is appended after a
        // comma separator, keeping their order.
        ArrayList<String> trimmedOptions = new ArrayList<>();
        for (String option : ruleEditorDraft.getPreservedOptions()) {
            trimmedOptions.add(option.trim());
        }
        ArrayList nonEmptyOptions = new ArrayList();
        int size = trimmedOptions.size();
        for (int i = 0; i < size; i++) {
            String option = trimmedOptions.get(i);
            if (option.length() > 0) {
                nonEmptyOptions.add(option);
            }
        }
        int size2 = nonEmptyOptions.size();
        for (int i = 0; i < size2; i++) {
            line = line + ", " + nonEmptyOptions.get(i);
        }
        // A non-blank comment is trimmed and appended after " // "; the line is delivered through
        // onResult rather than returned.
        this.onResult.invoke(comment.isBlank() ? line : line + " // " + comment.trim());
        return Unit.INSTANCE;
    }
}
