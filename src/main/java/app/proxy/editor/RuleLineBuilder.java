package app.proxy.editor;

import app.collections.CollectionUtils;
import app.collections.ListFactory;
import app.config.ConfigHelpers;
import app.core.Unit;
import app.editor.RuleEditorDraft;
import app.functions.Function0;
import app.functions.Function1;
import app.hashing.HashUtils;
import app.join.TextJoinKt;
import app.state.MutableState2;
import app.text.StringComparisons;
import app.text.StringUtils;
import com.CalreZa.KLNEKit.AdapterSocket.Factory.StringOps;
import com.CalreZa.KLNEKit.Configurations.Rules.KLRule;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds one rule line from the editor states and passes it to onResult once per invoke. Parts are
 * appended in a fixed order: type, value and policy, then flags, update interval, pre-matching,
 * dns-failed, notification, preserved options, and the comment last.
 */
public final class RuleLineBuilder implements Function0 {
    public final List options;
    public final Function1 onResult;
    public final MutableState2 typeState;
    public final MutableState2 valueState;
    public final MutableState2 policyState;
    public final MutableState2 commentState;
    public final MutableState2 forceRemoteDnsState;
    public final MutableState2 noResolveState;
    public final MutableState2 updateIntervalState;
    public final MutableState2 preMatchingState;
    public final MutableState2 dnsFailedState;
    public final MutableState2 notificationTextState;
    public final MutableState2 notificationIntervalState;

    public RuleLineBuilder(List options, Function1 onResult, MutableState2 typeState, MutableState2 valueState, MutableState2 policyState, MutableState2 commentState, MutableState2 forceRemoteDnsState, MutableState2 noResolveState, MutableState2 updateIntervalState, MutableState2 preMatchingState, MutableState2 dnsFailedState, MutableState2 notificationTextState, MutableState2 notificationIntervalState) {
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
    public final Object invoke() {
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
        RuleEditorDraft ruleEditorDraft = new RuleEditorDraft(str, str2, str3, str4, forceRemoteDns, noResolve, str5, preMatching, dnsFailed, str6, (String) this.notificationIntervalState.getValue(), this.options);
        // A FINAL rule has no matcher value, only a policy
        String line;
        // Example: FINAL with policy " DIRECT " and dns-failed checked gives "FINAL, DIRECT,
        // dns-failed". Only FINAL rules ever get dns-failed.
        if (str.equals("FINAL")) {
            line = ConfigHelpers.concat("FINAL, ", StringUtils.trim(str3).toString());
        } else {
            line = TextJoinKt.concat(str, ", ", StringUtils.trim(str2).toString(), ", ", StringUtils.trim(str3).toString());
        }
        // A checked flag is dropped when the selected type is not in its list, so changing the
        // type never writes an option that type cannot take.
        if (RuleEditorDraft.forceRemoteDnsTypes.contains(str) && forceRemoteDns) {
            line = StringOps.concat(line, ", force-remote-dns");
        }
        if (RuleEditorDraft.noResolveTypes.contains(str) && noResolve) {
            line = StringOps.concat(line, ", no-resolve");
        }
        // The update interval is written only for RULE-SET and DOMAIN-SET, and only when it is not
        // blank.
        if (ListFactory.listOf(new String[]{"RULE-SET", "DOMAIN-SET"}).contains(str) && !StringUtils.isBlank(str5)) {
            line = StringOps.concat(line, ", update-interval=", StringUtils.trim(str5).toString());
        }
        // pre-matching is kept only when the policy is in the reject family, whatever the checkbox
        // says.
        if (preMatching && KLRule.Companion.isRejectFamily(str3)) {
            line = StringOps.concat(line, ", pre-matching");
        }
        if (str.equals("FINAL") && dnsFailed) {
            line = StringOps.concat(line, ", dns-failed");
        }
        String notificationText = StringUtils.trim(str6).toString();
        if (!notificationText.isEmpty()) {
            // Texts containing spaces or commas are quoted, with commas escaped
            for (int iV = 0; iV < notificationText.length(); iV++) {
                char cCharAt = notificationText.charAt(iV);
                if (cCharAt == ' ' || cCharAt == ',') {
                    notificationText = HashUtils.concat("\"", StringComparisons.replace(notificationText, ",", "%2C"), "\"");
                    break;
                }
            }
            line = StringOps.concat(line, ", notification-text=", notificationText);
            // The interval comes from the draft and is written only after a notification text. A
            // blank interval is left out.
            String notificationInterval = StringUtils.trim(ruleEditorDraft.notificationInterval).toString();
            if (notificationInterval.length() <= 0) {
                notificationInterval = null;
            }
            if (notificationInterval != null) {
                line = StringOps.concat(line, ", notification-interval=", notificationInterval);
            }
        }
        Iterable preservedOptions = ruleEditorDraft.preservedOptions;
        ArrayList arrayList = new ArrayList(CollectionUtils.sizeOrDefault(preservedOptions, 10));
        for (String option : (Iterable<String>) preservedOptions) {
            StringOps.addEntry(arrayList, option);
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
            line = StringOps.concat(line, ", ", (String) nonEmptyOptions.get(iV));
        }
        // A non-blank comment is trimmed and appended after " // ".
        this.onResult.invoke(StringUtils.isBlank(str4) ? line : StringOps.concat(line, " // ", StringUtils.trim(str4).toString()));
        return Unit.INSTANCE;
    }
}
