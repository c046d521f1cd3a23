/*
 * Builds a composable lambda that draws one HarPayload, picked by index from the given list, and
 * can be used as AnimatedContent content. When item.compressed is set, a small notice from
 * dash_dump_truncated appears above the payload view.
 */
package app.tunnel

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
import app.util2.showPayload
import com.calreza.chute.R

typealias DumpItemContent = @Composable AnimatedContentScope.(Int) -> Unit

/**
 * The list is captured by the returned lambda, so an index outside its range throws when the
 * content is composed.
 */
fun dumpItemContent(items:List<HarPayload>): DumpItemContent  = { index ->
    val item = items[index]

    Column(modifier = Modifier.fillMaxSize()) {
        if (item.compressed) {
            Text(
                stringResource(R.string.dash_dump_truncated),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp,
                modifier = Modifier.padding(top = 8.dp, bottom = 4.dp)
            )
        }
        // A null bytes field becomes an empty array, and weight(1f) gives the payload all the
        // height the optional notice leaves.
        showPayload(item.content, item.bytes ?: byteArrayOf(), Modifier.fillMaxWidth().weight(1f))
    }
}
