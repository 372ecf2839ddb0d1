/*
 * Debounces key-press vibration requests and makes every vibrator call on one background daemon
 * thread. request() checks state under a lock and queues at most one pulse. That pulse is checked
 * again against a generation counter and an age limit before the backend plays it. Disabling,
 * cancelling and closing bump the generation so queued pulses are dropped, and they queue a
 * backend cancel only when a pulse has played since the last cancel. Nothing plays until
 * enabled(true) is called.
 */
package io.github.quatetix.keyboard

import android.content.Context
import android.os.SystemClock
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * The first true flag wins, in the order low tick, tick, amplitude; all false gives NONE.
 */
fun lightHaptic(lowTick: Boolean, tick: Boolean, amplitude: Boolean): LightHaptic = when {
  lowTick -> LightHaptic.LOW_TICK
  tick -> LightHaptic.TICK
  amplitude -> LightHaptic.AMPLITUDE
  else -> LightHaptic.NONE
}

/**
 * The app's key feedback on the device vibrator, timed by the uptime clock the other key timings use.
 */
fun androidKeyHaptics(context: Context): KeyHaptics = KeyHaptics(AndroidKeyFeedback(context), SystemClock::uptimeMillis)

class KeyHaptics(
  private val backend: Backend,
  private val now: () -> Long,
  private val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
    Thread(r, "Aurora key feedback").apply { isDaemon = true }
  },
) : AutoCloseable {
  private val lock = Any()
  // A queued pulse plays only if the value it captured still matches, so each increment drops
  // everything queued before it.
  private var generation = 0L
  // Uptime of the last played pulse, null until one plays.
  private var lastPulse: Long? = null
  private var enabled = false
  // Set while a pulse is queued or running; extra requests are dropped, not queued.
  private var pending = false
  private var cancelPending = false
  // Set when a pulse plays and cleared once the backend cancel finishes, so a cancel reaches the
  // backend only when something may be vibrating.
  private var used = false
  private var closed = false

  fun enabled(value: Boolean) {
    synchronized(lock) {
      // Repeating the current value does nothing, so it neither cancels nor prepares again.
      if (closed || enabled == value) return
      enabled = value
      cancelLocked()
      if (value) executor.execute {
        try {
          backend.prepare()
        } catch (e: RuntimeException) {
        }
      }
    }
  }

  fun request() {
    synchronized(lock) {
      if (!enabled || closed || pending) return
      val submitted = now()
      val token = generation
      val last = lastPulse
      // With the last pulse at 100 and a request at 120, the gap of 20 is under 32 and the request
      // is dropped; at 132 it passes. A negative gap also passes.
      if (last != null && submitted - last in 0 until MIN_INTERVAL_MS) return
      pending = true
      executor.execute {
        try {
          if (!current(token, submitted) || !backend.allowed()) return@execute
          // Re-checked under the lock so a cancel between the checks wins.
          val play = synchronized(lock) {
            if (!current(token, submitted)) return@synchronized false
            used = true
            lastPulse = now()
            true
          }
          // The pulse runs outside the lock so a slow backend never blocks callers.
          if (play) backend.pulse()
        } catch (e: RuntimeException) {
        } finally {
          // Runs even when the backend throws; otherwise pending would stay set and block every
          // later request.
          synchronized(lock) { pending = false }
        }
      }
    }
  }

  private fun current(token: Long, submitted: Long): Boolean = synchronized(lock) {
    // A pulse submitted at 100 and checked at 150 is 50 ms old, over 45, so it is skipped.
    enabled && !closed && token == generation && now() - submitted in 0..MAX_AGE_MS
  }

  fun cancel() = synchronized(lock) {
    cancelLocked()
  }

  private fun cancelLocked() {
    // The generation bumps even when no backend cancel follows.
    generation++
    if (closed || !used || cancelPending) return
    // Repeated cancels coalesce into one queued backend call.
    cancelPending = true
    executor.execute {
      try {
        backend.cancel()
      } catch (e: RuntimeException) {
      } finally {
        synchronized(lock) {
          used = false
          cancelPending = false
        }
      }
    }
  }

  override fun close() {
    synchronized(lock) {
      if (closed) return
      enabled = false
      // This must run before closed is set, because it returns early once closed. Shutdown still
      // runs the cancel that was already queued.
      cancelLocked()
      closed = true
      executor.shutdown()
    }
  }

  interface Backend {
    fun prepare() = Unit
    fun allowed(): Boolean
    fun pulse()
    fun cancel()
  }

  companion object {
    const val MIN_INTERVAL_MS = 32L
    const val MAX_AGE_MS = 45L
  }
}
