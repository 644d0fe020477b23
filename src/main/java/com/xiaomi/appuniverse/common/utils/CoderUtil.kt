/*
 * Encodes text into a percent form and decodes it back. escape keeps letters and digits, writes
 * chars below 256 as "%" plus two hex digits, and writes all others as "%u" plus hex. unescape
 * walks the string from '%' to '%', parsing the hex that follows each one.
 */
package com.xiaomi.appuniverse.common.utils

object CoderUtil {

    fun escape(src: String): String {
        val tmp = StringBuffer()
        // Six slots per char covers the longest output, "%u" plus four hex digits.
        tmp.ensureCapacity(src.length * 6)
        src.forEach {
            if (Character.isDigit(it) || Character.isLowerCase(it) || Character.isUpperCase(it)) {
                tmp.append(it)
            } else if (it < 256.toChar()) {
                tmp.append("%")
                // Pads small codes to two digits, so a tab (9) becomes "%09", because unescape
                // always reads exactly two digits after a plain '%'.
                if (it < 16.toChar()) {
                    tmp.append("0")
                }
                tmp.append(Integer.toString(it.toInt(), 16))
            } else {
                tmp.append("%u")
                tmp.append(Integer.toString(it.toInt(), 16))
            }
        }
        return tmp.toString()
    }

    fun unescape(src: String): String {
        val tmp = StringBuffer()
        tmp.ensureCapacity(src.length)
        var lastPos = 0
        var pos = 0
        while (lastPos < src.length) {
            // Each pass takes one of three cases: an escape at the current position, no '%' left,
            // or plain text before the next '%'.
            pos = src.indexOf("%", lastPos)
            when {
                pos == lastPos -> {
                    if (src[pos + 1] == 'u') {
                        tmp.append(
                            Integer.parseInt(
                                src.substring(pos + 2, pos + 6), 16
                            ).toChar()
                        )
                        lastPos = pos + 6
                    } else {
                        tmp.append(
                            Integer.parseInt(
                                src.substring(pos + 1, pos + 3), 16
                            ).toChar()
                        )
                        lastPos = pos + 3
                    }
                }
                pos == -1 -> {
                    tmp.append(src.substring(lastPos))
                    lastPos = src.length
                }
                else -> {
                    // Copies the plain run and stops at the '%', so the next pass takes the escape
                    // branch.
                    tmp.append(src.substring(lastPos, pos))
                    lastPos = pos
                }
            }
        }
        return tmp.toString()
    }
}
