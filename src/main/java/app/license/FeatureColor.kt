package app.license

import androidx.compose.ui.graphics.Color

/** The tile colour of a Pro feature, one shade for a light and one for a dark background. */
enum class FeatureColor(val color: Color, val darkColor: Color) {
    Blue(Color(0xFF2196F3), Color(0xFF64B5F6)),
    Teal(Color(0xFF009688), Color(0xFF4DB6AC)),
    Pink(Color(0xFFE91E63), Color(0xFFF06292)),
    Gray(Color(0xFF757575), Color(0xFF9E9E9E)),
    Indigo(Color(0xFF3F51B5), Color(0xFF7986CB)),
    Red(Color(0xFFF44336), Color(0xFFE57373)),
    Orange(Color(0xFFFF9800), Color(0xFFFFB74D)),
    Purple(Color(0xFF9C27B0), Color(0xFFBA68C8)),
    Green(Color(0xFF4CAF50), Color(0xFF81C784)),
    Yellow(Color(0xFFFFC107), Color(0xFFFFD54F)),
}
