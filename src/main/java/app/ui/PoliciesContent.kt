/*
 * Renders a fixed-height policy picker: a single-line filter field bound to query, then either an
 * empty-state message or a lazy list of filteredPolicies. The caller owns query and
 * filteredPolicies, and this class only writes typed text into query and reads the filtered list
 * from its State. A kind of 0 selects the cp strings and the emptyMessage widget. Any other value
 * selects the main strings and titleLabel, and is reduced to 1 for PolicyListItems.
 */
package app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.calreza.chute.R
import widgets.emptyMessage

class PoliciesContent(
    private val query: MutableState<String>,
    private val policies: List<String>,
    private val filteredPolicies: State<List<String>>,
    private val onPolicyClick: (String) -> Unit,
    private val kind: Int,
) {
    @Composable
    operator fun invoke() {
        val value = query.value
        // Remembered per query state, so recompositions reuse the same callback instance instead
        // of building a new lambda each time.
        val onValueChange = remember(query) { { value: String -> query.value = value } }
        Column(modifier = Modifier.fillMaxWidth().height(420.dp)) {
            OutlinedTextField(
                value = value,
                onValueChange = onValueChange,
                modifier = Modifier.fillMaxWidth(),
                label = if (kind == 0) CpComposables.policyFilterLabel else MainComposables.policyFilterLabel,
                singleLine = true,
            )
            Spacer(modifier = Modifier.height(10.dp))
            // The empty source list is checked first. So with no policies at all, "none available"
            // is shown even if the filter text would match nothing.
            if (policies.isEmpty()) {
                if (kind == 0) {
                    emptyMessage(stringResource(R.string.cp_no_policies_available))
                } else {
                    titleLabel(stringResource(R.string.main_no_policies_available))
                }
            } else if (filteredPolicies.value.isEmpty()) {
                if (kind == 0) {
                    emptyMessage(stringResource(R.string.cp_no_policies_match))
                } else {
                    titleLabel(stringResource(R.string.main_no_policies_match))
                }
            } else {
                // Keyed on the State object and the callback, not on the list contents, so the
                // list builder is recreated only when either reference changes.
                val listContent = remember(filteredPolicies, onPolicyClick) {
                    PolicyListItems(filteredPolicies, onPolicyClick, if (kind == 0) 0 else 1)
                }
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    content = listContent,
                )
            }
        }
    }
}
