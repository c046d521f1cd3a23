/*
 * Renders a stateless Wi-Fi share screen: a top bar with a back button and title, an intro text,
 * one copyable URL row per host, a copyable PIN row and, when given, a list of uploaded entries.
 * Every value shown comes in as a parameter. The only outward effects are onBack, the clipboard
 * write and the onCopy call that follows each write. CopyRow, CaptionText and FooterText are the
 * building blocks the screen stacks inside SettingsGroup sections. checkElementsNotNull stands
 * apart and throws on the first null among the leading entries of an array.
 */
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
import com.calreza.chute.R
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight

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
    // The clipboard is read once per composition and captured by every copy lambda below, so all
    // rows write through the same manager.
    val clipboard = LocalClipboardManager.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
    ) {
        // The inset paddings come before verticalScroll, so the status and navigation bar spacing
        // stays fixed while the content inside scrolls.
        Column(
            modifier = Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()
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
                    color = MaterialTheme.colorScheme.onBackground,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            Spacer(Modifier.height(12.dp))

            SettingsGroup(null) {
                FooterText(stringResource(R.string.wifi_intro))
            }

            // 群组 URL 复制行（逐行可复制）。
            SettingsGroup(stringResource(R.string.wifi_group_url)) {
                groupURLs.forEach { host ->
                    val url = "http://$host:$port"
                    CopyRow(url) {
                        // The copied text is exactly the row's displayed text, and onCopy runs
                        // only after the clipboard has been set.
                        clipboard.setText(AnnotatedString(url))
                        onCopy()
                    }
                }
            }
            CaptionText(stringResource(R.string.wifi_tap_to_copy))

            // PIN 复制行。
            SettingsGroup(stringResource(R.string.wifi_group_pin)) {
                // The PIN row shows and copies redactedPIN as passed, so whatever form that string
                // has is also what lands on the clipboard.
                CopyRow(redactedPIN) {
                    clipboard.setText(AnnotatedString(redactedPIN))
                    onCopy()
                }
            }
            CaptionText(stringResource(R.string.wifi_pin_footer))

            // 已上传列表（纯展示，不可点击）。
            if (uploaded.isNotEmpty()) {
                // The uploaded group and its caption are both skipped when the list is empty, so
                // no empty section or orphan footer appears.
                SettingsGroup(stringResource(R.string.wifi_group_uploaded)) {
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
    // clickable is applied before padding, so taps anywhere in the padded area of the row also
    // trigger onCopy.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onCopy)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the text all width not used by the copy label, keeping that label at
        // the row's end even for long URLs.
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = MaterialTheme.colorScheme.onSurface,
            fontSize = 15.sp,
            fontFamily = FontFamily.Monospace,
        )
        Text(
            text = stringResource(R.string.wifi_copy),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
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
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}

/** 15sp 正文文本，占满整行并留出内边距。 */
@Composable
fun FooterText(text: String) {
    // Uses the same padding and font size as CopyRow text, so plain lines line up with the
    // copyable rows.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 14.dp),
        color = MaterialTheme.colorScheme.onSurface,
        fontSize = 15.sp,
    )
}

/** 检查数组前 [count] 个元素均不为 null。 */
fun checkElementsNotNull(count: Int, array: Array<Any?>) {
    // Only indices 0 until count are checked. A count of 0 checks nothing, and a count larger than
    // the array fails with an index error once no null has been found before the end.
    for (i in 0 until count) {
        if (array[i] == null) {
            // Stops at the first null: for [a, null, null] and count 3 the message is "at index
            // 1".
            throw NullPointerException("at index $i")
        }
    }
}
