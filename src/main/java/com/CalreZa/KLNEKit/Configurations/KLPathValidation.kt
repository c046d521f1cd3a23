/*
 * Five flags, one per checked path, each recording whether that path exists.
 */
package com.CalreZa.KLNEKit.Configurations

data class KLPathValidation(
    val contentPathExists: Boolean,
    val tmpPathExists: Boolean,
    val shareParentPathExists: Boolean,
    val geoipPathExists: Boolean,
    val ipasnPathExists: Boolean
)
