/*
 * Builds a save button's row content, its label formatted from a string resource with the save
 * count.
 */
package app.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import app.res.getStringResWithArgs
import com.calreza.chute.R

fun SaveButtonContent(saveCount: Int): @Composable RowScope.() -> Unit = {
    Text(getStringResWithArgs(R.string.applist_save_button, saveCount))
}
