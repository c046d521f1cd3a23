/*
 * Presence variant that wraps a LicenseState2 value.
 */
package app.license

import app.util2.Presence

data class Present(
    val state: LicenseState2,
) : Presence()
