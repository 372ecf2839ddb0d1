/*
 * Runs only the newest editor read on one daemon worker thread and hands its result back through
 * deliver. request replaces any pending read and starts a drain loop if none is running. drain
 * takes the pending request under the lock, runs read outside it and passes apply to deliver.
 * apply then runs only if no later request, invalidate or close has changed the generation.
 */
package io.github.quatetix.keyboard

import java.util.concurrent.Executors

class LatestEditorQuery<T>(private val deliver: (() -> Unit) -> Unit) : AutoCloseable {
    private data class Request<T>(val generation: Long, val read: () -> T, val apply: (T) -> Unit)

    private val lock = Any()
    private val worker = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "Aurora keyboard caps").apply { isDaemon = true }
    }

    private var generation = 0L
    private var pending: Request<T>? = null
    private var running = false
    private var closed = false

    fun request(read: () -> T, apply: (T) -> Unit) {
        synchronized(lock) {
            if (closed) return
            generation++
            pending = Request(generation, read, apply)
            if (!running) {
                running = true
                worker.execute(::drain)
            }
        }
    }

    fun invalidate() {
        synchronized(lock) {
            generation++
            pending = null
        }
    }

    private fun drain() {
        while (true) {
            val request = synchronized(lock) {
                val next = pending.takeIf { !closed }
                pending = null
                next ?: run {
                    // running is cleared under the same lock that request checks, so a request
                    // arriving now starts a new drain.
                    running = false
                    return
                }
            }
            val value = try {
                request.read()
            } catch (exception: RuntimeException) {
                // A RuntimeException from read drops that request silently.
                continue
            }
            deliver {
                val stillCurrent = synchronized(lock) { !closed && generation == request.generation }
                if (stillCurrent) request.apply(value)
            }
        }
    }

    override fun close() {
        synchronized(lock) {
            closed = true
            generation++
            pending = null
            worker.shutdownNow()
        }
    }
}
