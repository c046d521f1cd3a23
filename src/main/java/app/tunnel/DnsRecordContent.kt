/*
 * Renders a DNS record either as a single ellipsized title line or as a column of labelled detail
 * rows, depending on the part index fixed at construction. The object is drawn by calling it like
 * a composable function.
 */
package app.tunnel

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import app.util2.DetailRow
import com.calreza.chute.R

/**
 * Composable content of a DNS record entry: part 0 shows the record's title on a single line,
 * any other part shows its labelled details.
 */
class DnsRecordContent(private val record: DnsRecord, private val part: Int) {

    @Composable
    operator fun invoke() {
        // Part 0 is the title; every other value falls through to the detail view.
        when (part) {
            0 -> Text(
                record.title,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
                maxLines = 1
            )
            else -> Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // A localized label resource is used when the record provides one; otherwise the
                // raw source string is shown. The type row below works the same way.
                DetailRow(
                    stringResource(R.string.dash_label_source),
                    record.sourceLabelRes?.let { stringResource(it) } ?: record.source
                )
                DetailRow(
                    stringResource(R.string.dash_label_type),
                    record.typeLabelRes?.let { stringResource(it) } ?: record.type
                )
                // Value, server, TTL and update time are shown exactly as stored on the record,
                // with no formatting.
                DetailRow(stringResource(R.string.dash_label_value), record.value)
                DetailRow(stringResource(R.string.dash_label_dns_server), record.dnsServer)
                DetailRow(stringResource(R.string.dash_label_ttl), record.ttl)
                DetailRow(stringResource(R.string.dash_label_updated), record.updated)
            }
        }
    }
}
