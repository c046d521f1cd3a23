/*
 * Supplies a config editor's header row and raw-line field, plus helpers that read a
 * StructuredConfigDraft's policy and policy-group text line by line. Each line is parsed with the
 * KL parsers inside runCatching, so a line that fails to parse is dropped instead of stopping the
 * whole list. The resulting names feed pickers after trimming and de-duplication, and
 * getSelectableGroups also drops groups that lead back to an excluded group. The single-line
 * checks reject comment lines first, then parse the line, rebuild it and parse it again.
 */
package app.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.CalreZa.KLNEKit.Configurations.KLPolicy
import com.CalreZa.KLNEKit.Configurations.KLPolicyType
import com.CalreZa.KLNEKit.Configurations.KLSJSScript
import com.CalreZa.KLNEKit.Configurations.Rules.KLHost
import com.CalreZa.KLNEKit.Configurations.Rules.KLMock
import com.CalreZa.KLNEKit.Configurations.Rules.KLPolicyGroup
import com.CalreZa.KLNEKit.Configurations.kLPolicyNameMatchKey
import com.calreza.chute.R
import app.common.isTailscaleConfig
import app.common.memberNames
import app.config.StructuredConfigDraft
import app.editor.ProxyContext
import app.editor.SurgeConfigUtils
import app.editor.builtInPolicyNames
import app.proxy.editor.FormComponents

/**
 * Values accepted for a script line's type option; isSupportedRule lowercases the value before
 * checking it here.
 */
val supportedTypes = setOf("http-request", "http-response", "http-request-before-send", "rule", "dns", "cron", "event", "generic")

/**
 * isSupportedRule lowercases every option key, and each one must be in this set or the whole line
 * is rejected.
 */
val optionKeys = setOf("type", "script-path", "pattern", "requires-body", "max-size", "timeout", "argument", "debug", "enable", "cron-expression", "wake-system", "script-update-interval")

@Composable
fun LabeledRow(title: String, value: String?, onClick: () -> Unit, trailingText: String?, trailingEnabled: Boolean, onTrailingClick: (() -> Unit)?) {
	Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
		IconButton(onClick = onClick) {
			Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
		}
		Column(Modifier.weight(1f).padding(start = 4.dp)) {
			Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 24.sp, fontWeight = FontWeight.SemiBold)

			value?.let { Text(it, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, overflow = TextOverflow.Ellipsis, maxLines = 1) }
		}

		if (trailingText != null && onTrailingClick != null) TextButton(onClick = onTrailingClick, enabled = trailingEnabled) { Text(trailingText) }
	}
}

@Composable
fun RawLineEditor(
  title: String, value: String, onClick: () -> Unit, action: (@Composable RowScope.() -> Unit)? = null, onValueChange: (String) -> Unit
) {
	// Looks up the localized label and hint here, then passes them to FormComponents.RawLineField
	// with the caller's arguments.
	val label = stringResource(R.string.el_label_config_line)
	val placeholder = stringResource(R.string.el_raw_line_hint)
	FormComponents.RawLineField(title, label, value, placeholder, onClick, action, onValueChange)
}

/**
 * Keeps every policy line except the one at index; a null or out-of-range index keeps them all.
 * For example, lines a, b, c with index 1 give a, c.
 */
fun removeEntryAt(draft: StructuredConfigDraft, index: Int?) = ProxyContext(FormComponents.splitLines(draft.policies).mapIndexedNotNull { i, entry -> if (index == null || i != index) entry else null })

/**
 * TAILSCALE is offered as a name only when the draft is a Tailscale config.
 */
fun getTailscaleNames(draft: StructuredConfigDraft) = if (draft.isTailscaleConfig()) listOf("TAILSCALE") else emptyList()

fun joinLines(lines: ArrayList<String>) = lines.joinToString("\n")

// True when the mock rule survives a parse-and-rebuild round trip unchanged
fun isDuplicateMockRule(value: String): Boolean {
	if (value.isCommentLine()) return false

	// The line is parsed three times: by KLMock directly, by SurgeConfigUtils.parseMock, and by
	// KLMock again on the rebuilt line. Any failure, or an invalid parse, returns false.
	val rule = runCatching { KLMock(value) }.getOrNull() ?: return false
	val parsed = SurgeConfigUtils.parseMock(value) ?: return false
	if (!parsed.isValid()) return false

	val existing = runCatching { KLMock(parsed.toLine()) }.getOrNull() ?: return false
	// A null comment equals an empty one. contentData is compared by its bytes; two nulls match,
	// but null against non-null does not.
	return existing.urlRegex == rule.urlRegex && existing.dataType == rule.dataType && existing.contentPath == rule.contentPath && existing.statusCode == rule.statusCode && (existing.comment
	  ?: "") == (rule.comment ?: "") && existing.header == rule.header && (if (existing.contentData == null) rule.contentData == null else rule.contentData != null && existing.contentData!!.contentEquals(rule.contentData!!))
}

/**
 * Drops groups that fail to parse or whose name is blank.
 */
private fun getNamedPolicyGroups(draft: StructuredConfigDraft) = FormComponents.splitLines(draft.policyGroups).mapNotNull { p -> runCatching { KLPolicyGroup(p) }.getOrNull() }.filter { !it.name.isBlank() }

fun getSelectableGroups(excludedGroup: String?, draft: StructuredConfigDraft): List<String> {
	// excludedGroup is a whole group line, and only its parsed name is used; if the line fails to
	// parse, nothing is excluded by name.
	val excluded = excludedGroup?.let { runCatching { KLPolicyGroup(it).name.trim() }.getOrNull() }
	val groups = getNamedPolicyGroups(draft)
	val excludedKey = kLPolicyNameMatchKey(excluded?.trim())
	val groupByName = LinkedHashMap<String, KLPolicyGroup>()
	for (group in groups) {
		val key = kLPolicyNameMatchKey(group.name.trim())
		// Names are matched through kLPolicyNameMatchKey. Empty keys are skipped, and putIfAbsent
		// keeps the first group that has a given key.
		if (key.isNotEmpty()) groupByName.putIfAbsent(key, group)
	}
	return groupByName.entries.filter { (key, group) ->
		if (key == excludedKey) return@filter false
		// With an empty excluded key, every distinct group is kept.
		if (excludedKey.isEmpty()) return@filter true
		// Drop groups that reach the excluded group through nested members
		val visited = HashSet<String>()
		// removeLast with addLast makes this a depth-first walk. The visited set stops cycles
		// between groups that contain each other. For example, if A holds B and B includes the
		// excluded X, then A is dropped.
		val queue = ArrayDeque(listOf(group))
		while (queue.isNotEmpty()) {
			val current = queue.removeLast()
			val currentKey = kLPolicyNameMatchKey(current.name.trim())
			if (!visited.add(currentKey)) continue
			for (child in current.memberNames() + current.includeOtherGroupNames) {
				val childKey = kLPolicyNameMatchKey(child.trim())
				if (childKey == excludedKey) return@filter false
				// Only children that are known group names are followed; plain policy members end
				// the path.
				groupByName[childKey]?.let(queue::addLast)
			}
		}
		// Results keep the order in which each group first appears, and each name is trimmed.
		true
	}.map { it.value.name.trim() }
}

fun getAllSelectableNames(draft: StructuredConfigDraft): List<String> {
	// Leaves out Direct, Reject and Tailscale type policies. The rest come first, then group
	// names, then TAILSCALE. Blank names are removed and distinct keeps the first exact match.
	val policyNames = FormComponents.splitLines(draft.policies).mapNotNull { p ->
		runCatching { KLPolicy(p) }.getOrNull()
		  ?.takeUnless { setOf(KLPolicyType.Direct, KLPolicyType.Reject, KLPolicyType.Tailscale).contains(it.type) }
		  ?.name?.trim()
	}
	val groupNames = FormComponents.splitLines(draft.policyGroups).mapNotNull { p -> runCatching { KLPolicyGroup(p).name.trim() }.getOrNull() }
	return (policyNames + groupNames + getTailscaleNames(draft))
	  .filter { !it.isBlank() }
	  .distinct()
}

fun String.isSupportedRule(): Boolean {
	if (isCommentLine()) return false

	// Everything before the first '=' is the script name and everything after it is the option
	// text; both must parse as a KLSJSScript.
	val separatorIndex = indexOf('=')
	if (separatorIndex < 0) return false

	val optionText = substring(separatorIndex + 1)
	val rulePrefix = substring(0, separatorIndex).trim()
	if (runCatching { KLSJSScript.parse(rulePrefix, optionText.trim()) }.getOrNull() == null) return false

	val options = SurgeConfigUtils.splitOptions(optionText).mapNotNull { option ->
		val splitAt = option.indexOf('=')
		// Options with no '=' or an empty key are ignored; the key is lowercased and the value
		// trimmed.
		if (splitAt <= 0) null else Pair(option.substring(0, splitAt).lowercase(), option.substring(splitAt + 1).trim())
	}
	val typeValue = options.firstOrNull { it.first == "type" }?.second?.lowercase()
	// A missing type gives null, which is not in supportedTypes, so the line is rejected.
	if (typeValue !in supportedTypes) return false
	return options.all { it.first in optionKeys }
}

fun getAllOptionNames(draft: StructuredConfigDraft): List<String> {
	val policyNames = getPolicyNames(draft)
	val groupNames = FormComponents.splitLines(draft.policyGroups).mapNotNull { p -> runCatching { KLPolicyGroup(p).name.trim() }.getOrNull() }
	// Order is DIRECT, the built-in names, PROXY if needed, TAILSCALE, then policy names and group
	// names, with duplicates removed. Group names are not filtered for blanks here.
	return (getDefaultTargets(draft) + getTailscaleNames(draft) + policyNames + groupNames).distinct()
}

fun isNonMonoPolicy(value: String): Boolean {
	if (value.isCommentLine()) return false
	val policy = runCatching { KLPolicy(value) }.getOrNull() ?: return false
	// True for any parsable non-comment policy line unless its type is Mono or MonoLite.
	return policy.type != KLPolicyType.Mono && policy.type != KLPolicyType.MonoLite
}

// True when the host rule survives a parse-and-rebuild round trip unchanged
fun isDuplicateHostRule(value: String): Boolean {
	if (value.isCommentLine()) return false
	// Without '=', substringBefore returns the whole line. RULE-SET: and DOMAIN-SET: lines are
	// rejected whatever their case.
	val keyword = value.substringBefore('=')
	if (keyword.startsWith("RULE-SET:", true) || keyword.startsWith("DOMAIN-SET:", true)) return false
	val rule = runCatching { KLHost(value) }.getOrNull() ?: return false
	val parsed = SurgeConfigUtils.parseHost(rule) ?: return false
	if (parsed.name.isBlank() || parsed.value.isBlank()) return false
	val other = runCatching { KLHost(parsed.toLine()) }.getOrNull() ?: return false
	// Both parses are compared as dictionaries rather than field by field.
	return other.toCOMDictionary() == rule.toCOMDictionary()
}

private fun String.isCommentLine(): Boolean {
	// Leading whitespace is ignored, so an indented #, // or ; line still counts as a comment.
	val text = this.trimStart()
	return text.startsWith("#", false) || text.startsWith("//", false) || text.startsWith(";", false)
}

private fun getDefaultTargets(draft: StructuredConfigDraft): List<String> {
	val names = getPolicyNames(draft) + FormComponents.splitLines(draft.policyGroups).mapNotNull { p -> runCatching { KLPolicyGroup(p).name.trim() }.getOrNull() }
	// PROXY is added only when no policy or group already has that name, ignoring case.
	val proxyTarget = if (names.any { target -> target.equals("PROXY", true) }) emptyList() else listOf("PROXY")
	return listOf("DIRECT") + builtInPolicyNames + proxyTarget
}

/**
 * Drops lines that fail to parse as policies and names that are blank after trimming.
 */
private fun getPolicyNames(draft: StructuredConfigDraft): List<String> = FormComponents.splitLines(draft.policies).mapNotNull { p -> runCatching { KLPolicy(p).name.trim() }.getOrNull() }.filter { !it.isBlank() }
