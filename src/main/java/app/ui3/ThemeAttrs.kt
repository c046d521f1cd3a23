/*
 * Resolves theme attributes into TypedValues, with variants that fall back to a default or throw,
 * and wraps or rethrows exceptions held in oh.k_2.
 */
package app.ui3

fun toFailure(exception: Throwable): oh.k_2 = oh.k_2(exception)

fun resolveThemeAttr(context: android.content.Context, attr: Int): android.util.TypedValue? {
    val typedValue = android.util.TypedValue()
    // With resolveRefs set to true, references are followed to their final value; an attribute
    // that cannot be resolved gives null.
    return if (context.theme.resolveAttribute(attr, typedValue, true)) typedValue else null
}

fun resolveBooleanAttr(context: android.content.Context, attr: Int, defaultValue: Boolean): Boolean {
    val tv = resolveThemeAttr(context, attr)
    // Type 18 is TypedValue.TYPE_INT_BOOLEAN, and any non-zero data counts as true; other types
    // return the default.
    return if (tv != null && tv.type == 18) tv.data != 0 else defaultValue
}

fun resolveAttrOrThrow(attr: Int, context: android.content.Context, name: String): android.util.TypedValue {
    val resolved = resolveThemeAttr(context, attr)
    if (resolved == null) {
        // The message names the caller-supplied component and the attribute's resource name.
        throw IllegalArgumentException(
            String.format(
                "%1\$s requires a value for the %2\$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).",
                name,
                context.resources.getResourceName(attr)
            )
        )
    } else {
        return resolved
    }
}

fun throwIfFailure(o: Any?) {
    // Any other value returns without effect.
    if (o is oh.k_2) throw o.a
}
