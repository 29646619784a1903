package com.selveno.rfid.library.modules

import android.content.SharedPreferences

/**
 * getString that falls back to default also when the stored value is null.
 */
fun SharedPreferences.getNString(key: String, default: String): String = getString(key, default) ?: default

/**
 * Maps a terminator or separator setting value to the characters it stands for. Unknown values
 * give no character.
 */
@JvmName("terminatorOf")
fun String.getTerminator(): String = when (this) {
    "tab" -> "\t"
    "space" -> " "
    "enter" -> "\n"
    "crlf" -> "\r\n"
    "dash" -> "-"
    else -> ""
}

val String.terminator: String
    get() = getTerminator()

/**
 * Upper case hex, two digits a byte: 0x0A, 0xFF becomes "0AFF".
 */
fun ByteArray.toHex(): String = joinToString("") { it.toHex() }

fun Byte.toHex(): String = String.format("%02X", this)

@JvmName("toHexOf")
fun toHex(bytes: ByteArray): String = bytes.toHex()
