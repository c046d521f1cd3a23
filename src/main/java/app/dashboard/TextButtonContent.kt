/*
 * Resolves a string resource chosen by the instance's index through dg.g_2.c and passes it to
 * v5_2.b with a fixed set of extra arguments. Each call may return early before any string is
 * resolved. The companion object holds one shared instance per index, and the index is an
 * instance's only state.
 */
package app.dashboard

import com.calreza.chute.R
import r0.v5_2

class TextButtonContent(@JvmField val index: Int) : Function3<z.g1_2, u0.p_2, Int, Unit> {
    override fun invoke(text: z.g1_2, flags: u0.p_2, bitmask: Int) {
        // Nothing changed and the composer may skip: leave the group as it is
        if ((bitmask and 0x11) == 16 && flags.C()) {
            flags.T()
            return
        }
        // The last argument changes with the extras passed: 131070 with none, 131066 with the .w
        // value of flags.j(r0.a1_2.a) in third place, 122870 with e9.m0.b(12) in fourth place plus
        // 1, 3072 and 3072, and 122866 with both.
        when (index) {
            0 -> v5_2.b(dg.g_2.c(R.string.dash_copy, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            1 -> v5_2.b(dg.g_2.c(R.string.dash_delete, flags), null, (flags.j(r0.a1_2.a) as r0.y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131066)
            2 -> v5_2.b(dg.g_2.c(R.string.dash_close, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            3 -> v5_2.b(dg.g_2.c(R.string.lic_purchase_license, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            4 -> v5_2.b(dg.g_2.c(R.string.set_cancel, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            5 -> v5_2.b(dg.g_2.c(R.string.dash_purge_all, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            6 -> v5_2.b(dg.g_2.c(R.string.dash_purge, flags), null, (flags.j(r0.a1_2.a) as r0.y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131066)
            7 -> v5_2.b(dg.g_2.c(R.string.dash_cancel, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            // Index 8 makes exactly the same call as index 0.
            8 -> v5_2.b(dg.g_2.c(R.string.dash_copy, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            9 -> v5_2.b(dg.g_2.c(R.string.dash_export, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            10 -> v5_2.b(dg.g_2.c(R.string.dash_export_har, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            11 -> v5_2.b(dg.g_2.c(R.string.dash_export_csv, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            12 -> v5_2.b(dg.g_2.c(R.string.dash_copy_as_curl, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            13 -> v5_2.b(dg.g_2.c(R.string.dash_share, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            14 -> v5_2.b(dg.g_2.c(R.string.dash_dump, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
            // Only index 15 passes both extras; its 122866 sits 4 below 122870, just as 131066
            // sits 4 below 131070.
            15 -> {
                val label = dg.g_2.c(R.string.dash_close_tunnel, flags)
                val fontSize = e9.m0.b(12)
                v5_2.b(label, null, (flags.j(r0.a1_2.a) as r0.y0_2).w, fontSize, null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122866)
            }
            // Uses the same string as index 15 but passes only the flags.j value, so the two
            // differ in their extras alone.
            16 -> v5_2.b(dg.g_2.c(R.string.dash_close_tunnel, flags), null, (flags.j(r0.a1_2.a) as r0.y0_2).w, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131066)
            // Same call as index 7.
            17 -> v5_2.b(dg.g_2.c(R.string.dash_cancel, flags), null, 0L, 0L, null, null, 0L, null, 0L, 0, false, 0, 0, null, flags, 0, 0, 131070)
            else -> v5_2.b(dg.g_2.c(R.string.dash_copy, flags), null, 0L, e9.m0.b(12), null, null, 0L, null, 0L, 0, false, 1, 0, null, flags, 3072, 3072, 122870)
        }
    }

    /**
     * Indices 0 to 18 each get one instance, and 18 reaches the else branch; because an instance
     * holds only its index, sharing these behaves the same as creating new ones.
     */
    companion object {
        @JvmField val copyButton = TextButtonContent(0)
        @JvmField val deleteButton = TextButtonContent(1)
        @JvmField val closeButton = TextButtonContent(2)
        @JvmField val purchaseLicenseButton = TextButtonContent(3)
        @JvmField val setCancelButton = TextButtonContent(4)
        @JvmField val purgeAllButton = TextButtonContent(5)
        @JvmField val purgeButton = TextButtonContent(6)
        @JvmField val cancelButton = TextButtonContent(7)
        @JvmField val copyDuplicateButton = TextButtonContent(8)
        @JvmField val exportButton = TextButtonContent(9)
        @JvmField val exportHarButton = TextButtonContent(10)
        @JvmField val exportCsvButton = TextButtonContent(11)
        @JvmField val copyAsCurlButton = TextButtonContent(12)
        @JvmField val shareButton = TextButtonContent(13)
        @JvmField val dumpButton = TextButtonContent(14)
        @JvmField val closeTunnelLabelButton = TextButtonContent(15)
        @JvmField val closeTunnelButton = TextButtonContent(16)
        @JvmField val cancelDialogButton = TextButtonContent(17)
        @JvmField val defaultCopyButton = TextButtonContent(18)
    }
}
