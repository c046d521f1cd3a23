/*
 * Draws the WireGuard section editor. The config in the draft is parsed into seed on each pass,
 * and seven editor states are kept in the composer. Three SettingsSections follow: one adds a
 * section, one adds a key and value using a list of common names, and one lists the current
 * entries. When peerIndex holds an index, a dialog opens to edit that entry; it shares peerFilter,
 * peerQuery and peerIndex with the list section. countByKey tallies the keys of a Grouping.
 */
package app.util2

import app.converter.StructuredConfigurationDraft
import app.settings.AddSectionContent
import app.settings.ConfigFieldsContent
import app.settings.DismissButtonContent
import app.settings.EditEntryConfirmButton
import app.settings.EditorComposables
import app.settings.EditorRestartLambda
import app.settings.EntryDialogFields
import app.settings.SettingsSections
import app.settings.StateResetAction
import com.calreza.chute.R
import java.util.LinkedHashMap

fun WireGuardSectionsEditor(
    draft: StructuredConfigurationDraft,
    onDraftChange: (StructuredConfigurationDraft) -> Unit,
    composer: u0.p_2,
    changed: Int,
) {
    composer.b0(169024407)
    // The mask 0x13 keeps bits 0, 1 and 4. It equals 18 when bit 0 is clear and both composer.h
    // calls return false, giving 2 and 16.
    if (((changed or (if (composer.h(draft)) 4 else 2) or (if (composer.h(onDraftChange)) 32 else 16)) and 0x13) == 18 &&
        composer.C()
    ) {
        composer.T()
    } else {
        // Parsed again every time this branch runs, and not stored, so edits made through
        // onDraftChange show up in the next draft.
        val seed = SettingsSections.parseSections(draft.wireGuardConfig)
        // Remembered editor state
        composer.Z(554635904)
        var rememberedSectionName = composer.N()
        val empty = u0.l_2.a
        // Each state is created only when the read returns u0.l_2.a. Five start as "", peerName
        // starts as "WireGuard" and peerIndex starts as null. The reads follow the same fixed
        // order on every pass.
        if (rememberedSectionName === empty) {
            rememberedSectionName = u0.b_2.u("")
            composer.k0(rememberedSectionName)
        }
        val sectionName = rememberedSectionName as u0.v0_2<*>
        var rememberedKey = q.f0_2.j(554637568, composer, false)
        if (rememberedKey === empty) {
            rememberedKey = u0.b_2.u("")
            composer.k0(rememberedKey)
        }
        val key = rememberedKey as u0.v0_2<*>
        var rememberedValue = q.f0_2.j(554639296, composer, false)
        if (rememberedValue === empty) {
            rememberedValue = u0.b_2.u("")
            composer.k0(rememberedValue)
        }
        val value = rememberedValue as u0.v0_2<*>
        var rememberedPeerName = q.f0_2.j(554641161, composer, false)
        if (rememberedPeerName === empty) {
            rememberedPeerName = u0.b_2.u("WireGuard")
            composer.k0(rememberedPeerName)
        }
        val peerName = rememberedPeerName as u0.v0_2<*>
        var rememberedPeerIndex = q.f0_2.j(554643240, composer, false)
        if (rememberedPeerIndex === empty) {
            rememberedPeerIndex = u0.b_2.u(null)
            composer.k0(rememberedPeerIndex)
        }
        val peerIndex = rememberedPeerIndex as u0.v0_2<*>
        var rememberedPeerFilter = q.f0_2.j(554645216, composer, false)
        if (rememberedPeerFilter === empty) {
            rememberedPeerFilter = u0.b_2.u("")
            composer.k0(rememberedPeerFilter)
        }
        val peerFilter = rememberedPeerFilter as u0.v0_2<*>
        var rememberedPeerQuery = q.f0_2.j(554647008, composer, false)
        if (rememberedPeerQuery === empty) {
            rememberedPeerQuery = u0.b_2.u("")
            composer.k0(rememberedPeerQuery)
        }
        val peerQuery = rememberedPeerQuery as u0.v0_2<*>
        composer.p(false)
        // These 15 key names are handed to the key-and-value section.
        val commonNames = listOf(
            "private-key", "peer-public-key", "server", "port", "self-ip", "self-ip-v6", "preshared-key",
            "wg-mtu", "keepalive", "allowed-ips", "reserved", "reserved-in-mac", "dns-server", "prefer-ipv6", "peer"
        )
        // Column node hosting the sections
        val measurePolicy = z.q_2.a(z.h_2(10), g1.c_2.n, composer, 6)
        val compositeKeyHash = composer.S.hashCode()
        val localMap = composer.l()
        val materializedModifier = g1.a_2.c(g1.o_2.a, composer)
        val factory = e2.j.b
        composer.d0()
        if (composer.R) {
            composer.k(factory)
        } else {
            composer.n0()
        }
        u0.b_2.z(e2.j.f, measurePolicy, composer)
        u0.b_2.z(e2.j.e, localMap, composer)
        val setCompositeKeyHash = e2.j.g
        if (composer.R || composer.N() != compositeKeyHash) {
            q.f0_2.v(compositeKeyHash, composer, compositeKeyHash, setCompositeKeyHash)
        }
        u0.b_2.z(e2.j.d, materializedModifier, composer)
        SettingsSections.section(
            b9.r_2.b(R.string.ef_wg_section_add_section, composer), false,
            c1.k_2.d(-2146898779, AddSectionContent(seed, onDraftChange, draft, value, peerName), composer),
            composer, 384, 2
        )
        SettingsSections.section(
            b9.r_2.b(R.string.ef_wg_add_key_value, composer), false,
            c1.k_2.d(-2091258852, ConfigFieldsContent(commonNames, onDraftChange, draft, seed, sectionName, key, 2), composer),
            composer, 384, 2
        )
        // This section and the dialog below work on the same peerFilter, peerQuery and peerIndex
        // objects.
        SettingsSections.section(
            b9.r_2.b(R.string.ef_wg_section_current, composer), false,
            c1.k_2.d(-1291684323, ConfigFieldsContent(seed, onDraftChange, draft, peerFilter, peerQuery, peerIndex, 3), composer),
            composer, 384, 2
        )
        composer.p(true)
        // Dialog for the entry picked in the current section list
        val selectedIndex = peerIndex.value as Int?
        if (selectedIndex != null) {
            val index = selectedIndex
            composer.Z(-658584361)
            var onDismiss = composer.N()
            if (onDismiss === empty) {
                // The dismiss action is built once on peerIndex and reused while it stays stored.
                onDismiss = StateResetAction(peerIndex, 21)
                composer.k0(onDismiss)
            }
            @Suppress("UNCHECKED_CAST")
            val onDismissRequest = onDismiss as () -> Unit
            composer.p(false)
            r0.t3_2.a(
                onDismissRequest,
                c1.k_2.d(
                    -323681895,
                    EditEntryConfirmButton(seed, index, onDraftChange, draft, peerFilter, peerQuery, peerIndex),
                    composer
                ),
                null,
                c1.k_2.d(163391831, DismissButtonContent(peerIndex, 8), composer),
                EditorComposables.dialogTitle,
                c1.k_2.d(894002420, EntryDialogFields(peerFilter, peerQuery, 0), composer),
                null, 0L, 0L, 0L, 0L, 0.0f, null, composer,
                1772598, 0, 16276
            )
        }
    }
    val scope = composer.t()
    if (scope != null) {
        // The restart action gets the original changed value and the flag 2.
        scope.d = EditorRestartLambda(draft, onDraftChange, changed, 2)
    }
}

/**
 * Counts each key in source order: a LinkedHashMap keeps first-seen order, so keys "a", "b", "a"
 * give {a=2, b=1}, and an empty source gives an empty map.
 */
fun <T> countByKey(grouping: Grouping<T, String>): Map<String, Int> {
    val counts = LinkedHashMap<String, Int>()
    val iterator = grouping.sourceIterator()
    while (iterator.hasNext()) {
        val key = grouping.keyOf(iterator.next())
        counts[key] = (counts[key] ?: 0) + 1
    }
    return counts
}
