/*
 * Helpers for icons inside a Material TextInputLayout, plus a few small value builders and
 * mappers. The two tint routines resolve a stateful color list against the layout's drawable state
 * followed by the icon's own, so the icon's tint follows the states of both views.
 * setIconClickable derives the focus, click and accessibility flags from which listeners are
 * present. createDensity and entriesOf only assemble values for other types, and convertScaleType
 * turns a stored index into an ImageView scale type.
 */
package app.ui3

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import com.google.android.material.internal.CheckableImageButton
import com.google.android.material.textfield.TextInputLayout
import java.util.Arrays

internal fun createDensity(context: Context): b3.e_2 {
    val configuration = context.resources.configuration
    val fontScale = configuration.fontScale
    // The third argument comes from c3.b_2.a(fontScale); b3.n_2(fontScale) is used instead only
    // when that returns null.
    return b3.e_2(
        context.resources.displayMetrics.density,
        fontScale,
        c3.b_2.a(fontScale)
            ?: b3.n_2(fontScale))
}
internal fun applyIconTint(
    input: TextInputLayout,
    iconView: CheckableImageButton,
    colorStateList: ColorStateList?,
    porterDuffMode: PorterDuff.Mode?
) {
    var icon = iconView.getDrawable()
    if (icon != null) {
        // mutate() gives this drawable its own state, so the tint below does not spread to other
        // drawables loaded from the same resource.
        icon = icon.mutate()
        if (colorStateList != null && colorStateList.isStateful()) {
            val inputStateSet = input.getDrawableState()
            val iconStateSet = iconView.getDrawableState()
            // Layout states come first and the icon's states are appended after them; with layout
            // [a, b] and icon [c], the merged array is [a, b, c].
            val mergedState = Arrays.copyOf(inputStateSet, inputStateSet.size + iconStateSet.size)
            System.arraycopy(iconStateSet, 0, mergedState, inputStateSet.size, iconStateSet.size)
            val tintColor = colorStateList.getColorForState(
                mergedState,
                colorStateList.getDefaultColor()
            )
            u3.a_2.h(icon, ColorStateList.valueOf(tintColor))
        } else {
            // A null or non-stateful list is passed through unchanged.
            u3.a_2.h(icon, colorStateList)
        }
        if (porterDuffMode != null) {
            u3.a_2.i(icon, porterDuffMode)
        }
    }
    // Resets the drawable only when mutate returned a different object; with no drawable, both
    // sides are null and nothing is set.
    if (iconView.getDrawable() !== icon) {
        iconView.setImageDrawable(icon)
    }
}
/**
 * Indices 0 to 6 map in order; any other value, negative included, falls back to CENTER, the same
 * result as 4.
 */
internal fun convertScaleType(scaleTypeIndex: Int): ImageView.ScaleType = when (scaleTypeIndex) {
    0 -> ImageView.ScaleType.FIT_XY
    1 -> ImageView.ScaleType.FIT_START
    2 -> ImageView.ScaleType.FIT_CENTER
    3 -> ImageView.ScaleType.FIT_END
    4 -> ImageView.ScaleType.CENTER
    5 -> ImageView.ScaleType.CENTER_CROP
    6 -> ImageView.ScaleType.CENTER_INSIDE
    else -> ImageView.ScaleType.CENTER
}
internal fun <E : Enum<E>> entriesOf(entries: Array<E>): wh.b_2<E> = wh.b_2(entries)
internal fun refreshIconDrawableState(input: TextInputLayout, view: CheckableImageButton, icon: ColorStateList?) {
    val drawable = view.getDrawable()
    // Does nothing unless there is both a drawable and a stateful color list. Unlike
    // applyIconTint, it sets no blend mode and always resets the drawable.
    if (view.getDrawable() != null && icon != null && icon.isStateful()) {
        val stateSet = input.getDrawableState()
        val iconStateSet = view.getDrawableState()
        val stateSet2 = Arrays.copyOf(stateSet, stateSet.size + iconStateSet.size)
        System.arraycopy(iconStateSet, 0, stateSet2, stateSet.size, iconStateSet.size)
        val color = icon.getColorForState(stateSet2, icon.getDefaultColor())
        val drawable2 = drawable.mutate()
        u3.a_2.h(drawable2, ColorStateList.valueOf(color))
        view.setImageDrawable(drawable2)
    }
}
internal fun setIconClickable(view: CheckableImageButton, onLongClickListener: View.OnLongClickListener?) {
    val hasOnClickListeners = view.hasOnClickListeners()
    val hasOnLongClickListener = onLongClickListener != null
    // Focus follows either listener, but click and press follow only the view's click listeners,
    // and long-click follows only the passed listener. With just a long-click listener, the icon
    // is focusable and long-clickable but not clickable.
    val clickable = hasOnClickListeners || hasOnLongClickListener
    view.setFocusable(clickable)
    view.setClickable(hasOnClickListeners)
    view.setPressable(hasOnClickListeners)
    view.setLongClickable(hasOnLongClickListener)
    // 2 = not important for accessibility, 1 = important
    view.setImportantForAccessibility(if (!clickable) 2 else 1)
}
