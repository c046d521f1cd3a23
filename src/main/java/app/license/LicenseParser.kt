/*
 * Turns a node tree into ManagedDevices: a device list, manage actions and a session expiry. Every
 * field is read through private extension helpers that return null for missing or wrong-typed
 * nodes, so malformed input falls back to defaults instead of throwing. Numbers are read from
 * strings through Double, and second-based times are multiplied by 1000.
 */
package app.license

import java.util.Locale

internal object LicenseParser {
    val jsonFactory = mc.l_2()

    fun parseLicenseInfo(data: mc.o_2): ManagedDevices {
        // When data is not an r_2, a newly built r_2 is used, so absent fields take defaults; a
        // session_expires_at of "90" gives 90000.
        val root = (data as? mc.r_2)?.h() ?: mc.r_2()
        return ManagedDevices(
            devices = parseDevices(root.s("devices")),
            actions = parseActions(root.s("actions")),
            sessionExpiresAtMs = (root.s("session_expires_at").parseLong() ?: 0L) * 1000L,
        )
    }

    private fun parseDevices(value: mc.o_2?): List<ActivatedLicense> {
        // A value that is not an n_2 yields an empty list, and items that are not r_2 are dropped.
        val array = value as? mc.n_2 ?: return emptyList()
        return array.g().mapNotNull { item ->
            val obj = item as? mc.r_2 ?: return@mapNotNull null
            val root = obj.h()
            // Ids are trimmed and a trailing ".0" removed, so "42.0" becomes "42"; a blank id
            // drops the entry.
            val id = root.s("id").readString()
                ?.trim()
                ?.removeSuffix(".0")
                .orEmpty()
            if (id.isBlank()) {
                return@mapNotNull null
            }
            // Missing, non-positive or unparsable times become 0, and positive ones are scaled by
            // 1000, so 5 gives 5000. Any status other than "expired", in any case, counts as
            // ACTIVE.
            ActivatedLicense(
                id = id,
                reserved = root.s("atype").parseInteger() ?: 0,
                protectedState = root.s("is_current").parseFlag(),
                deviceName = root.s("device_name").readTrimmedString(),
                deviceModel = root.s("device_model").readTrimmedString(),
                deviceModelName = root.s("device_model_name").readTrimmedString(),
                deviceOsVersion = root.s("os_version").readTrimmedString(),
                lastIpMasked = root.s("last_ip_masked").readTrimmedString(),
                lastClientCountry = root.s("last_country").readTrimmedString()?.uppercase(Locale.US),
                lastAppVersion = root.s("last_appver").readTrimmedString(),
                lastSeenAtEpochSeconds = (root.s("last_seen_at").parseLong()
                    ?.takeIf { it > 0 } ?: 0L) * 1000L,
                createdAtRaw = root.s("date").readString()?.trim().orEmpty(),
                expiresAtEpochSeconds = (root.s("ltime").parseLong()
                    ?.takeIf { it > 0 } ?: 0L) * 1000L,
                infoLabel = root.s("info").readString()?.trim().orEmpty(),
                status = if (root.s("status").readString()?.trim().equals("expired", ignoreCase = true)) {
                    DetailEntry.EXPIRED
                } else {
                    DetailEntry.ACTIVE
                },
            )
        }
    }

    private fun parseActions(value: mc.o_2?): ChuteManageActions {
        // A missing node, or one that is not an r_2, gives ChuteManageActions.DEFAULT.
        val root = (value as? mc.r_2)?.h() ?: return ChuteManageActions.DEFAULT
        return ChuteManageActions(
            revokeKey = LicenseGate.parseBlockReason(root.s("revoke_key").readString()),
            revokeAll = LicenseGate.parseBlockReason(root.s("revoke_all").readString()),
            resetLicense = LicenseGate.parseBlockReason(root.s("reset_license").readString()),
            replaceOnActivate = root.s("replace_on_activate").parseFlag(),
        )
    }

    private fun mc.o_2?.readString(): String? {
        // Returns null for Kotlin null, for q_2 nodes and for anything that is not an s_2.
        if (this == null || this is mc.q_2 || this !is mc.s_2) {
            return null
        }
        // A throwing n() also becomes null instead of propagating.
        return runCatching { n() }.getOrNull()
    }

    private fun mc.o_2?.readTrimmedString(): String? {
        // Whitespace-only strings become null rather than empty.
        return readString()?.trim()?.takeIf(String::isNotEmpty)
    }

    private fun mc.o_2?.parseLong(): Long? {
        // Going through Double accepts text such as "12.7" and truncates toward zero, giving 12.
        return readString()
            ?.toDoubleOrNull()
            ?.toLong()
    }

    private fun mc.o_2?.parseInteger(): Int? {
        // Same Double route; values beyond the Int range are clamped to Int.MAX_VALUE or
        // Int.MIN_VALUE.
        return readString()
            ?.toDoubleOrNull()
            ?.toInt()
    }

    private fun mc.o_2?.parseFlag(): Boolean {
        val normalized = readString()?.trim().orEmpty()
        // Only "1" or "true" in any case count as true; "yes", "2" or a missing value give false.
        return normalized == "1" || normalized.equals("true", ignoreCase = true)
    }
}
