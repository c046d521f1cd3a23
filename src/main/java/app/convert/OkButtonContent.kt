package app.convert

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.calreza.chute.R

/** The "OK" button label. */
val OkButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.el_ok))
}
