/*
 * Reads a rule file into its non-blank lines, dropping lines that start with # and splicing in
 * each file named by an #include line at the point where it appears. There are two parallel paths:
 * readLines collects the lines into a list, and readLinesWithCallback hands each line to a block
 * as it is read. Each top-level call gets a fresh visited set of canonical paths and a depth
 * counter, so a file is read at most once per call and nesting past the limit is dropped silently.
 */
package com.CalreZa.KLNEKit.Utils

import java.io.File

/**
 * 规则配置文件读取器
 * 支持通过 #include <文件路径> 引用其他规则文件
 */
object KLRuleFileReader {
    /**
     * Depth is 0 for the top file, so a chain can reach eleven files deep. Any deeper include
     * returns without reading.
     */
    private const val MAX_INCLUDE_DEPTH = 10

    /**
     * 递归读取文件（含 include 支持）
     * 公开版本，用于同步读取文件内容
     */
    fun readLines(filePath: String): List<String> {
        val visited = mutableSetOf<String>()
        val lines = mutableListOf<String>()
        readLinesRecursive(File(filePath), lines, visited, 0)
        return lines
    }

    /**
     * 回调方式读取文件内容
     * 注意：为保证规则顺序正确，此方法按顺序执行，通过回调提供行数据
     */
    fun readLinesWithCallback(filePath: String, block: (String) -> Unit) {
        val visited = mutableSetOf<String>()
        readLinesRecursiveCallback(File(filePath), visited, 0, block)
    }

    /**
     * 同步递归读取，非注释行追加到 lines
     */
    private fun readLinesRecursive(
        file: File,
        lines: MutableList<String>,
        visited: MutableSet<String>,
        depth: Int
    ) {
        if (depth > MAX_INCLUDE_DEPTH) return
        val canonical = file.canonicalPath
        // The path is marked as visited before reading, which stops include cycles: if a includes
        // b and b includes a, the second visit to a returns at once. A file included twice
        // contributes its lines only the first time.
        if (canonical in visited) return
        visited.add(canonical)
        // A missing or unreadable file yields nothing and raises no error, so a bad top-level path
        // gives an empty result.
        if (!file.exists() || !file.isFile || !file.canRead()) return

        file.forEachLine { line ->
            handleRecursiveLine(file, lines, visited, depth, line)
        }
    }

    /**
     * 回调方式递归读取
     */
    private fun readLinesRecursiveCallback(
        file: File,
        visited: MutableSet<String>,
        depth: Int,
        callback: (String) -> Unit
    ) {
        if (depth > MAX_INCLUDE_DEPTH) return
        val canonical = file.canonicalPath
        if (canonical in visited) return
        visited.add(canonical)
        if (!file.exists() || !file.isFile || !file.canRead()) return

        file.forEachLine { line ->
            handleRecursiveCallbackLine(file, visited, depth, callback, line)
        }
    }

    /**
     * 处理每一行，解析 #include
     */
    private fun handleRecursiveLine(
        file: File,
        lines: MutableList<String>,
        visited: MutableSet<String>,
        depth: Int,
        rawLine: String
    ) {
        val line = rawLine.trim()
        when {
            line.startsWith("#include ") -> {
                // Only the text after the first "#include " is used. Surrounding double quotes are
                // stripped, so #include "a.rules" and #include a.rules resolve alike.
                val includePath = line.substringAfter("#include ").trim().removeSurrounding("\"")
                val includeFile = resolveIncludePath(file, includePath)
                if (includeFile != null) {
                    readLinesRecursive(includeFile, lines, visited, depth + 1)
                }
            }
            // Any other line starting with #, including "#include" with no space after it, counts
            // as a comment. Kept lines are added untrimmed.
            line.isNotEmpty() && !line.startsWith("#") -> {
                lines.add(rawLine) // 保留原始行用于后续解析
            }
        }
    }

    /**
     * 处理回调方式的行
     */
    private fun handleRecursiveCallbackLine(
        file: File,
        visited: MutableSet<String>,
        depth: Int,
        callback: (String) -> Unit,
        rawLine: String
    ) {
        val line = rawLine.trim()
        when {
            line.startsWith("#include ") -> {
                val includePath = line.substringAfter("#include ").trim().removeSurrounding("\"")
                val includeFile = resolveIncludePath(file, includePath)
                if (includeFile != null) {
                    readLinesRecursiveCallback(includeFile, visited, depth + 1, callback)
                }
            }
            line.isNotEmpty() && !line.startsWith("#") -> {
                callback(rawLine)
            }
        }
    }

    /**
     * 解析 include 路径
     */
    private fun resolveIncludePath(file: File, includePath: String): File? {
        val target = if (includePath.startsWith("/")) {
            File(includePath)
        } else {
            // Relative paths resolve against the including file's directory, e.g. rules/main.txt
            // including sub/x.txt reads rules/sub/x.txt. When there is no parent, the path is left
            // to the working directory.
            file.parentFile?.let { File(it, includePath) } ?: File(includePath)
        }
        // Returning null makes a bad include skip silently instead of stopping the rest of the
        // file.
        return if (target.exists() && target.isFile && target.canRead()) target else null
    }
}
