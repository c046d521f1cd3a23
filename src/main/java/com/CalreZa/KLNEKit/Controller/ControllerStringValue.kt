package com.CalreZa.KLNEKit.Controller

// Result of validating one string field.
//
// - `value`: the field's text, if any.
// - `invalidType`: true when the field had the wrong type.
internal data class ControllerStringValue(
    val value: String?,
    val invalidType: Boolean
)
