package app.editor

import app.settings.EditorScreen

// 编辑器当前展示目标
data class EditorDestination(
    val screen: EditorScreen,
    val editIndex: Int?
)
