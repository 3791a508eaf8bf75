package dev.servereditor.protocol.client

import dev.servereditor.protocol.Secret

/** Credentials kept on disk by [TokenStore]. */
data class StoredToken(val relay: String, val serverId: String, val token: Secret)
