/*
 * Renders one dump entry inside an animated transition. The entry is picked by index from the list
 * held by the class. A truncation notice appears above it when the entry is marked truncated, and
 * renderContent draws the payload in all the height that is left.
 */
package app.dashboard

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.calreza.chute.R
import app.ui3.renderContent

/** Animated content body showing one dump item, with a note when it was truncated. */
class ByteDumpItemContent(val items: List<DumpItem>) {
    @Composable
    operator fun invoke(
        target: AnimatedContentScope,
        index: Int,
    ) {
        // The index must be valid for items, or the lookup throws.
        val it = items[index]
        Column(modifier = Modifier.fillMaxSize()) {
            if (it.truncated) {
                Text(
                    text = stringResource(R.string.dash_dump_truncated),
                    modifier = Modifier.padding(top = 8.dp, bottom = 4.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp,
                )
            }
            val payload = it.payload
            // Null bytes become an empty array, so renderContent always gets a non-null array.
            // weight(1f) gives the payload whatever height the optional notice leaves free.
            renderContent(payload, it.bytes ?: ByteArray(0), Modifier.fillMaxWidth().weight(1f))
        }
    }
}
