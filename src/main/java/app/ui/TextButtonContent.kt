/*
 * Draws a single text-button label picked by an integer index, as a composable callback that
 * receives a button scope, a composer and change flags. invoke first checks whether the composer
 * may skip the call. If it may not, a when over index resolves one string resource through
 * UpdateUtils.getStringRes and passes it to ActionButton.Text, with mostly default arguments. The
 * only state is the immutable index. The companion holds one shared instance for each index from 0
 * to 29, so callers reuse them instead of building new ones.
 */
package app.ui

import com.calreza.chute.R
import di.Callback3
import font.FontFamilies
import layout.ButtonScope
import material.ActionButton
import material.LocalColorScheme
import material.ThemeColors
import runtime.Composer
import update.UpdateUtils

// Label content for text buttons; the index selects which label is drawn.
class TextButtonContent(
    @JvmField val index: Int
) : Callback3<ButtonScope, Composer, Int, Unit> {

    /**
     * The scope argument is never read. The output depends only on index and on strings and theme
     * values resolved through composer at call time.
     */
    override fun invoke(scope: ButtonScope, composer: Composer, changed: Int) {
        // Nothing changed and the composer may skip: leave the group as it is.
        if ((changed and 0x11) == 16 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }
        // The branches differ in which resource they draw, and three of them also differ in colour
        // or font. Index 29, and any other value not listed (including negatives), falls to else
        // and draws the purchase-license text, like indices 1 and 24.
        when (index) {
            // Index 2 repeats this branch exactly. The cfg_ and el_ cancel labels are separate
            // resources, so the text may differ between them.
            0 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.cfg_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Index 24 and the else branch draw the same purchase-license text.
            1 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.lic_purchase_license, composer), null, 0L, 0L, null, null, 0L, null,
                0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )

            2 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.cfg_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // The text colour is errorColor, read from the current colour scheme through
            // composer.consume. The cast throws if the provided value is not a ThemeColors. The
            // trailing integer differs from the plain branches (131066 against 131070), so copy
            // this branch as a whole when adding a coloured label.
            3 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.cfg_error_view_errors, composer), null,
                (composer.consume(LocalColorScheme.key) as ThemeColors).errorColor, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131066
            )

            // Indices 6 and 21 draw the same el_stay label.
            4 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_stay, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Indices 17 and 20 draw the same el_discard label.
            5 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_discard, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            6 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_stay, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Index 7 is the only index that draws el_confirm.
            7 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_confirm, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Indices 12, 15, 16 and 23 repeat this el_cancel branch exactly.
            8 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            9 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.ef_ca_regenerate_action, composer), null, 0L, 0L, null, null, 0L,
                null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )

            10 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_simple_rule, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            11 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_logical_rule_and_or_not, composer), null, 0L, 0L, null, null, 0L,
                null, 0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )

            12 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Index 14 repeats this el_ok branch.
            13 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_ok, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            14 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_ok, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            15 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            16 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            17 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_discard, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // The only branch that passes a font, FontFamilies.emphasized, in the fifth argument.
            // Two trailing integers also change, to 196608 and 131038, so editing this call means
            // keeping all three changes together.
            18 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_done, composer), null, 0L, 0L, FontFamilies.emphasized, null, 0L,
                null, 0L, 0, false, 0, 0, null, composer, 196608, 0, 131038
            )

            // Identical to index 3, including the errorColor lookup and the 131066 trailing value.
            19 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.cfg_error_view_errors, composer), null,
                (composer.consume(LocalColorScheme.key) as ThemeColors).errorColor, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131066
            )

            20 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_discard, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            21 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_stay, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Index 22 is the only index that draws el_save_and_reload.
            22 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_save_and_reload, composer), null, 0L, 0L, null, null, 0L, null,
                0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )

            23 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.el_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            24 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.lic_purchase_license, composer), null, 0L, 0L, null, null, 0L, null,
                0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )

            // Indices 26 and 28 repeat this set_cancel branch.
            25 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.set_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            26 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.set_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            // Index 27 draws the cp_refresh_delay string as plain button text, with the same
            // defaults as the cancel branches.
            27 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.cp_refresh_delay, composer), null, 0L, 0L, null, null, 0L, null, 0L,
                0, false, 0, 0, null, composer, 0, 0, 131070
            )

            28 -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.set_cancel, composer), null, 0L, 0L, null, null, 0L, null, 0L, 0,
                false, 0, 0, null, composer, 0, 0, 131070
            )

            else -> ActionButton.Text(
                UpdateUtils.getStringRes(R.string.lic_purchase_license, composer), null, 0L, 0L, null, null, 0L, null,
                0L, 0, false, 0, 0, null, composer, 0, 0, 131070
            )
        }
    }

    /**
     * Each constant's name follows the resource its index draws, and numeric suffixes mark repeats
     * of the same label. Adding a constant means adding a matching when branch, or the new index
     * draws the purchase-license text.
     */
    companion object {
        @JvmField
        val CFG_CANCEL_BUTTON = TextButtonContent(0)

        /**
         * Draws the same label as indices 24 and 29.
         */
        @JvmField
        val PURCHASE_LICENSE_BUTTON = TextButtonContent(1)

        /**
         * A second instance for index 2, which draws the same label as index 0.
         */
        @JvmField
        val CFG_CANCEL_BUTTON_2 = TextButtonContent(2)

        /**
         * Draws in the theme's errorColor, as index 19 does.
         */
        @JvmField
        val CFG_ERROR_VIEW_ERRORS_BUTTON = TextButtonContent(3)

        @JvmField
        val EL_STAY_BUTTON = TextButtonContent(4)

        @JvmField
        val EL_DISCARD_BUTTON = TextButtonContent(5)

        @JvmField
        val EL_STAY_BUTTON_2 = TextButtonContent(6)

        @JvmField
        val EL_CONFIRM_BUTTON = TextButtonContent(7)

        /**
         * Index 8 is the first el_cancel instance, and the later repeats carry suffixes _3 to _6.
         */
        @JvmField
        val EL_CANCEL_BUTTON = TextButtonContent(8)

        @JvmField
        val EF_CA_REGENERATE_ACTION_BUTTON = TextButtonContent(9)

        @JvmField
        val EL_SIMPLE_RULE_BUTTON = TextButtonContent(10)

        @JvmField
        val EL_LOGICAL_RULE_AND_OR_NOT_BUTTON = TextButtonContent(11)

        @JvmField
        val EL_CANCEL_BUTTON_3 = TextButtonContent(12)

        /**
         * Indices 13 and 14 are separate objects that draw identical content.
         */
        @JvmField
        val EL_OK_BUTTON = TextButtonContent(13)

        @JvmField
        val EL_OK_BUTTON_2 = TextButtonContent(14)

        @JvmField
        val EL_CANCEL_BUTTON_4 = TextButtonContent(15)

        @JvmField
        val EL_CANCEL_BUTTON_5 = TextButtonContent(16)

        @JvmField
        val EL_DISCARD_BUTTON_2 = TextButtonContent(17)

        /**
         * The only constant drawn with the emphasized font family.
         */
        @JvmField
        val EL_DONE_BUTTON = TextButtonContent(18)

        @JvmField
        val CFG_ERROR_VIEW_ERRORS_BUTTON_2 = TextButtonContent(19)

        @JvmField
        val EL_DISCARD_BUTTON_3 = TextButtonContent(20)

        @JvmField
        val EL_STAY_BUTTON_3 = TextButtonContent(21)

        @JvmField
        val EL_SAVE_AND_RELOAD_BUTTON = TextButtonContent(22)

        @JvmField
        val EL_CANCEL_BUTTON_6 = TextButtonContent(23)

        @JvmField
        val PURCHASE_LICENSE_BUTTON_2 = TextButtonContent(24)

        /**
         * Indices 25, 26 and 28 share the set_cancel resource.
         */
        @JvmField
        val SET_CANCEL_BUTTON = TextButtonContent(25)

        @JvmField
        val SET_CANCEL_BUTTON_2 = TextButtonContent(26)

        /**
         * Shares the default styling of the cancel and confirm labels.
         */
        @JvmField
        val CP_REFRESH_DELAY_BUTTON = TextButtonContent(27)

        @JvmField
        val SET_CANCEL_BUTTON_3 = TextButtonContent(28)

        /**
         * Index 29 has no branch of its own and reaches the else branch, which draws the
         * purchase-license text.
         */
        @JvmField
        val PURCHASE_LICENSE_BUTTON_3 = TextButtonContent(29)
    }
}
