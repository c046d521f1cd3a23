/*
 * Renders one of several settings-screen content blocks, chosen by an index and fed a single
 * captured value. Each block is invoked by the composer with a scope, the active Composer and an
 * integer of flags. The blocks cover several items: a certificate-button label, a policy note with
 * a button, remote tunnel counters, provider rows, a token-visibility label, an MCP status and
 * credentials block, a reload-dialog button label, a rule selector, an animated section and a
 * separated caption list. Every block that opens a replace group or node closes it before
 * returning, so the composer's group structure stays balanced.
 */
package app.settings

import androidx.compose.foundation.layout.c_2
import androidx.compose.foundation.layout.d
import animation.AnimatedVisibilityScope
import app.converter.StructuredConfigurationDraft
import app.mcp.McpCredentialsState
import app.mcp.McpRunState
import app.mcp.McpStatus
import app.mcp.PageState
import app.mcp.Token
import app.provider.ProviderInfo
import app.provider.ProviderItems
import app.remote.RemotePolicyOption
import app.remote.RemoteStats
import app.theme.AppColors
import app.theme.ButtonKt
import app.theme.LocalColors
import app.theme.SettingsText
import app.ui5.ControlPanelCallback2
import app.ui5.ReloadDialogState
import app.ui5.ReloadStatus
import app.ui6.Arrangements
import app.ui6.ColumnPolicies
import app.ui6.DetailSectionScope
import app.ui6.Spacers
import app.ui6.TextButtonScope
import app.util2.AnimatedSectionUi
import app.util2.ControlPanelUi
import app.util2.McpScreenComponents
import app.util2.ProviderUi
import app.util2.RemoteComposablesKt
import app.util2.StringResources
import app.util2.TextUnits
import app.util2.UiComponents
import app.util2.WifiShareUi
import com.calreza.chute.ControlPanelActivity
import com.calreza.chute.R
import errors.ExhaustiveError
import format.StringFormat
import hashing.HashCombiner
import node.ComposeNodeFactories
import runtime.ComposeState
import runtime.ComposeUtils
import runtime.Composer
import runtime.ComposerEmpty
import text.TextChecks
import ui.Alignment
import ui.ModifierCompanion
import ui.ModifierMaterializer

/**
 * Pairs a case number with the one value its block needs; the value is cast to a different type
 * per case, so a caseIndex paired with a captured value of the wrong type fails with a
 * ClassCastException when invoked.
 */
class PanelContentLambda(
    val caseIndex: Int,
    val captured: Any?,
) : (Any?, Any?, Any?) -> Any? {
    /**
     * Casts p1 to the scope type of the chosen case, p2 to the Composer and p3 to the flag
     * integer, then draws that case's content and always returns Unit; any caseIndex outside 0 to
     * 9, including negatives, runs the caption-list block.
     */
    override fun invoke(p1: Any?, p2: Any?, p3: Any?): Any? {
        when (caseIndex) {
            0 -> {
                val p1 = p1 as TextButtonScope
                val composer = p2 as Composer
                // Masking the flags with 0x11 and requiring exactly 16 means skipping is only
                // considered when bit 0x10 is set and bit 0x01 is clear, for example 16 can skip
                // but 17 or 0 never do.
                val intValue = (p3 as Number).toInt()
                // Skips the content when the group is unchanged
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // A blank mitmP12 on the draft picks the generate label; any non-blank value
                    // picks the regenerate label.
                    SettingsText.Text(
                        StringResources.get(
                            if (TextChecks.isBlankText((captured as StructuredConfigurationDraft).mitmP12)) R.string.ef_ca_generate else R.string.ef_ca_regenerate,
                            composer,
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
                return Unit

            }

            1 -> {
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The explicit secondary colour and 12 sp size are passed here, unlike the
                    // label cases that pass 0L defaults, which is why the trailing flag arguments
                    // differ from theirs.
                    SettingsText.Text(
                        StringResources.get(R.string.ef_policy_tailscale_moved, composer),
                        null,
                        (composer.consume(LocalColors.local) as AppColors).secondaryText,
                        TextUnits.sp(12),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058,
                    )
                    // The captured value is used directly as the button's click action, so for
                    // this case it must be a no-argument function.
                    ButtonKt.TextButton(
                        captured as () -> Unit,
                        null, false, null, null, null,
                        SecondaryFlagsHolder.SECONDARY_FLAGS,
                        composer, 805306368, 510,
                    )
                }
                return Unit

            }

            2 -> {
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                val stats = captured as RemoteStats
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Each counter is turned into text with toString, so the three rows show the
                    // raw numbers with no formatting, for example 0 shows as "0".
                    RemoteComposablesKt.keyValueRow(
                        StringResources.get(R.string.remote_label_dns_records, composer),
                        stats.dnsRecordCount.toString(),
                        composer,
                        0,
                    )
                    RemoteComposablesKt.keyValueRow(
                        StringResources.get(R.string.remote_label_current_tunnels, composer),
                        stats.currentTunnelCount.toString(),
                        composer,
                        0,
                    )
                    RemoteComposablesKt.keyValueRow(
                        StringResources.get(R.string.remote_label_closed_tunnels, composer),
                        stats.closedTunnelCount.toString(),
                        composer,
                        0,
                    )
                }
                return Unit

            }

            3 -> {
                val p1 = p1 as TextButtonScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // A selected option shows the selected label; an unselected one shows the
                    // select prompt.
                    SettingsText.Text(
                        StringResources.get(
                            if ((captured as RemotePolicyOption).selected) R.string.remote_selected else R.string.remote_select,
                            composer,
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
                return Unit

            }

            4 -> {
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Renders one info row per provider in list order; an empty items list renders
                    // nothing inside the section.
                    val iterator = (captured as Any).let { (it as ProviderItems).items.iterator() }
                    while (iterator.hasNext()) {
                        ProviderUi.renderInfoRow(iterator.next() as ProviderInfo, composer, 0)
                    }
                }
                return Unit

            }

            5 -> {
                val p1 = p1 as TextButtonScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // A revealed token offers the hide label; a hidden one offers the show label.
                    SettingsText.Text(
                        StringResources.get(
                            if ((captured as Token).revealed) R.string.mcp_hide_token else R.string.mcp_show_token,
                            composer,
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
                return Unit

            }

            6 -> {
                var status: app.mcp.McpStatus
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                // Status and credentials are worked out from the page state on each composition,
                // and presentation, when present, takes priority over the file data for both.
                val state = captured as PageState
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                    // Returning here skips every row below, including the footer.
                    return Unit
                }
                val statusTitle = StringResources.get(R.string.mcp_status, composer)
                val presentation = state.presentation
                val isRunning = state.engineRunning
                val file = state.file
                // With a presentation, listening wins over configured; for example listening false
                // and configured true gives NotListening. Without one, a running engine, an
                // unloaded file or a null file gives Unknown; otherwise the file's subscription
                // flag chooses StartsWithChute or NotConfigured.
                status =
                    if (presentation != null) {
                        val runState =
                            if (presentation.listening) {
                                McpRunState.Running
                            } else {
                                if (presentation.configured) {
                                    McpRunState.NotListening
                                } else {
                                    McpRunState.NotConfigured
                                }
                            }
                        // The run state is mapped one-to-one onto the status; the else branch only
                        // throws and is reached by no value built just above.
                        when (runState) {
                            McpRunState.Running -> app.mcp.McpStatus.Running
                            McpRunState.NotListening -> app.mcp.McpStatus.NotListening
                            McpRunState.NotConfigured -> app.mcp.McpStatus.NotConfigured
                            else -> throw ExhaustiveError(false, 12)
                        }
                    } else {
                        if (isRunning || !state.fileLoaded || file == null) {
                            app.mcp.McpStatus.Unknown
                        } else {
                            if (file.subscription) app.mcp.McpStatus.StartsWithChute else app.mcp.McpStatus.NotConfigured
                        }
                    }
                // Each status is read inside its own keyed group, so changing status swaps the
                // group rather than reusing another status's slots.
                val statusLabel = when (status) {
                    app.mcp.McpStatus.Running -> StringFormat.groupedString(
                        composer,
                        -1438342542,
                        R.string.mcp_status_running,
                        composer,
                        false,
                    )

                    app.mcp.McpStatus.NotListening -> StringFormat.groupedString(
                        composer,
                        -1438339656,
                        R.string.mcp_status_not_listening,
                        composer,
                        false,
                    )

                    app.mcp.McpStatus.NotConfigured -> StringFormat.groupedString(
                        composer,
                        -1438336551,
                        R.string.mcp_status_not_configured,
                        composer,
                        false,
                    )

                    app.mcp.McpStatus.StartsWithChute -> StringFormat.groupedString(
                        composer,
                        -1438333348,
                        R.string.mcp_status_starts_with_chute,
                        composer,
                        false,
                    )

                    app.mcp.McpStatus.Unknown -> {
                        // The Unknown case opens and immediately closes an empty group with its
                        // own key, so it still occupies a distinct group while showing the fixed
                        // "--" text.
                        composer.startReplaceGroup(-1638566667)
                        composer.end(false)
                        "--"
                    }

                    else -> throw StringFormat.groupedError(-1438344262, composer, false)
                }
                McpScreenComponents.KeyValueRow(statusTitle, statusLabel, composer, 0)
                val errorText = presentation?.notListeningReason
                // This group is opened whether or not a reason exists and closed after the if, so
                // showing or hiding the reason never shifts the positions of the rows that follow.
                composer.startReplaceGroup(-1438327887)
                if (errorText != null) {
                    val modifier = ModifierCompanion.INSTANCE
                    // The modifier chain built here is later materialized and applied to the
                    // column node.
                    val paddedModifier = c_2.l(d.c(modifier, 1.0f), 0.0f, 6, 1)
                    val measurePolicy = ColumnPolicies.columnMeasurePolicy(
                        Arrangements.columnArrangement,
                        Alignment.columnAlignment,
                        composer,
                        0,
                    )
                    // The compound key hash and current local map are read before the node starts,
                    // because they are the values written into the node below.
                    val hashCode = composer.compoundKeyHash.hashCode()
                    val localMap = composer.currentCompositionLocalMap()
                    val materializedModifier = ModifierMaterializer.materialize(paddedModifier, composer)
                    // Emits the column layout node that holds the reason texts
                    val constructor = ComposeNodeFactories.constructor
                    composer.startReusableNode()
                    // A new layout node is created on first insertion; on later compositions the
                    // existing node is reused and only its properties are reapplied.
                    if (composer.inserting) {
                        composer.createNode(constructor)
                    } else {
                        composer.useNode()
                    }
                    ComposeUtils.applySetter(ComposeNodeFactories.setMeasurePolicy, measurePolicy, composer)
                    ComposeUtils.applySetter(ComposeNodeFactories.setCompositionLocals, localMap, composer)
                    val setKeyHash = ComposeNodeFactories.setCompositeKeyHash
                    // The key hash is only rewritten when inserting or when it differs from the
                    // value remembered last time, which avoids redundant writes on every
                    // recomposition.
                    if (composer.inserting || composer.rememberedValue() != hashCode) {
                        HashCombiner.applyCompositeKeyHash(hashCode, composer, hashCode, setKeyHash)
                    }
                    ComposeUtils.applySetter(ComposeNodeFactories.setModifier, materializedModifier, composer)
                    val reasonLabel = StringResources.get(R.string.mcp_not_listening_reason, composer)
                    val colorsLocal = LocalColors.local
                    // Two texts stacked in the column: a 13 sp secondary-coloured heading, a small
                    // spacer, then the reason itself in 12 sp emphasis colour.
                    SettingsText.Text(
                        reasonLabel,
                        null,
                        (composer.consume(colorsLocal) as AppColors).secondaryText,
                        TextUnits.sp(13),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058,
                    )
                    Spacers.Spacer(d.e(modifier, 2), composer)
                    SettingsText.Text(
                        errorText,
                        null,
                        (composer.consume(colorsLocal) as AppColors).emphasisText,
                        TextUnits.sp(12),
                        null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 3072, 0, 131058,
                    )
                    // Closes the node opened by startReusableNode; the false-flagged end on the
                    // next line closes the outer replace group.
                    composer.end(true)
                }
                composer.end(false)
                val credentialsLabel = StringResources.get(R.string.mcp_credentials, composer)
                // A non-null credentialsMasked from the presentation decides the state; otherwise
                // a null file gives Unknown and a present file uses its maskSecrets flag. Unlike
                // the status, engine running and fileLoaded are not checked here.
                val credentialsState =
                    if (presentation != null && presentation.credentialsMasked != null) {
                        if (presentation.credentialsMasked!!) {
                            McpCredentialsState.Masked
                        } else {
                            McpCredentialsState.NotMasked
                        }
                    } else if (file == null) {
                        McpCredentialsState.Unknown
                    } else {
                        if (file.maskSecrets) McpCredentialsState.Masked else McpCredentialsState.NotMasked
                    }
                // As with the status, each credentials state is read in its own keyed group, and
                // Unknown uses an empty group plus "--".
                val credentialsValue = when (credentialsState) {
                    McpCredentialsState.Masked -> StringFormat.groupedString(
                        composer,
                        -1438309002,
                        R.string.mcp_credentials_masked,
                        composer,
                        false,
                    )

                    McpCredentialsState.NotMasked -> StringFormat.groupedString(
                        composer,
                        -1438306182,
                        R.string.mcp_credentials_not_masked,
                        composer,
                        false,
                    )

                    McpCredentialsState.Unknown -> {
                        composer.startReplaceGroup(-1637729419)
                        composer.end(false)
                        "--"
                    }

                    else -> throw StringFormat.groupedError(-1438310713, composer, false)
                }
                McpScreenComponents.KeyValueRow(credentialsLabel, credentialsValue, composer, 0)
                // The stopped-engine footer depends only on engineRunning, so it can appear
                // alongside any status, including one derived from the presentation.
                if (!isRunning) {
                    McpScreenComponents.CaptionText(
                        StringResources.get(R.string.mcp_footer_engine_stopped, composer),
                        composer,
                        0,
                    )
                }
                return Unit

            }

            7 -> {
                val p1 = p1 as TextButtonScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    SettingsText.Text(
                        StringResources.get(
                            if ((captured as ReloadDialogState).status == ReloadStatus.RunningReload) R.string.el_save_and_reload else R.string.el_continue,
                            composer,
                        ),
                        null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null,
                        composer, 0, 0, 131070,
                    )
                }
                return Unit

            }

            8 -> {
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                val activity = captured as ControlPanelActivity
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // The selector receives the current rule index value read during this
                    // composition.
                    val ruleIndex = activity.ruleIndex.value
                    // The remembered callback is kept inside its own replace group, which is
                    // closed before the selector is drawn.
                    composer.startReplaceGroup(-1208802876)
                    val changed = composer.changed(activity)
                    var callback = composer.rememberedValue()
                    // Remembers the callback until the activity changes
                    if (changed || callback === ComposerEmpty.sentinel) {
                        callback = ControlPanelCallback2(activity, 13)
                        composer.updateRememberedValue(callback)
                    }
                    // The remembered value is treated as a one-argument Int callback, which the
                    // selector invokes with a chosen index.
                    val onSelect = callback as (Int) -> Unit
                    composer.end(false)
                    ControlPanelUi.RuleSelector(
                        ruleIndex,
                        onSelect,
                        composer,
                        0,
                    )
                }
                return Unit

            }

            9 -> {
                val p1 = p1 as AnimatedVisibilityScope
                val composer = p2 as Composer
                // This case has no skip check and ignores the flag argument, so the animated body
                // is drawn every time it is invoked; the captured value is passed through as the
                // body's state.
                AnimatedSectionUi.Body(
                    d.e(d.c(ModifierCompanion.INSTANCE, 1.0f), 90),
                    captured as ComposeState,
                    composer,
                    6,
                )
                return Unit

            }

            else -> {
                val p1 = p1 as DetailSectionScope
                val composer = p2 as Composer
                val intValue = (p3 as Number).toInt()
                if ((intValue and 0x11) == 16 && composer.skipping) {
                    composer.skipToGroupEnd()
                } else {
                    // Each element must be a String or the cast in the loop throws; an empty list
                    // draws nothing.
                    val list = captured as List<*>
                    val iterator = list.iterator()
                    var index = 0
                    while (iterator.hasNext()) {
                        val item = iterator.next()
                        val index2 = index + 1
                        WifiShareUi.CaptionText(item as String, composer, 0)
                        // The separator check sits in a replace group that is opened and closed
                        // for every item, so the group count per item is the same whether or not a
                        // separator is drawn.
                        composer.startReplaceGroup(-1915890166)
                        // Separator between items, not after the last one
                        if (index != list.lastIndex) {
                            UiComponents.Section(0, composer)
                        }
                        composer.end(false)
                        // The index is advanced from the value computed before drawing, so it
                        // always matches the position of the item just shown.
                        index = index2
                    }
                }
                return Unit

            }

        }
    }
}
