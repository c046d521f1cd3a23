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

/**
 * Builds one rule line from the editor states and passes it to onResult once per invoke. Parts are
 * appended in a fixed order: type, value and policy, then flags, update interval, pre-matching,
 * dns-failed, notification, preserved options, and the comment last.
 */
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
        String str = (String) this.typeState.getValue();
        String str2 = (String) this.valueState.getValue();
        String str3 = (String) this.policyState.getValue();
        String str4 = (String) this.commentState.getValue();
        boolean forceRemoteDns = ((Boolean) this.forceRemoteDnsState.getValue()).booleanValue();
        boolean noResolve = ((Boolean) this.noResolveState.getValue()).booleanValue();
        String str5 = (String) this.updateIntervalState.getValue();
        boolean preMatching = ((Boolean) this.preMatchingState.getValue()).booleanValue();
        boolean dnsFailed = ((Boolean) this.dnsFailedState.getValue()).booleanValue();
        String str6 = (String) this.notificationTextState.getValue();
        RuleEditorDraft ruleEditorDraft = new RuleEditorDraft(str, str2, str3, str4, forceRemoteDns, noResolve, str5, preMatching, false, dnsFailed, str6, (String) this.notificationIntervalState.getValue(), this.options);
        // A FINAL rule has no matcher value, only a policy
        String line;
        // Example: FINAL with policy " DIRECT " and dns-failed checked gives "FINAL, DIRECT,
        // dns-failed". Only FINAL rules ever get dns-failed.
        if (str.equals("FINAL")) {
            line = "FINAL, " + str3.trim();
        } else {
            line = str + ", " + str2.trim() + ", " + str3.trim();
        }
        // A checked flag is dropped when the selected type is not in its list, so changing the
        // type never writes an option that type cannot take.
        if (RuleEditorDraft.Companion.getForceRemoteDnsTypes().contains(str) && forceRemoteDns) {
            line = line + ", force-remote-dns";
        }
        if (RuleEditorDraft.Companion.getNoResolveTypes().contains(str) && noResolve) {
            line = line + ", no-resolve";
        }
        // The update interval is written only for RULE-SET and DOMAIN-SET, and only when it is not
        // blank.
        if (Arrays.asList("RULE-SET", "DOMAIN-SET").contains(str) && !str5.isBlank()) {
            line = line + ", update-interval=" + str5.trim();
        }
        // pre-matching is kept only when the policy is in the reject family, whatever the checkbox
        // says.
        if (preMatching && KLRule.Companion.isRejectFamily(str3)) {
            line = line + ", pre-matching";
        }
        if (str.equals("FINAL") && dnsFailed) {
            line = line + ", dns-failed";
        }
        String notificationText = str6.trim();
        if (!notificationText.isEmpty()) {
            // Texts containing spaces or commas are quoted, with commas escaped
            for (int iV = 0; iV < notificationText.length(); iV++) {
                char cCharAt = notificationText.charAt(iV);
                if (cCharAt == ' ' || cCharAt == ',') {
                    notificationText = "\"" + notificationText.replace(",", "%2C") + "\"";
                    break;
                }
            }
            line = line + ", notification-text=" + notificationText;
            // The interval comes from the draft and is written only after a notification text. A
            // blank interval is left out.
            String notificationInterval = ruleEditorDraft.getNotificationInterval().trim();
            if (notificationInterval.length() <= 0) {
                notificationInterval = null;
            }
            if (notificationInterval != null) {
                line = line + ", notification-interval=" + notificationInterval;
            }
        }
        ArrayList<String> arrayList = new ArrayList<>();
        for (String option : ruleEditorDraft.getPreservedOptions()) {
            arrayList.add(option.trim());
        }
        // Empty entries are dropped so the line never gets a bare ", ".
        ArrayList nonEmptyOptions = new ArrayList();
        int size = arrayList.size();
        for (int iV = 0; iV < size; iV++) {
            Object option = arrayList.get(iV);
            if (((String) option).length() > 0) {
                nonEmptyOptions.add(option);
            }
        }
        int size2 = nonEmptyOptions.size();
        for (int iV = 0; iV < size2; iV++) {
            line = line + ", " + nonEmptyOptions.get(iV);
        }
        // A non-blank comment is trimmed and appended after " // ".
        this.onResult.invoke(str4.isBlank() ? line : line + " // " + str4.trim());
        return Unit.INSTANCE;
    }
}
