package common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.util2.SettingsGroup
import app.util2.platformName
import com.calreza.chute.R

/** One product the store offers for Chute Pro. */
data class PurchaseOption(val productId: String, val title: String, val price: String)

/**
 * The purchase group of the licence screen: loading, an error with retry, the offered products,
 * buy and restore. With no store client the product list stays empty.
 */
@Composable
fun PurchaseOptions(
    loading: Boolean,
    error: String?,
    products: List<PurchaseOption>,
    busy: Boolean,
    onPurchase: () -> Unit,
    onSelect: (PurchaseOption) -> Unit,
    onRestore: () -> Unit,
    onRetry: () -> Unit,
    onDismissError: () -> Unit,
) {
    SettingsGroup(stringResource(R.string.lic_purchase_license)) {
        when {
            loading -> Row(Modifier.fillMaxWidth().heightIn(min = 50.dp).padding(horizontal = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(20.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.lic_loading_activated), Modifier.padding(start = 12.dp), fontSize = 14.sp)
            }
            error != null -> {
                PurchaseRow(error, enabled = true, color = MaterialTheme.colorScheme.error, onClick = onDismissError)
                PurchaseRow(stringResource(R.string.lic_retry), enabled = !busy, onClick = onRetry)
            }
            else -> products.forEach { option ->
                PurchaseRow("${option.title}  ${option.price}", enabled = !busy, onClick = { onSelect(option) })
            }
        }
        PurchaseRow(stringResource(R.string.lic_purchase_license), enabled = !busy && !loading, onClick = onPurchase)
        PurchaseRow(stringResource(R.string.lic_restore_purchase), enabled = !busy, onClick = onRestore)
    }
}

@Composable
private fun PurchaseRow(label: String, enabled: Boolean, color: androidx.compose.ui.graphics.Color = MaterialTheme.colorScheme.primary, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 50.dp).clickable(enabled = enabled, onClick = onClick).padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = if (enabled) color else MaterialTheme.colorScheme.onSurface.copy(alpha = 0.38f), fontSize = 15.sp)
    }
}

/** This device's name from its model; a blank model gives the platform name. */
fun deviceDisplayName(model: String): String = model.trim().ifBlank { platformName(7) }

/** A key worth sending to the server: anything but blank. The server decides whether it is valid. */
fun isValidLicenseKey(key: String): Boolean = key.isNotBlank()
