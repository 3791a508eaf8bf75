package dev.servereditor.protocol.client

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.nio.file.attribute.PosixFilePermissions

/**
 * Write [text] to [file] atomically (a hidden `.<name>.tmp` sibling, then move). A crash mid-save
 * can't leave a half-file behind; concurrent writers are NOT serialized.
 * [ownerOnly] sets 0600 on the temp file before the move. Best-effort on
 * non-POSIX filesystems, which ignore the setting.
 */
fun writeAtomically(file: File, text: String, ownerOnly: Boolean = false) {
    // The temp file sits in the target's directory so the move stays on one filesystem, where an
    // atomic rename is possible. Its name is fixed, so concurrent writers share it.
    val tmp = File(file.parentFile, ".${file.name}.tmp")
    tmp.writeText(text)
    if (ownerOnly) {
        // Permissions are set before the move, so the final path never shows wider access.
        // Failures such as an unsupported attribute view are swallowed.
        runCatching { Files.setPosixFilePermissions(tmp.toPath(), PosixFilePermissions.fromString("rw-------")) }
    }
    try {
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
    } catch (e: AtomicMoveNotSupportedException) {
        // This fallback still replaces the target but gives up the all-or-nothing guarantee.
        Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }
}
