/*
 * Wraps three file helpers behind one (Any?) -> Any? function chosen by an integer; selectors 0
 * and other than 1 cast the argument to File and throw on anything else.
 */
package com.valvivik.flutter_ant_video.exoplayer

import java.io.File

/**
 * 按 [selector] 选择行为的单参函数：
 * 0 交给 [ExoCache.isRegularFile]；1 返回一个新的独立对象；其余把文件名加引号并转义反斜杠与双引号。
 */
internal class ExoFunctionAdapter(private val selector: Int) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = when (selector) {
        0 -> ExoCache.isRegularFile(value as File)
        1 -> Any()
        else -> {
            // Backslashes are escaped before quotes, so the backslashes added for quotes are not
            // doubled again.
            val name = (value as File).name
            "\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\""
        }
    }
}
