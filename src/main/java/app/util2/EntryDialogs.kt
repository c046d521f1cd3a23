/*
 * Draws two settings dialogs: an editor for one entry with its remark, and a list of entries with
 * add, edit and delete callbacks. Each method folds its arguments into a bitmask. It skips drawing
 * when the mask shows every check false and the composer allows it, and otherwise builds a
 * settings section. Afterwards it registers a lambda holding its original arguments.
 */
package app.util2

import app.lists.ListRecomposeLambda
import app.settings.SettingsPanelLambda
import app.settings.SettingsSections
import com.CalreZa.KLNEKit.Configurations.LazyConfigValue
import com.CalreZa.KLNEKit.Controller.RecomposeLambda
import com.CalreZa.KLNEKit.Utils.StringTransform
import com.calreza.chute.R

object EntryDialogs {

    @JvmField
    var entryDialogState: s1.f_2? = null

    @JvmStatic
    fun showEntryEditor(
        seededValue: String?,
        seededRemark: String,
        occupiedValues: List<String>,
        onCancel: ci.a_2,
        onSave: ci.e_2,
        composer: u0.p_2,
        token: Int
    ) {
        composer.b0(1541039724)
        // Each parameter gets its own three-bit slot: 4 or 2 for seededValue, 32 or 16 for
        // seededRemark, and so on up to 16384 or 8192 for onSave. The higher value is used when
        // the composer's check returns true.
        val changed = token or (if (composer.f(seededValue)) 4 else 2) or (if (composer.f(seededRemark)) 32 else 16) or
            (if (composer.h(occupiedValues)) 256 else 128) or (if (composer.h(onCancel)) 2048 else 1024) or
            (if (composer.h(onSave)) 16384 else 8192)
        // Skip when no parameter changed and the composer allows skipping
        if ((changed and 0x2493) == 9362 && composer.C()) {
            composer.T()
        } else {
            composer.Z(-718343109)
            // True only when seededValue's slot holds exactly 4. In that case, or when nothing is
            // stored yet, a fresh LazyConfigValue replaces the remembered one.
            val valueChanged = (changed and 0xe) == 4
            var value = composer.N()
            if (valueChanged || value === u0.l_2.a) {
                value = LazyConfigValue(seededValue, 7)
                composer.k0(value)
            }
            composer.p(false)
            val valueHolder = d1.l_2.c(arrayOf(seededValue), value as ci.a_2, composer, 0) as u0.v0_2

            composer.Z(-718340270)
            val remarkChanged = (changed and 0x70) == 32
            var remark = composer.N()
            if (remarkChanged || remark === u0.l_2.a) {
                remark = LazyConfigValue(seededRemark, 8)
                composer.k0(remark)
            }
            composer.p(false)
            val remarkHolder = d1.l_2.c(arrayOf(seededValue), remark as ci.a_2, composer, 0) as u0.v0_2

            // The entry equal to seededValue is skipped, so an edited entry is not flagged against
            // itself. For a new entry seededValue is null, so every entry is compared with the
            // holder's current value.
            val isDuplicate = occupiedValues.any { item ->
                item != seededValue && ki.u_2.n(item, ki.n_2.t0(valueHolder.value as String).toString(), true)
            }

            val title = b9.r_2.b(
                if (seededValue == null) R.string.ef_irs_new else R.string.ef_irs_edit,
                composer
            )

            SettingsSections.section(
                title,
                false,
                c1.k_2.d(1454998404, SettingsPanelLambda(valueHolder, remarkHolder, isDuplicate, onCancel, onSave), composer),
                composer,
                384,
                2
            )
        }

        val scope = composer.t()
        if (scope != null) {
            scope.d = RecomposeLambda(seededValue, seededRemark, occupiedValues, onCancel, onSave, token, 2)
        }
    }

    @JvmStatic
    fun showEntryList(
        entries: List<String>,
        onAdd: ci.a_2,
        onEdit: ci.c_2,
        onDelete: ci.c_2,
        composer: u0.p_2,
        token: Int
    ) {
        composer.b0(-716579814)
        val changed = token or (if (composer.h(entries)) 4 else 2) or (if (composer.h(onAdd)) 32 else 16) or
            (if (composer.h(onEdit)) 256 else 128) or (if (composer.h(onDelete)) 2048 else 1024)
        if ((changed and 0x493) == 1170 && composer.C()) {
            composer.T()
        } else {
            val title = b9.r_2.b(R.string.ef_irs_title, composer)
            val empty = b9.r_2.b(R.string.ef_irs_empty, composer)

            composer.Z(-277239364)
            var itemLabel = composer.N()
            if (itemLabel === u0.l_2.a) {
                itemLabel = StringTransform(13)
                composer.k0(itemLabel)
            }
            composer.p(false)

            // Moves each argument's bits to its position in listEditor. entries goes from 0xe by
            // shl 3 into 0x70. onAdd, onEdit and onDelete go by shl 6 from 0x70, 0x380 and 0x1c00
            // into 0x1c00, 0xe000 and 0x70000.
            val shifted = changed shl 6
            SettingsSections.listEditor(
                title,
                entries,
                empty,
                onAdd,
                onEdit,
                onDelete,
                null,
                null,
                itemLabel as ci.c_2,
                null,
                null,
                composer,
                ((changed shl 3) and 0x70) or 0x6180000 or (shifted and 0x1c00) or (0xe000 and shifted) or
                    (shifted and 0x70000),
                1664
            )
        }

        val scope = composer.t()
        if (scope != null) {
            scope.d = ListRecomposeLambda(entries, onAdd, onEdit, onDelete, token, 2)
        }
    }
}
