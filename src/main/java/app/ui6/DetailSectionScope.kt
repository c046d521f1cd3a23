package app.ui6

import androidx.compose.foundation.layout.ColumnScope

/** The scope a detail section's rows are drawn in: the column of their card. */
typealias DetailSectionScope = ColumnScope
