package app.editor

// 连接池编辑草稿模型
data class ConnectionPoolDraft(
    val enabled: Boolean,
    val maxTotal: String,
    val maxPerEndpoint: String,
    val maxStreams: String,
    val idleTimeoutSeconds: String
)
