package dev.servereditor.protocol.client

import dev.servereditor.protocol.AuthData
import dev.servereditor.protocol.Backoff
import dev.servereditor.protocol.ConflictRule
import dev.servereditor.protocol.EmptyData
import dev.servereditor.protocol.ErrorRecordData
import dev.servereditor.protocol.ErrorsSnapshotData
import dev.servereditor.protocol.FileInfo
import dev.servereditor.protocol.HelloData
import dev.servereditor.protocol.Link
import dev.servereditor.protocol.LinkErrorCode
import dev.servereditor.protocol.LoadReport
import dev.servereditor.protocol.PairData
import dev.servereditor.protocol.Protocol
import dev.servereditor.protocol.ProtocolException
import dev.servereditor.protocol.RateLimits
import dev.servereditor.protocol.RegionInfo
import dev.servereditor.protocol.RegionSources
import dev.servereditor.protocol.RegionsChangedData
import dev.servereditor.protocol.RelayMessage
import dev.servereditor.protocol.ReloadCancelData
import dev.servereditor.protocol.RequestFailure
import dev.servereditor.protocol.RequestLog
import dev.servereditor.protocol.RunningInfo
import dev.servereditor.protocol.RunsListData
import dev.servereditor.protocol.ScriptChangedData
import dev.servereditor.protocol.ScriptEntry
import dev.servereditor.protocol.ScriptGetData
import dev.servereditor.protocol.ScriptsListData
import dev.servereditor.protocol.TokenBucket
import dev.servereditor.protocol.WireErrorRecord

import java.io.IOException
import java.net.ConnectException
import java.net.URI
import java.net.http.HttpTimeoutException
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

import javax.net.ssl.SSLException

import kotlin.random.Random

import kotlinx.serialization.KSerializer

/**
 * The whole server side of the link: connect, authenticate, then answer
 * requests the editor sends through Cube Code, and send it changes that came
 * from anywhere but the editor. Everything happens on one background thread,
 * so no locks are needed here; server calls are run on the server's main
 * thread and their results are handed back to the link thread.
 *
 * The relay address given to the constructor decides what it does; a blank
 * or unusable address leaves the link off.
 *
 * Nothing in here touches the server directly. Everything about the server
 * goes through [host] and runs on the main thread.
 */
@Suppress("TooManyFunctions", "LongParameterList")
class LinkClient(
    relayUrl: String?,
    private val tokens: TokenStore,
    private val files: ScriptFiles,
    private val host: LinkHost,
    private val pluginVersion: String,
    private val minecraftVersion: String,
    /** This server's main thread. Blocking server calls run there and only there. */
    private val mainThread: Executor,
    private val log: LinkLog,
    private val transport: Transport = JdkTransport(),
    private val timing: LinkTiming = LinkTiming(),
    private val clock: () -> Long = MillisClock,
    random: Random = Random.Default,
    /** Names this run; request ids, hello and error records carry it. */
    val session: String = UUID.randomUUID().toString(),
) : AutoCloseable {

    /**
     * All mutable state below is touched only from tasks on this one thread.
     */
    private val exec: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { r ->
        Thread(r, "server-editor-link").also { it.isDaemon = true }
    }

    private val backoff = Backoff(timing.backoffBaseMs, timing.backoffMaxMs, random)
    private val requests = RequestLog(clock = clock)
    private val allMessages: TokenBucket = RateLimits.REQUESTS.bucket(clock)
    private val writeMessages: TokenBucket = RateLimits.WRITES.bucket(clock)
    private val idPrefix = "p-" + session.take(4) + "-"
    private var nextId = 1L

    /** The address the server started with, checked once in the constructor. */
    private val uri: URI?

    /** Why [uri] is unusable, if it is. Shown in [status] as the reason. */
    private val relayProblem: String?

    /** The address as the command output shows it. No query, no user info. */
    val relayDisplay: String?

    private var mode: Mode? = null
    private var token: StoredToken? = null
    private var conn: Transport.Connection? = null

    /** Bumped on every new socket and every drop, so a callback left over from an older one can be recognized. */
    private var generation = 0
    private var authed = false

    /** Id of the current auth request, for matching the result. */
    private var authRequestId: String? = null

    private var attempt = 0
    private var connectedAt = 0L
    private var lastReceived = 0L

    /** Whether a connection was ever authenticated, for the wording of the log. */
    private var everConnected = false
    private var lostLogged = false
    private val timers = ArrayList<ScheduledFuture<*>>()
    private var reconnect: ScheduledFuture<*>? = null
    private var unlinkDeadline: ScheduledFuture<*>? = null
    private var errorSubscription: AutoCloseable? = null
    private var regionSubscription: AutoCloseable? = null
    private var regionsLatest: List<RegionInfo>? = null
    private var regionsSent: List<RegionInfo>? = null
    private var regionsSentAt = 0L
    private var regionsLater: ScheduledFuture<*>? = null
    private var closed = false

    /** Replaced, never edited in place, so the command thread reads a whole state. */
    @Volatile
    var status: LinkStatus
        private set

    init {
        // Only wss://, or ws:// to this machine, is accepted.
        val raw = relayUrl?.trim().orEmpty()
        var parsed: URI? = null
        var problem: String? = null
        if (raw.isNotEmpty()) {
            try {
                val uri = URI(raw)
                parsed = uri
                // For an IPv6 literal, URI.getHost() returns the bracketed form, so both spellings
                // are listed.
                val loopback = uri.host in setOf("localhost", "127.0.0.1", "[::1]", "::1")
                problem = when {
                    uri.host == null -> "link.relay-url has no host"
                    uri.scheme == "wss" -> null
                    uri.scheme == "ws" && loopback -> null
                    uri.scheme == "ws" -> "link.relay-url must use wss:// (ws:// only for localhost)"
                    else -> "link.relay-url must start with wss://"
                }
            } catch (_: Exception) {
                problem = "link.relay-url is not a valid URL"
            }
        }
        // A refused address still appears in relayDisplay, but uri stays null, so the link never
        // connects.
        uri = if (problem == null) parsed else null
        relayProblem = problem
        // Built from scheme, host, port and path only, so user info and the query never show up in
        // status or logs.
        relayDisplay = parsed?.let { u ->
            val port = if (u.port >= 0) ":${u.port}" else ""
            "${u.scheme}://${u.host}$port${u.rawPath ?: ""}"
        }
        val problemAt = if (relayProblem != null) clock() else null
        status = LinkStatus(LinkStatus.State.OFF, relayDisplay, null, relayProblem, problemAt, clock(), null)
    }

    /**
     * since keeps its old value when the state does not change, so repeated WAITING updates do not
     * reset it.
     */
    private fun state(state: LinkStatus.State, nextAttemptAt: Long? = null) {
        val since = if (status.state == state) status.since else clock()
        val id = token?.serverId ?: (mode as? Mode.Unlink)?.token?.serverId
        status = status.copy(state = state, serverId = id, since = since, nextAttemptAt = nextAttemptAt)
    }

    /** Records why the last attempt failed, next to the current state. */
    private fun failed(reason: String) {
        status = status.copy(lastError = reason, lastErrorAt = clock())
    }

    /**
     * For example, the session "3f2a9c..." gives ids "p-3f2a-1", "p-3f2a-2" and so on.
     */
    private fun newId(): String = idPrefix + nextId++

    /** Runs [body] on the link thread, or does nothing once it has stopped. */
    private fun post(body: () -> Unit) {
        if (closed) return
        try {
            exec.execute {
                try {
                    body()
                } catch (t: Throwable) {
                    // A bug in here must not silently stop the link.
                    log.info("Link: internal error: $t")
                }
            }
        } catch (_: RejectedExecutionException) {
        }
    }

    private fun later(ms: Long, body: () -> Unit): ScheduledFuture<*> =
        exec.schedule({ post(body) }, ms, TimeUnit.MILLISECONDS)

    /** Runs [f] on the server's main thread. */
    private fun <T> onMain(f: () -> T): CompletableFuture<T> =
        CompletableFuture.supplyAsync({ f() }, mainThread)

    /** Starts the link with the stored key, if there is one, and subscribes to errors and regions. */
    fun start() {
        post {
            if (uri == null) {
                state(LinkStatus.State.OFF)
                return@post
            }
            token = tokens.load()
            val tk = token
            if (tk == null) {
                state(LinkStatus.State.UNLINKED)
            } else if (tk.relay != uri.toString()) {
                // The key was issued for another relay address.
                token = null
                failed(
                    "link key is for another address (link.relay-url changed); run " +
                        "/servereditor link <code> to link this server again"
                )
                state(LinkStatus.State.UNLINKED)
            } else {
                mode = Mode.Auth
                connect()
            }
            // A new error is forwarded the moment it happens.
            onMain { host.subscribeErrors { r -> post { onErrorRecord(r) } } }
                .thenAccept { sub -> post { errorSubscription = sub } }
            onMain { host.subscribeRegions { list -> post { onRegions(list) } } }
                .thenAccept { sub -> post { regionSubscription = sub } }
        }
    }

    /**
     * Links this server to the editor using a code. Refused while another
     * link or unlink is going on.
     */
    fun link(code: String, done: (LinkOutcome) -> Unit) {
        post {
            when {
                uri == null -> done(LinkOutcome.Off)
                token != null -> done(LinkOutcome.AlreadyLinked)
                mode is Mode.Pair || mode is Mode.Unlink -> {
                    done(LinkOutcome.Failed("another link or unlink is still going on", LinkOutcome.Failed.Why.BUSY))
                }
                !Link.PAIRING_CODE.matches(code) -> {
                    done(LinkOutcome.Failed(
                        "a link code is 4 to 64 letters, digits or dashes",
                        LinkOutcome.Failed.Why.NOT_A_CODE,
                    ))
                }
                else -> {
                    val pair = Mode.Pair(code, newId(), timing.pairAttempts, done)
                    mode = pair
                    attempt = 0
                    // Closes any connection still open, for example an auth in progress, before
                    // pairing on a fresh one.
                    drop()
                    connect()
                }
            }
        }
    }

    /**
     * Unlinks here, and tells the editor through Cube Code. The key is
     * deleted before Cube Code is told. Times out after unlink-timeout-ms.
     */
    fun unlink(done: (LinkOutcome) -> Unit) {
        post {
            // When no key is loaded, the stored key is read, but only if it belongs to this relay
            // address.
            val tk = token ?: tokens.load()?.takeIf { uri != null && it.relay == uri.toString() }
            (mode as? Mode.Pair)?.done(LinkOutcome.Failed("canceled by /servereditor unlink", LinkOutcome.Failed.Why.CANCELED))
            if (tk == null || uri == null) {
                tokens.delete()
                mode = null
                drop()
                if (uri != null) state(LinkStatus.State.UNLINKED)
                done(LinkOutcome.NotLinked)
                return@post
            }
            // The key is deleted before the relay is reached. The local unlink holds even if the
            // relay never answers.
            tokens.delete()
            token = null
            val unlink = Mode.Unlink(tk, newId(), done)
            mode = unlink
            unlinkDeadline?.cancel(false)
            unlinkDeadline = later(timing.unlinkTimeoutMs) {
                // Identity check, so a deadline left over from an earlier unlink cannot finish a
                // newer one.
                if (mode === unlink) {
                    finishUnlink(
                        LinkOutcome.LocalOnly("Cube Code did not answer within ${timing.unlinkTimeoutMs / 1000} seconds"),
                    )
                }
            }
            // An authenticated connection can send unlink at once. Otherwise the old key
            // reconnects and authenticates, and the AuthResult branch sends the unlink.
            if (authed) {
                state(LinkStatus.State.UNLINKING)
                send(Protocol.encode("unlink", unlink.requestId, null, EmptyData.serializer(), EmptyData()))
            } else {
                attempt = 0
                drop()
                connect()
            }
        }
    }

    /** Closes the connection and the subscriptions, then stops the thread and the transport. */
    override fun close() {
        // Queued before shutdown(), which still runs queued tasks. closed is set last, so any post
        // after this task does nothing.
        post {
            drop(1001, "server stopping")
            errorSubscription?.close()
            regionSubscription?.close()
            closed = true
        }
        exec.shutdown()
        // Waits up to 2 seconds for the last task, then interrupts what is left.
        exec.awaitTermination(2, TimeUnit.SECONDS)
        exec.shutdownNow()
        transport.close()
    }

    private fun connect() {
        val target = uri ?: return
        reconnect?.cancel(false)
        // Each socket's listener captures its own g. Every handler then compares g with generation
        // to ignore callbacks from an older socket.
        val g = ++generation
        state(
            when (mode) {
                is Mode.Pair -> LinkStatus.State.PAIRING
                is Mode.Unlink -> LinkStatus.State.UNLINKING
                else -> LinkStatus.State.CONNECTING
            },
        )
        val listener = object : Transport.Listener {
            override fun onText(text: String) = post { this@LinkClient.onText(g, text) }
            override fun onTooLarge() = post { down(g, "Cube Code sent a message over 1024 KiB") }
            override fun onClosed(code: Int, reason: String) = post {
                // No close frame means the network dropped, not that Cube
                // Code refused.
                down(
                    g,
                    if (code == 1006) {
                        "the connection to Cube Code dropped"
                    } else {
                        "Cube Code closed the connection ($code" +
                            (if (reason.isBlank()) "" else " ${reason.take(100)}") + ")"
                    },
                )
            }
            override fun onError(error: Throwable) = post { down(g, describe(error)) }
        }
        // A connect that throws is handled like one that fails.
        val pending: CompletableFuture<Transport.Connection> = try {
            transport.connect(target, listener)
        } catch (error: Exception) {
            CompletableFuture.failedFuture(error)
        }
        pending.whenComplete { connection, error -> post { opened(g, connection, error) } }
    }

    /**
     * The innermost cause as one short line, for the status and the log.
     * Timeouts get a message of their own.
     */
    private fun describe(e: Throwable): String =
        when (val root = generateSequence(e) { it.cause }.last()) {
            is ConnectException -> "could not reach Cube Code (${root.message ?: "connection refused"})"
            is HttpTimeoutException, is TimeoutException -> "Cube Code did not answer in time"
            is SSLException -> "the secure connection (TLS) failed: ${root.message?.take(120)}"
            is IOException -> "connection lost (${root.javaClass.simpleName}${root.message?.let { ": ${it.take(120)}" }.orEmpty()})"
            else -> "connection failed (${root.javaClass.simpleName})"
        }

    private fun opened(g: Int, connection: Transport.Connection?, error: Throwable?) {
        // The connect finished after a newer connect or a drop, so nobody owns this connection. It
        // is aborted so it does not stay open.
        if (g != generation || closed) {
            connection?.abort()
            return
        }
        if (connection == null) {
            // With no connection and no error, the status reads "connection failed
            // (IllegalStateException)".
            down(g, describe(error ?: IllegalStateException()))
            return
        }
        conn = connection
        lastReceived = clock()
        // Kept in timers, so drop() cancels it when the connection ends early.
        timers += later(timing.authTimeoutMs) {
            if (g == generation && !authed) {
                conn?.close(1000, "no answer to auth")
                down(g, "Cube Code did not answer within ${timing.authTimeoutMs / 1000} seconds")
            }
        }
        when (val m = mode) {
            is Mode.Pair -> send(Protocol.encode(
                "pair", m.requestId, null, PairData.serializer(),
                PairData(m.code, Link.PROTOCOL, pluginVersion, minecraftVersion),
            ))
            is Mode.Unlink -> sendAuth(m.token)
            else -> token?.let(::sendAuth) ?: down(g, "no link key")
        }
    }

    private fun sendAuth(tk: StoredToken) {
        val id = newId()
        authRequestId = id
        send(Protocol.encode(
            "auth", id, null, AuthData.serializer(),
            AuthData(tk.token.reveal(), Link.PROTOCOL, pluginVersion, minecraftVersion),
        ))
    }

    private fun down(g: Int, reason: String) {
        // Only the first report for a socket counts. A socket can report both an error and a
        // close, and a retry may already be scheduled. The check drops every later report, so one
        // failure schedules one reconnect.
        if (g != generation || closed) return
        // Bumped before drop() bumps it again, so a close that drop() causes on this socket comes
        // back with a stale generation and is ignored.
        generation++
        val wasAuthed = authed
        drop()
        failed(reason)
        val m = mode
        if (m is Mode.Pair) {
            // The count is decremented before the test. With pairAttempts = 3, the third drop ends
            // the pairing as UNREACHABLE.
            if (--m.attemptsLeft <= 0) {
                mode = null
                state(LinkStatus.State.UNLINKED)
                log.info("Link: not linked: $reason")
                m.done(LinkOutcome.Failed(reason, LinkOutcome.Failed.Why.UNREACHABLE))
                return
            }
        } else if (m is Mode.Unlink) {
            // An unlink keeps trying until its deadline.
        } else if (m == null) {
            // Stopped, or nothing stored yet. There is no link to warn about.
            state(if (token == null) LinkStatus.State.UNLINKED else LinkStatus.State.WAITING)
            return
        } else {
            // Backoff only starts over after an authenticated connection stayed up for stableMs. A
            // connection that drops right after auth keeps the delay growing.
            if (wasAuthed && clock() - connectedAt >= timing.stableMs) {
                attempt = 0
            }
            if (wasAuthed || !lostLogged) {
                lostLogged = true
                log.info(
                    "Link: ${if (wasAuthed) "connection lost" else "not connected"} " +
                        "($relayDisplay): $reason; trying again, a little later each time",
                )
            } else {
                // Only the first failed try is logged as info; a line for
                // every further try would fill the log.
                log.debug("Link: another try failed: $reason")
            }
        }
        // The delay uses the current count before it is incremented, so the first retry uses
        // attempt 0.
        val wait = backoff.delay(attempt++)
        state(LinkStatus.State.WAITING, clock() + wait)
        // Before the timer fires, an unlink finish or a refused key may set mode to null. In that
        // case nothing reconnects.
        reconnect = later(wait) { if (mode != null) connect() }
    }

    private fun drop(code: Int = 1000, reason: String = "") {
        generation++
        timers.forEach { it.cancel(false) }
        timers.clear()
        reconnect?.cancel(false)
        conn?.close(code, reason)
        conn = null
        authed = false
        authRequestId = null
    }

    private fun send(text: String) {
        val connection = conn ?: return
        // The limit is in UTF-8 bytes, not characters. A message over it is dropped with a debug
        // line, not sent.
        if (Protocol.utf8Length(text) > Link.MAX_MESSAGE_BYTES) {
            log.debug("Link: an outgoing message over the size limit was not sent")
            return
        }
        connection.send(text)
    }

    private fun <T> event(type: String, serializer: KSerializer<T>, data: T) {
        // Before auth an event is dropped, not queued. The hello snapshot covers what was missed.
        if (authed) send(Protocol.encode(type, newId(), null, serializer, data))
    }

    private fun onText(g: Int, text: String) {
        if (g != generation) return
        lastReceived = clock()
        val msg = try {
            Protocol.parse(text)
        } catch (e: ProtocolException) {
            // Unparseable or too large: log and keep the connection open.
            // On responses and error notices just log, since answering
            // those would loop.
            log.debug("Link: refused a message: ${e.code} ${e.message}")
            val t = e.type
            if (t == "error" || (t != null && (t.endsWith(".result") || t == "pong"))) return
            send(Protocol.error(newId(), e.re, e.code, e.message ?: e.code.name))
            return
        }
        when (msg) {
            is RelayMessage.Response -> onResponse(g, msg)
            is RelayMessage.Error -> onError(g, msg)
            is RelayMessage.Request -> if (!authed) {
                // Answer the requester instead of ignoring it.
                send(Protocol.error(newId(), msg.id, LinkErrorCode.UNAUTHORIZED, "requests are only allowed after auth"))
            } else {
                onRequest(msg)
            }
        }
    }

    private fun onResponse(g: Int, msg: RelayMessage.Response) {
        val m = mode
        when {
            // Matched on this pairing's request id, and only before auth. The key is saved before
            // done() runs, so the caller is told "paired" only once the key is stored. Switching
            // mode to Auth makes later reconnects authenticate instead of pairing again.
            msg is RelayMessage.PairResult && m is Mode.Pair && msg.re == m.requestId && !authed -> {
                // start() compares this string with uri.toString(), so a key is reused only for
                // the exact same address.
                val tk = StoredToken(uri.toString(), msg.serverId, msg.token)
                tokens.save(tk)
                token = tk
                mode = Mode.Auth
                log.info("Link: linked to Cube Code at $relayDisplay as server ${msg.serverId}")
                authenticated(g, msg.serverId)
                m.done(LinkOutcome.Paired(msg.serverId))
            }
            msg is RelayMessage.AuthResult && msg.re == authRequestId && !authed -> {
                authenticated(g, msg.serverId)
                // The result of an auth started for unlinking belongs to that unlink.
                if (m is Mode.Unlink) {
                    send(Protocol.encode("unlink", m.requestId, null, EmptyData.serializer(), EmptyData()))
                }
            }
            msg is RelayMessage.UnlinkResult && m is Mode.Unlink && msg.re == m.requestId -> {
                finishUnlink(LinkOutcome.Revoked)
            }
            msg is RelayMessage.Pong -> Unit
            else -> log.debug("Link: ignored a ${msg.type} for ${msg.re}")
        }
    }

    private fun onError(g: Int, msg: RelayMessage.Error) {
        val m = mode
        when {
            // Handled whatever re says. A refused key ends the link even outside an auth.
            msg.code == "TOKEN_INVALID" -> {
                if (m is Mode.Unlink) {
                    // The key was revoked, which is what an unlink wants.
                    finishUnlink(LinkOutcome.Revoked)
                    return
                }
                tokens.delete()
                token = null
                mode = null
                drop()
                failed(
                    "link key refused (was this server unlinked in the editor?); run " +
                        "/servereditor link <code> to link it again",
                )
                log.info(
                    "Link: Cube Code refused this server's link key (was it unlinked in " +
                        "the editor?), so it is not linked now; run /servereditor link <code> to " +
                        "link it again",
                )
                state(LinkStatus.State.UNLINKED)
            }
            // RATE_LIMITED and INTERNAL are left out here on purpose. They fall through to the
            // reconnect branch below instead of ending the pairing.
            m is Mode.Pair && msg.re == m.requestId &&
                msg.code != "RATE_LIMITED" && msg.code != "INTERNAL" -> {
                mode = null
                drop()
                val invalid = msg.code == "PAIRING_CODE_INVALID"
                val refusedMessage = msg.message.take(200)
                val text = if (invalid) {
                    "link code refused: $refusedMessage"
                } else {
                    "${msg.code}: $refusedMessage"
                }
                failed(text)
                state(LinkStatus.State.UNLINKED)
                m.done(
                    if (invalid) {
                        LinkOutcome.Failed(text, LinkOutcome.Failed.Why.CODE_REFUSED, refusedMessage)
                    } else {
                        LinkOutcome.Failed(text)
                    },
                )
            }
            m is Mode.Unlink && msg.re == m.requestId -> {
                finishUnlink(LinkOutcome.LocalOnly("${msg.code}: ${msg.message.take(200)}"))
            }
            // && binds tighter than ||. The re != null test keeps an error with no re from
            // matching when authRequestId is also null. A pair error that reaches this branch
            // (RATE_LIMITED or INTERNAL) goes through down(), so it costs one of the pair attempts
            // and is retried.
            msg.re != null && msg.re == authRequestId || m is Mode.Pair && msg.re == m.requestId -> {
                conn?.close(1000, "")
                down(g, "Cube Code answered ${msg.code}: ${msg.message.take(200)}")
            }
            else -> log.debug("Link: Cube Code sent ${msg.code} for ${msg.re}: ${msg.message.take(200)}")
        }
    }

    private fun finishUnlink(outcome: LinkOutcome) {
        // Does nothing once the unlink is finished. A result that arrives after the deadline, or a
        // second TOKEN_INVALID, is ignored.
        val m = mode as? Mode.Unlink ?: return
        unlinkDeadline?.cancel(false)
        mode = null
        drop()
        state(LinkStatus.State.UNLINKED)
        // The link is gone, and the status must not keep pointing at it.
        status = status.copy(serverId = null)
        log.info(
            if (outcome == LinkOutcome.Revoked) {
                "Link: unlinked; the editor can no longer reach this server"
            } else {
                "Link: unlinked here, but Cube Code was not reached; unlink this server in the editor too"
            },
        )
        m.done(outcome)
    }

    private fun authenticated(g: Int, serverId: String) {
        authed = true
        connectedAt = clock()
        // Each new connection starts with full allowances.
        allMessages.reset()
        writeMessages.reset()
        state(if (mode is Mode.Unlink) LinkStatus.State.UNLINKING else LinkStatus.State.CONNECTED)
        status = status.copy(serverId = serverId)
        // Returns before the heartbeat and poll timers are scheduled. During an unlink the only
        // timer left is the unlink deadline.
        if (mode is Mode.Unlink) return // an unlink needs no hello, heartbeat or polling
        log.info("Link: ${if (everConnected) "connected again" else "connected"} to Cube Code at $relayDisplay")
        // Reset, so the next loss is logged as info again.
        everConnected = true
        lostLogged = false
        files.baseline()
        // sendRegions() holds every region change until the hello carries the full list.
        regionsSent = null
        onMain { host.hello() to host.errorRecords() }.whenComplete { result, error ->
            post {
                // The main-thread read may finish after the connection dropped or was replaced.
                // Then nothing is sent.
                if (g != generation || !authed) return@post
                if (error != null) {
                    log.info("Link: could not tell Cube Code about this server: $error")
                    return@post
                }
                val (info, records) = result
                val regions = RegionSources.normalize(info.regions)
                event("hello", HelloData.serializer(), HelloData(
                    Link.PROTOCOL, pluginVersion, minecraftVersion, session,
                    info.formats, info.limits, info.blocks, info.integrations, regions, info.economy,
                ))
                // The errors recorded so far follow the hello.
                event("errors.snapshot", ErrorsSnapshotData.serializer(), ErrorsSnapshotData(session, records))
                regionsSent = regions
                regionsSentAt = clock()
                // A region change may have arrived while this was read on
                // the main thread; send it now.
                if (regionsLatest == null) regionsLatest = regions
                sendRegions(g)
            }
        }
        // Fixed delay, not fixed rate, so a slow run does not queue up more runs. Both timers sit
        // in timers, so drop() cancels them.
        timers += exec.scheduleWithFixedDelay({ post { heartbeat(g) } }, timing.heartbeatMs, timing.heartbeatMs, TimeUnit.MILLISECONDS)
        timers += exec.scheduleWithFixedDelay({ post { pollFiles(g) } }, timing.pollMs, timing.pollMs, TimeUnit.MILLISECONDS)
    }

    private fun heartbeat(g: Int) {
        if (g != generation || !authed) return
        // lastReceived moves on every message, pongs included, so a quiet but live relay keeps
        // answering the pings.
        if (clock() - lastReceived > timing.silenceMs) {
            // A connection that only looks open. Close it and reconnect.
            conn?.close(1000, "no message for ${timing.silenceMs / 1000} s")
            down(g, "no message from Cube Code for ${timing.silenceMs / 1000} seconds")
            return
        }
        send(Protocol.encode("ping", newId(), null, EmptyData.serializer(), EmptyData()))
    }

    private fun pollFiles(g: Int) {
        if (g != generation || !authed) return
        for (c in files.poll()) changed(c.id, "disk", null, c.now)
    }

    private fun changed(id: String, origin: String, request: String?, disk: ScriptFiles.Disk?) {
        event("script.changed", ScriptChangedData.serializer(), ScriptChangedData(
            id, origin, request, disk?.sha256, disk?.size, disk?.text,
        ))
    }

    private fun onErrorRecord(r: WireErrorRecord) =
        event("error.record", ErrorRecordData.serializer(), ErrorRecordData(session, r))

    /** Called for every region change; [sendRegions] spaces the sends out. */
    private fun onRegions(list: List<RegionInfo>) {
        regionsLatest = RegionSources.normalize(list)
        // Uses the current generation. sendRegions() does nothing while not authenticated, and the
        // next hello carries the latest list.
        sendRegions(generation)
    }

    private fun sendRegions(g: Int) {
        if (g != generation || !authed) return
        val sent = regionsSent ?: return // the full snapshot goes out first
        val latest = regionsLatest ?: return
        if (latest == sent) return
        // For example, with the last send at 5000 ms, regionsMinGapMs = 1000 and now = 5400, wait
        // is 600 ms.
        val wait = regionsSentAt + timing.regionsMinGapMs - clock()
        if (wait > 0L) {
            // Too soon after the last send; one later send covers the whole burst.
            if (regionsLater?.isDone != false) {
                regionsLater = later(wait) { sendRegions(g) }
            }
            return
        }
        regionsSent = latest
        regionsSentAt = clock()
        event("regions.changed", RegionsChangedData.serializer(), RegionsChangedData(latest))
    }

    private class Reply(val type: String, val data: String)

    private fun <T> reply(type: String, serializer: KSerializer<T>, data: T) =
        Reply(type, Protocol.json.encodeToString(serializer, data))

    private fun onRequest(msg: RelayMessage.Request) {
        /**
         * Checked before the request log. A rate-limited request is never recorded, so a retry
         * with the same id is treated as new.
         */
        allMessages.take().takeIf { it > 0L }?.let { retryAfter ->
            send(rateLimited(msg, retryAfter))
            return
        }
        when (val seen = requests.begin(msg.id, msg.fingerprint)) {
            RequestLog.Seen.New -> Unit
            // Pending sends nothing. The first copy's answer, when it arrives, goes to the same
            // id.
            RequestLog.Seen.Pending -> return // the answer is on the way
            is RequestLog.Seen.Done -> {
                // The same id is the same request, so answer it again
                // without doing it again.
                send(seen.response)
                return
            }
            RequestLog.Seen.Mismatch -> {
                send(Protocol.error(newId(), msg.id, LinkErrorCode.DUPLICATE_ID,
                    "request id ${msg.id} was already used for another request"))
                return
            }
        }
        /**
         * The id was already recorded by begin(), so it is forgotten here. A retry after
         * retryAfter then runs instead of matching Pending.
         */
        if (msg.writes) writeMessages.take().takeIf { it > 0L }?.let { retryAfter ->
            requests.forget(msg.id)
            send(rateLimited(msg, retryAfter))
            return
        }
        /**
         * handle() can throw a RequestFailure synchronously, for example on a missing script.
         * Wrapping it in a failed future gives it the same answer path as a failure on the main
         * thread.
         */
        val future: CompletableFuture<Reply> = try {
            handle(msg)
        } catch (t: Throwable) {
            CompletableFuture.failedFuture(t)
        }
        /**
         * The future may complete on the main thread, so the answer is posted back to the link
         * thread.
         */
        future.whenComplete { r, e -> post { answer(msg, r, e) } }
    }

    private fun rateLimited(msg: RelayMessage.Request, retryAfter: Long) = Protocol.error(
        newId(), msg.id, LinkErrorCode.RATE_LIMITED,
        "too many messages; try again shortly", retryAfter,
    )

    private fun answer(msg: RelayMessage.Request, r: Reply?, e: Throwable?) {
        // The answer is kept in the request log, so a retried request is
        // answered again instead of run twice.
        val failure = generateSequence(e) { it.cause }.filterIsInstance<RequestFailure>().firstOrNull()
        val text: String = when {
            r != null -> Protocol.envelope(
                r.type, newId(), msg.id, Protocol.json.parseToJsonElement(r.data),
            )
            failure != null ->
                Protocol.error(newId(), msg.id, failure.code, failure.message ?: failure.code.name)
            else -> {
                val cause = e?.let { generateSequence(it) { c -> c.cause }.last() }
                log.info("Link: ${msg.type} failed: $cause")
                Protocol.error(newId(), msg.id, LinkErrorCode.INTERNAL,
                    "the server failed to handle ${msg.type}")
            }
        }
        // Successes and non-retryable failures are cached, so a repeated id gets the same text.
        // Internal errors and retryable failures are forgotten so the retry really runs.
        if (r != null || (failure != null && !failure.retryable)) {
            requests.complete(msg.id, text)
        } else {
            // A failure that may be retried is not kept, so a later retry
            // gets the chance to run.
            requests.forget(msg.id)
        }
        // The size check comes after caching, so the cached text is replaced with the error that
        // goes out. Otherwise a retry would get a different answer.
        if (Protocol.utf8Length(text) > Link.MAX_MESSAGE_BYTES) {
            val tooLarge = Protocol.error(newId(), msg.id, LinkErrorCode.TOO_LARGE,
                "the answer is over the message size limit")
            // Keep the error that is actually sent.
            requests.complete(msg.id, tooLarge)
            send(tooLarge)
        } else {
            send(text)
        }
    }

    private fun handle(msg: RelayMessage.Request): CompletableFuture<Reply> = when (msg) {
        is RelayMessage.Ping ->
            CompletableFuture.completedFuture(Reply("pong", "{}"))

        is RelayMessage.ScriptGet -> {
            // The file, not the running copy, so edits that have not been
            // loaded yet are still shown.
            val disk = files.read(msg.script)
                ?: throw RequestFailure(LinkErrorCode.NOT_FOUND, "no script '${msg.script}'")
            val text = disk.text
                ?: throw RequestFailure(LinkErrorCode.TOO_LARGE, "the file is over 512 KiB")
            CompletableFuture.completedFuture(reply(
                "script.get.result", ScriptGetData.serializer(),
                ScriptGetData(msg.script, disk.sha256, text),
            ))
        }

        is RelayMessage.ScriptPush -> push(msg)

        is RelayMessage.ScriptDelete -> delete(msg)

        is RelayMessage.ScriptsList -> {
            // Scripts on disk and scripts running, merged by id.
            val disk = files.ids().associateWith { files.read(it) }
            onMain { host.scripts() }.thenApply { running ->
                val byId = running.associateBy { it.id }
                // A running script with no readable file is still listed. A file whose read
                // returned null is listed only if it is running.
                val list = (disk.filterValues { it != null }.keys + byId.keys).sorted().map { id ->
                    val r = byId[id]
                    val d = disk[id]
                    ScriptEntry(
                        id = id,
                        file = d?.let { FileInfo(it.sha256, it.size) },
                        running = r?.let { run -> run.version?.let { RunningInfo(it, run.sha256 ?: "") } },
                        disabled = r?.disabled ?: false,
                        issues = r?.issues ?: emptyList(),
                    )
                }
                reply("scripts.list.result", ScriptsListData.serializer(), ScriptsListData(list))
            }
        }

        is RelayMessage.RunsList ->
            onMain { host.runs() }.thenApply {
                reply("runs.list.result", RunsListData.serializer(), it)
            }

        is RelayMessage.ReloadCancel -> {
            // The reload runs on the main thread; the reports are built back
            // on the link thread.
            onMain { host.reloadCancel() }.thenApplyAsync({ (outcomes, canceled) ->
                val loaded = outcomes.count { it.status == "loaded" }
                log.info("Link: the editor ran reload cancel: $loaded loaded, $canceled runs canceled")
                val list = outcomes.map { it.report(files.read(it.id)?.sha256) }
                reply("reload.cancel.result", ReloadCancelData.serializer(), ReloadCancelData(list, canceled))
            }, exec)
        }
    }

    /** Writes the text to the script file, then has the host load it. */
    private fun push(msg: RelayMessage.ScriptPush): CompletableFuture<Reply> {
        val disk = files.read(msg.script)
        // A conflict is a normal result, not an error, so it is cached like one.
        if (!ConflictRule.allows(msg.baseSha256, disk?.sha256, msg.force)) {
            return conflict("script.push.result", msg.script, disk)
        }
        // Only a new script counts against the limit. Overwriting an existing one is still allowed
        // at the limit.
        if (disk == null && files.count() >= Link.MAX_SCRIPTS) {
            // Without this, a hostile or buggy editor can fill the server
            // folder while every individual write still looks allowed.
            throw RequestFailure(LinkErrorCode.TOO_MANY_SCRIPTS, "the server already has ${Link.MAX_SCRIPTS} scripts")
        }
        // Writing the same text again must not record an edit.
        val after = if (disk?.text == msg.text) {
            disk
        } else {
            files.write(msg.script, msg.text).also { changed(msg.script, "link", msg.id, it) }
        }
        // The host loads msg.text, which equals the file's text. When the text was unchanged, disk
        // cannot be null, because its text equals msg.text.
        return onMain { host.load(msg.script, msg.text) }.thenApplyAsync({ o ->
            log.info(
                "Link: ${msg.script} applied from the editor: ${o.status}" +
                    (o.version?.let { " (v$it is live)" } ?: ""),
            )
            reply("script.push.result", LoadReport.serializer(), o.report(after.sha256))
        }, exec)
    }

    private fun delete(msg: RelayMessage.ScriptDelete): CompletableFuture<Reply> {
        val disk = files.read(msg.script)
            ?: throw RequestFailure(LinkErrorCode.NOT_FOUND, "no script '${msg.script}'")
        if (!ConflictRule.allows(msg.baseSha256, disk.sha256, msg.force)) {
            return conflict("script.delete.result", msg.script, disk)
        }
        // The file goes first, then the running copy is unloaded on the main thread. The change
        // event carries no disk state, which marks a deletion.
        files.delete(msg.script)
        changed(msg.script, "link", msg.id, null)
        return onMain { host.unload(msg.script) }.thenApplyAsync({
            log.info("Link: ${msg.script} deleted from the editor")
            reply(
                "script.delete.result", LoadReport.serializer(),
                LoadReport(msg.script, "deleted", null, null, emptyList(), false),
            )
        }, exec)
    }

    private fun conflict(type: String, id: String, disk: ScriptFiles.Disk?): CompletableFuture<Reply> =
        onMain { host.scripts().firstOrNull { it.id == id } }.thenApply { r ->
            reply(type, LoadReport.serializer(), LoadReport(
                id, "conflict", r?.version, disk?.sha256, emptyList(), r?.disabled ?: false,
                // The newer source, so the editor can show it.
                text = disk?.text,
            ))
        }

    /** What the link is trying to do. */
    private sealed class Mode {
        class Pair(
            val code: String,
            val requestId: String,
            var attemptsLeft: Int,
            val done: (LinkOutcome) -> Unit,
        ) : Mode()
        data object Auth : Mode()
        class Unlink(val token: StoredToken, val requestId: String, val done: (LinkOutcome) -> Unit) : Mode()
    }
}
