/*
 * Maps a policy member name to a display label. The match key of the trimmed name decides whether
 * the member is plain, a group or the global choice, and the label for that kind is returned.
 * Plain members get an empty string.
 */
package app.settings

import app.editor.PolicyMemberKind
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import kotlin.jvm.functions.Function1

class PolicyMemberMapper(
    val policyKeys: Set<String>,
    val groupKeys: Set<String>,
    val globalChoiceEnabled: Boolean,
    val groupLabel: String,
    val globalLabel: String,
) : Function1<String, String> {

    override fun invoke(member: String): String {
        val key = kLPolicyNameMatchKey(member.trim())
        return when {
            // The policy check comes before the group check, so a key found in both sets is plain,
            // and so is an empty key.
            key.isEmpty() || key in policyKeys -> PolicyMemberKind.PLAIN
            key in groupKeys -> PolicyMemberKind.GROUP
            // This applies only when the option is enabled and the trimmed name equals PROXY in
            // any case, so " proxy " matches.
            globalChoiceEnabled && member.trim().equals("PROXY", true) -> PolicyMemberKind.GLOBAL_CHOICE
            else -> PolicyMemberKind.PLAIN
        }.let { kind ->
            when (kind) {
                PolicyMemberKind.PLAIN -> ""
                PolicyMemberKind.GROUP -> groupLabel
                PolicyMemberKind.GLOBAL_CHOICE -> globalLabel
            }
        }
    }
}
