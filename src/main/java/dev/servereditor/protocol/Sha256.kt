package dev.servereditor.protocol

import java.security.MessageDigest

/** The SHA-256 of [bytes], as 64 lowercase hex digits. */
fun sha256(bytes: ByteArray): String =
    MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

/** The SHA-256 of [text] in UTF-8. */
fun sha256(text: String): String = sha256(text.toByteArray(Charsets.UTF_8))
