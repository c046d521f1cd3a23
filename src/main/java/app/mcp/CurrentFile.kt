/*
 * Selection naming one configuration file, as a ConfigSelection subtype.
 */
package app.mcp

import app.util2.ConfigSelection

data class Current(
    val fileName: String
) : ConfigSelection()
