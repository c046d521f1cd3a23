/*
 * Sends JSON requests to the remote dashboard's HTTP API and turns the replies into maps. request
 * connects to the configured base URL plus path, writes an optional Gson body, and then reads the
 * success or the error stream. A non-2xx reply becomes an IOException with extractErrorMessage's
 * text. A success body must be a JSON object, optionally wrapped as ok/data.
 */
package remote.dashboard

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.IOException
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL

/**
 * 中继仪表盘客户端，负责与仪表盘 HTTP API 通信。
 *
 * 提供 [request] 方法发送已认证的 JSON 请求并解析响应，
 * 以及提取错误信息、统计连接数的辅助方法。
 *
 * @param config 连接配置（基础地址、密码）
 */
class RemoteDashboardClient(
    private val config: RemoteDashboardConnection,
) {
    companion object {
        val gson: Gson = Gson()
        /**
         * Parsing into Map<String, Any> makes Gson produce Double for every number, so callers
         * read counts as Number.
         */
        val objectMapType: Type = object : TypeToken<Map<String, Any>>() {}.type

        /**
         * Takes either a string error or an object with a string message, so
         * {"error":{"message":"denied"}} gives denied. An empty or unparsable payload, a missing
         * error, or a non-string message gives the fixed fallback text.
         */
        fun extractErrorMessage(payload: String): String =
            runCatching {
                val root = gson.fromJson(payload, JsonObject::class.java)
                val error = root?.get("error")
                when (error) {
                    null, is JsonNull -> null
                    !is JsonObject -> error.asString
                    else -> error.asJsonObject.get("message")?.let { message ->
                        when (message) {
                            is JsonPrimitive -> message.asString
                            else -> null
                        }
                    }
                }
            }.getOrNull() ?: "Remote dashboard request failed"
    }

    /**
     * total wins over the list length, so {"total":5,"connections":[a,b]} gives 5. If neither key
     * is present, the count is 0.
     */
    fun countConnections(payload: Map<*, *>): Int =
        (payload["total"] as? Number)?.toInt()
            ?: (payload["connections"] as? List<*>)?.size
            ?: 0

    /**
     * 向仪表盘 API 发送已认证的 JSON 请求。
     *
     * @param path 路由路径（附加到基础 URL）
     * @param method HTTP 方法（GET、POST、PUT 等）
     * @param body 可选的请求体 Map
     * @return 从成功响应中解析出的 JSON Map
     * @throws IOException HTTP 错误或响应格式异常
     */
    @Throws(IOException::class)
    fun request(
        path: String,
        method: String,
        body: Map<String, Any>? = null,
    ): Map<String, Any> {
        val connection = (URL(config.buildBaseUrl() + path).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 8000
            readTimeout = 10000
            config.password.takeIf { !it.isBlank() }?.let { setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                // doOutput must be set before outputStream is used for the body.
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
            }
        }
        try {
            body?.let {
                connection.outputStream.use { output ->
                    output.write(gson.toJson(it).toByteArray(Charsets.UTF_8))
                }
            }

            // Reading responseCode sends the request after the body is written. A null errorStream
            // gives an empty payload and so the fallback message.
            val payload = if (connection.responseCode in 200..299) {
                connection.inputStream.bufferedReader(Charsets.UTF_8).use(BufferedReader::readText)
            } else {
                connection.errorStream?.bufferedReader(Charsets.UTF_8)?.use(BufferedReader::readText).orEmpty()
            }

            if (connection.responseCode !in 200..299) {
                throw IOException(extractErrorMessage(payload))
            }

            // An empty payload parses to null and is reported as invalid JSON.
            val payloadRoot = runCatching { gson.fromJson(payload, JsonElement::class.java) }
                .getOrNull()
                ?: throw IOException("Remote dashboard returned invalid JSON")
            if (payloadRoot !is JsonObject) {
                throw IOException("Remote dashboard returned a non-object response")
            }
            val jsonRoot = payloadRoot.asJsonObject
            // 响应被 {"ok": ..., "data": ...} 包裹时取 data 部分
            val root: JsonElement = if (jsonRoot.has("ok") && jsonRoot.has("data")) {
                jsonRoot.get("data")
            } else {
                jsonRoot
            }
            if (root !is JsonObject) {
                throw IOException("Remote dashboard returned a non-object response")
            }
            @Suppress("UNCHECKED_CAST")
            return gson.fromJson(root, TypeToken.get(objectMapType)) as Map<String, Any>
        } finally {
            // Runs on success and on every exception thrown above.
            connection.disconnect()
        }
    }

}
