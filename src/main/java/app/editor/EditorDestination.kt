package app.editor

import app.proxy.editor.EditorMode

// 编辑器当前展示目标
data class EditorDestination(
    val screen: EditorMode,
    val editIndex: Int?
)
