package com.calreza.chute.config.errors

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import com.CalreZa.KLNEKit.Configurations.KLConfiguration
import com.CalreZa.KLNEKit.Configurations.Rules.KLLine
import com.calreza.chute.R
import errorreport.ErrorLineComparator
import locale.LocaleContext
import app.ui2.NoticeType
import notice.StatusNotice
import app.transport.ConfigurationRepository

/**
 * Shows the error lines of a configuration, parsed either from source text passed in the intent
 * or from a stored configuration looked up by file name.
 */
class ConfigurationErrorReportActivity : ComponentActivity() {
    /** Compose state carrying the transient "Copied" notice. */
    val feedback = mutableStateOf<StatusNotice?>(null)

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleContext.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val fileName = intent.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_FILE_NAME")
        val content = intent.getStringExtra("com.calreza.chute.extra.ERROR_REPORT_CONTENT")
        // Source text wins over a file name; a failed parse or lookup yields no error lines.
        val report: Pair<String?, List<KLLine>> =
            if (!content.isNullOrBlank()) {
                val lines =
                    runCatching { KLConfiguration(content = content).errorLines }
                        .getOrDefault(emptyList())
                Pair(null, lines.sortedWith(ErrorLineComparator()))
            } else {
                val name = fileName?.takeIf(String::isNotBlank)
                if (name != null) {
                    val document =
                        runCatching {
                            ConfigurationRepository(this).listDocuments().firstOrNull { it.fileName == name }
                        }.getOrNull()
                    val lines = document?.configuration?.errorLines ?: emptyList()
                    Pair(document?.file?.absolutePath, lines.sortedWith(ErrorLineComparator()))
                } else {
                    Pair(null, emptyList())
                }
            }
        val sourcePath = report.first
        val errorLines = report.second
        enableEdgeToEdge()
        setContent {
            MaterialTheme {
                Column(
                    modifier =
                        Modifier
                            .fillMaxSize()
                            .safeDrawingPadding()
                            .verticalScroll(rememberScrollState())
                            .padding(20.dp),
                ) {
                    Text(
                        text = stringResource(R.string.cfg_error_report_title),
                        style = MaterialTheme.typography.titleLarge,
                    )
                    sourcePath?.let { Text(text = it, style = MaterialTheme.typography.bodySmall) }
                    errorLines.forEach { line ->
                        Text(text = line.toString(), fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }
    }

    /** Shows the transient "Copied" notice. */
    fun showCopiedFeedback() {
        feedback.value =
            StatusNotice(
                NoticeType.SUCCESS,
                getString(R.string.cfg_error_report_copied),
                1.5f,
            )
    }
}
