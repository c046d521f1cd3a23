/*
 * Holds one multipart form part: its field name, optional file name and text content.
 */
package app.upload

data class MultipartPart(val name: String, val fileName: String?, val content: String)
