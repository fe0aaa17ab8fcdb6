package o

import java.io.File

/** 文本文件写入。 */
object cw {
    /** 以 UTF-8 写入 [text]，覆盖原文件。 */
    fun f(file: File, text: String) = file.writeText(text, Charsets.UTF_8)
}
