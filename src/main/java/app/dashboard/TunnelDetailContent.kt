/*
 * Draws the tunnel detail screen as the body of an AnimatedContent whose Boolean target picks
 * between a certificate view (true) and the detail layout (false). The detail layout stacks a
 * header, an action row that scrolls sideways, an optional title banner, a tab row and a scrolling
 * area whose body animates between tabs. Both the tab row and the animated body read selectedTab,
 * and tab clicks write it. The certificate state is read by the certificate view and also handed
 * with onAction to the certificate button's action. Both ScrollStates come from the caller, so
 * scroll positions outlast recompositions of this content.
 */
package app.dashboard

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.license.LicenseButtons
import app.ui.StateResetAction
import app.ui3.CertificateComposables
import app.ui3.DetailComposables

// Animated content of the tunnel detail screen: the certificate view or the details with their tabs
class TunnelDetailContent(
    val tunnel: ConnectionInfo,
    val certificate: MutableState<Pair<ByteArray, ByteArray>?>,
    val credentials: Pair<String, String>,
    val onAction: MutableState<Boolean>,
    val tabModifier: ScrollState,
    val title: String?,
    val onTitleClick: () -> Unit,
    val tabs: List<DetailTab>,
    val selectedTab: MutableIntState,
    val fillTabs: ScrollState,
    val onRemove: () -> Unit,
    val resolver: ClipboardManager,
    val onCopy: (ConnectionInfo) -> Unit,
    val showStats: Boolean,
    val statsTime: Long?,
    val onRetry: (() -> Unit)?,
    val stats: VpnStatus,
    val onTrafficClick: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        it: Boolean,
    ) {
        if (it) {
            // A null certificate pair passes null for both byte arrays.
            CertificateComposables.certificateView(
                tunnel.displayName,
                certificate.value?.first,
                certificate.value?.second,
                credentials.first,
                credentials.second,
                remember {
                    // remember has no keys, so this action is built once for this position and
                    // keeps the first onAction passed in.
                    LocalQueryTask(
                        onAction,
                        2
                    )
                },
            )
        } else {
            Box(
                Modifier.fillMaxHeight().background(MaterialTheme.colorScheme.background)
            ) {
                // The bar insets keep the column's content clear of the status and navigation
                // bars.
                Column(
                    Modifier.fillMaxHeight().navigationBarsPadding().statusBarsPadding()
                        .padding(horizontal = 12.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Header with back button and tunnel name
                    Row(
                        Modifier.fillMaxWidth().height(64.dp),
                        verticalAlignment = Alignment.Bottom
                    ) {
                        // The back arrow calls onRemove.
                        IconButton(
                            onClick = onRemove,
                            content = TunnelDetailSingletons.backIcon,
                        )
                        // weight(1f) gives the name the width left over after the button, cut with
                        // an ellipsis on one line.
                        Text(
                            tunnel.displayName,
                            Modifier.weight(1f),
                            color = MaterialTheme.colorScheme.onBackground,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.SemiBold,
                            overflow = TextOverflow.Ellipsis,
                            maxLines = 1,
                        )
                    }

                    // Actions
                    Row(
                        Modifier.fillMaxWidth().horizontalScroll(tabModifier),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // curl command replaying the request, or null when there is nothing to replay
                        val curlCommand: String? = remember(tunnel) {
                            // Stays null unless a host can be found, and then no curl button is
                            // shown.
                            var command: String? = null
                            val headers = tunnel.requestHeaders
                            // requestUrl only decides whether to build a command. The URL itself
                            // is rebuilt from host, port and path.
                            if (headers.isNotEmpty() || !tunnel.requestUrl.isBlank()) {
                                var host = tunnel.host
                                if (host.isBlank()) {
                                    val authority = tunnel.authority
                                    // This falls back to the authority with its port removed, e.g.
                                    // "api.test:8443" gives "api.test". An authority without ':'
                                    // is used whole.
                                    host = authority.substringBefore(':', authority)
                                }
                                if (!host.isBlank()) {
                                    // The method is the first word of the request head, GET otherwise
                                    var method: String? = null
                                    val requestHead = tunnel.requestHead
                                    if (requestHead != null && !requestHead.isBlank()) {
                                        // For example, "POST /v1 HTTP/1.1" gives "POST". A head
                                        // whose first line starts with a space yields a blank
                                        // first word and falls back to GET.
                                        val firstLine = requestHead.lineSequence().firstOrNull()
                                        val firstWord = (firstLine ?: "").split(' ').firstOrNull()
                                        if (firstWord != null && !firstWord.isBlank()) {
                                            method = firstWord
                                        }
                                    }
                                    if (method == null) {
                                        method = "GET"
                                    }
                                    val urlBuilder = StringBuilder(if (tunnel.scheme.equals("HTTPS", ignoreCase = true)) "https://" else "")
                                    urlBuilder.append(host)
                                    if (tunnel.port > 0) {
                                        urlBuilder.append(':')
                                        urlBuilder.append(tunnel.port)
                                    }
                                    val path = tunnel.path
                                    // A blank path becomes "/".
                                    val url = urlBuilder.append(if (path.isBlank()) "/" else path).toString()
                                    val builder = StringBuilder("curl -X ")
                                    // The method, each header and the URL each pass through
                                    // shellQuote on their own.
                                    builder.append(shellQuote(method))
                                    for (header in headers) {
                                        val name = header.name
                                        // Content-Length headers, matched in any case, and headers
                                        // with blank names are left out.
                                        if (!name.equals("content-length", ignoreCase = true) && !name.isBlank()) {
                                            builder.append(" -H ")
                                            builder.append(shellQuote(name + ": " + header.value))
                                        }
                                    }
                                    if (tunnel.scheme.equals("HTTPS", ignoreCase = true)) {
                                        // curl's --insecure flag skips TLS certificate checks. It
                                        // is added only for HTTPS.
                                        builder.append(" --insecure")
                                    }
                                    // The URL comes last, giving curl -X 'METHOD' -H '...'
                                    // [--insecure] 'URL' in that order, quoted as shellQuote
                                    // decides.
                                    command = builder.append(' ').append(shellQuote(url)).toString()
                                }
                            }
                            // The remember block is keyed on tunnel, so the command is rebuilt
                            // only when another tunnel is shown.
                            command
                        }

                        if (curlCommand != null) {
                            TextButton(
                                onClick = remember(resolver, curlCommand) {
                                    // Keyed on resolver and command, so a new action is made when
                                    // either changes.
                                    CopyToClipboardAction(resolver, curlCommand, 2)
                                },
                                content = TunnelDetailSingletons.copyCurlContent,
                            )
                        }

                        TextButton(
                            onClick = remember(onCopy, tunnel) {
                                // Keyed on onCopy and tunnel, so the callback always receives the
                                // tunnel now on screen.
                                ItemCallbackAction(onCopy, 2, tunnel)
                            },
                            content = TunnelDetailSingletons.copyContent,
                        )

                        // The certificate and export buttons need showStats and TLS on at least
                        // one side, client or server.
                        if (showStats && (tunnel.hasClientTls || tunnel.hasServerTls)) {
                            TextButton(
                                onClick = remember {
                                    // remember has no keys, so the action holds the certificate
                                    // and onAction states first passed in.
                                    StateResetAction(
                                        certificate,
                                        onAction,
                                        5
                                    )
                                },
                                content = TunnelDetailSingletons.certificateContent,
                            )
                            DetailComposables.exportButtons(tunnel, statsTime)
                        }

                        // The code tests only that onRetry is non-null and never calls it. The
                        // click goes to an action built on onTrafficClick.
                        if (onRetry != null && DetailComposables.isActiveState(stats)) {
                            TextButton(
                                onClick = remember {
                                    LocalQueryTask(
                                        onTrafficClick,
                                        3
                                    )
                                },
                                content = TunnelDetailSingletons.trafficContent,
                            )
                        }
                    }

                    if (title != null) {
                        // The banner is shown only when a title is present, and clicks on it go to
                        // onTitleClick.
                        LicenseButtons.titleBanner(
                            title,
                            onTitleClick,
                            Modifier.padding(vertical = 6.dp),
                        )
                    }

                    // With one tab or none, the tab row is hidden, but the body below still shows
                    // the selected index.
                    if (tabs.size > 1) {
                        ScrollableTabRow(
                            selectedTabIndex = selectedTab.intValue,
                            containerColor = Color.Transparent,
                            contentColor = MaterialTheme.colorScheme.onBackground,
                            edgePadding = 0.dp,
                        ) {
                            // A click writes the index into selectedTab, which updates both the
                            // row's selection and the AnimatedContent target below.
                            tabs.forEachIndexed { index, tab ->
                                Tab(
                                    selected = selectedTab.intValue == index,
                                    onClick = { selectedTab.intValue = index },
                                    text = { Text(tab.title) },
                                )
                            }
                        }
                    }

                    // weight(1f) gives this column the height left over under the header rows, and
                    // its content scrolls with fillTabs.
                    Column(
                        Modifier.fillMaxWidth().weight(1f).verticalScroll(fillTabs).padding(top = 12.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The tab index is the animation target. The transition spec is remembered
                        // once, and the label names this animation in tooling.
                        AnimatedContent(
                            targetState = selectedTab.intValue,
                            modifier = Modifier.fillMaxWidth(),
                            transitionSpec = remember { TransitionSpecs(6) },
                            label = "tunnel-detail-tab",
                        ) { index ->
                            TunnelDetailTabContent(tabs, tunnel, statsTime)(this, index)
                        }

                        // This fixed gap of 28 dp ends the scrolling content.
                        Spacer(Modifier.height(28.dp))
                    }
                }
            }
        }
    }
}
