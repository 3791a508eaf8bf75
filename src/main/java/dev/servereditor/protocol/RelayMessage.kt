/*
 * Models relay protocol frames as a sealed hierarchy, with each concrete class fixing its own type
 * tag as a constant. Responses carry re alongside their id, and the error frame carries a nullable
 * re. Requests also hold a JSON payload that is not a constructor parameter, so data-class
 * equality, hashing and toString ignore it. That payload must be assigned before a request's
 * fingerprint is read.
 */
package dev.servereditor.protocol

import kotlinx.serialization.json.JsonObject

/**
 * Relay protocol frames. Every frame carries a [type] and an [id]; responses additionally carry
 * [Response.re].
 */
sealed class RelayMessage {
    abstract val id: String

    /** Message type tag. */
    abstract val type: String

    /** Identifies the frame by its type and, for requests, its payload. */
    open val fingerprint: String
        get() = type

    // -- Responses ------------------------------------------------------------------------------

    sealed class Response : RelayMessage() {
        /**
         * Declared abstract here so that every concrete response must supply a non-null re.
         */
        abstract val re: String
    }

    data class PairResult(
        override val id: String,
        override val re: String,
        val serverId: String,
        val token: Secret,
    ) : Response() {
        override val type = "pair.result"
    }

    data class AuthResult(
        override val id: String,
        override val re: String,
        val serverId: String,
    ) : Response() {
        override val type = "auth.result"
    }

    data class UnlinkResult(
        override val id: String,
        override val re: String,
    ) : Response() {
        override val type = "unlink.result"
    }

    data class Pong(override val id: String, override val re: String) : Response() {
        override val type = "pong"
    }

    /** Failure response. */
    data class Error(
        override val id: String,
        val re: String?,
        val code: String,
        val message: String,
        val retryAfterMs: Long?,
    ) : RelayMessage() {
        /**
         * Error extends RelayMessage directly rather than Response, so a check such as `is
         * Response` does not match it, and its re may be null.
         */
        override val type = "error"
    }

    // -- Requests -------------------------------------------------------------------------------

    sealed class Request : RelayMessage() {
        /** True for mutating requests. */
        open val writes = false

        /**
         * The type tag and the payload's JSON text, joined by one space. Reading this before data
         * has been assigned throws, because data is lateinit.
         */
        override val fingerprint: String
            get() = "$type ${data}"

        /** Request payload. */
        internal lateinit var data: JsonObject
    }

    data class Ping(override val id: String) : Request() {
        override val type = "ping"
    }

    data class ScriptPush(
        override val id: String,
        val script: String,
        val text: String,
        val baseSha256: String?,
        val force: Boolean,
    ) : Request() {
        override val type = "script.push"
        /**
         * Among the shown requests, only ScriptPush, ScriptDelete and ReloadCancel override writes
         * to true.
         */
        override val writes = true
    }

    data class ScriptDelete(
        override val id: String,
        val script: String,
        val baseSha256: String?,
        val force: Boolean,
    ) : Request() {
        override val type = "script.delete"
        override val writes = true
    }

    data class ScriptGet(override val id: String, val script: String) : Request() {
        override val type = "script.get"
    }

    data class ScriptsList(override val id: String) : Request() {
        override val type = "scripts.list"
    }

    data class RunsList(override val id: String) : Request() {
        override val type = "runs.list"
    }

    data class ReloadCancel(override val id: String) : Request() {
        override val type = "reload.cancel"
        override val writes = true
    }
}
