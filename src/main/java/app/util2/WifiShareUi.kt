package app.util2

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.rules.LogicalRule
import app.rules.splitRuleFields
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.calreza.chute.R
import java.util.Locale

/**
 * WiFi Share 纯 UI 子树。完全无状态：只渲染传入的参数，返回与复制事件
 * 通过 lambda 上报给上层容器。
 *
 * @param onCopy 任一行内容写入剪贴板后调用。
 */
@Composable
fun WifiShareContent(
    port: Int,
    redactedPIN: String,
    groupURLs: List<String>,
    uploaded: List<String>,
    onBack: () -> Unit,
    onCopy: () -> Unit,
) {
    // This is read once during composition, and the click lambdas below capture this instance.
    val clipboard = LocalClipboardManager.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.n),
    ) {
        Column(
            modifier = z.d.n(Modifier.fillMaxSize())
                .padding(horizontal = 8.dp)
                .verticalScroll(rememberScrollState()),
        ) {
            // 顶栏：返回按钮与标题。
            Row(
                modifier = Modifier.fillMaxWidth().height(56.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Text(
                    text = stringResource(R.string.wifi_title),
                    modifier = Modifier.padding(start = 4.dp),
                    color = MaterialTheme.colorScheme.o,
                    fontSize = 24.sp,
                    fontWeight = t2.k_2.f,
                )
            }
            Spacer(Modifier.height(12.dp))

            CardSection(header = null) {
                FooterText(stringResource(R.string.wifi_intro))
            }

            // 群组 URL 复制行（逐行可复制）。
            CardSection(header = stringResource(R.string.wifi_group_url)) {
                groupURLs.forEach { host ->
                    val url = "http://$host:$port"
                    CopyRow(url) {
                        clipboard.setText(AnnotatedString(url))
                        // onCopy runs only after the text is on the clipboard.
                        onCopy()
                    }
                }
            }
            CaptionText(stringResource(R.string.wifi_tap_to_copy))

            // PIN 复制行。
            CardSection(header = stringResource(R.string.wifi_group_pin)) {
                // The copied text is exactly the displayed redactedPIN string.
                CopyRow(redactedPIN) {
                    clipboard.setText(AnnotatedString(redactedPIN))
                    onCopy()
                }
            }
            CaptionText(stringResource(R.string.wifi_pin_footer))

            // 已上传列表（纯展示，不可点击）。
            if (uploaded.isNotEmpty()) {
                CardSection(header = stringResource(R.string.wifi_group_uploaded)) {
                    uploaded.forEach { entry ->
                        FooterText(entry)
                    }
                }
                CaptionText(stringResource(R.string.wifi_uploaded_footer))
            }

            Spacer(Modifier.height(24.dp))
        }
    }
}

/** 单行可复制文本，点击整行触发 [onCopy]。 */
@Composable
fun CopyRow(
    text: String,
    onCopy: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCopy)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.q_3,
            fontSize = 15.sp,
            fontFamily = t2.p_2.c,
        )
        Text(
            text = stringResource(R.string.wifi_copy),
            color = MaterialTheme.colorScheme.a,
            fontSize = 12.sp,
            fontWeight = t2.k_2.f,
        )
    }
}

// MARK: - Reusable widgets

/** 12sp 次要色说明文字，左右各留 8dp。 */
@Composable
fun CaptionText(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(horizontal = 8.dp),
        color = MaterialTheme.colorScheme.s,
        fontSize = 12.sp,
    )
}

/** 15sp 正文文本，占满整行并留出内边距。 */
@Composable
fun FooterText(text: String) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        color = MaterialTheme.colorScheme.q_3,
        fontSize = 15.sp,
    )
}

/** 检查数组前 [count] 个元素均不为 null。 */
fun checkElementsNotNull(count: Int, array: Array<Any?>) {
    // Only the first count entries are checked; a count of 0 checks nothing, and a count beyond
    // array.size throws before any null is found.
    for (i in 0 until count) {
        if (array[i] == null) {
            throw NullPointerException("at index $i")
        }
    }
}

/**
 * 解析逻辑规则行（AND / OR / NOT），格式不符时返回 null。
 */
fun parseLogicalRule(line: String): LogicalRule? {
    val trimmed = line.trim()
    val comment = KLLine(trimmed).comment?.trim() ?: ""
    val content = KLLine.contentStringOf(trimmed).trim()
    // Locale.ROOT keeps case folding independent of the device language, so "and" matches "AND"
    // everywhere.
    val type = content.substringBefore(',').uppercase(Locale.ROOT)
    if (type == "AND" || type == "OR" || type == "NOT") {
        // This skips the type and the comma after it; content holding only the type leaves rest
        // empty, and the line is then rejected.
        val rest = if (content.length > type.length) content.substring(type.length + 1) else ""
        // The first ")),"" ends the condition block, and end + 2 keeps the closing "))". For
        // "AND,((A),(B)),P", rest is "((A),(B)),P", the conditions are "((A),(B))" and the tail is
        // "P".
        val end = rest.indexOf(")),")
        if (end >= 0) {
            val conditionsPart = rest.substring(0, end + 2)
            val tail = rest.substring(end + 3)
            val fields = splitRuleFields(tail)
            val policy = fields.firstOrNull()?.trim() ?: ""
            // A missing policy, or conditions not wrapped in "((" and "))", makes the line
            // invalid.
            if (policy.isNotEmpty() && conditionsPart.startsWith("((") && conditionsPart.endsWith("))")) {
                // Stripping the outer pairs leaves "A),(B", so depth starts inside the first
                // sub-rule and drops below zero at its ")".
                val inner = conditionsPart.substring(2, conditionsPart.length - 2)
                val subRules: List<String>
                if (inner.isEmpty()) {
                    subRules = emptyList()
                } else {
                    // 按顶层 "),(" 拆分子规则
                    val parts = ArrayList<String>()
                    var start = 0
                    var depth = 0
                    var i = 0
                    while (i < inner.length) {
                        val c = inner[i]
                        if (c == '(') {
                            depth++
                        } else if (c == ')' && --depth <= 0) {
                            var j = i + 1
                            while (j < inner.length && inner[j].isWhitespace()) j++
                            if (j < inner.length && inner[j] == ',') {
                                do {
                                    j++
                                } while (j < inner.length && inner[j].isWhitespace())
                                if (j < inner.length && inner[j] == '(') {
                                    val part = inner.substring(start, i)
                                    if (part.isNotEmpty()) {
                                        parts.add(part)
                                    }
                                    start = j + 1
                                    // Depth restarts at zero because the next part begins just
                                    // after its own "(".
                                    depth = 0
                                    i = j
                                }
                            }
                        }
                        i++
                    }
                    // The text after the last split, or the whole inner text when nothing was
                    // split, becomes the final sub-rule.
                    if (start < inner.length) {
                        val part = inner.substring(start)
                        if (part.isNotEmpty()) {
                            parts.add(part)
                        }
                    }
                    subRules = parts
                }
                // Options are the fields after the policy, trimmed, with blanks dropped.
                val options = fields.drop(1).map { it.trim() }.filter { it.isNotEmpty() }
                return LogicalRule(type, subRules, policy, comment, options)
            }
        }
    }
    return null
}
