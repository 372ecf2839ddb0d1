/*
 * Mirrors the editor's selection and up to LIMIT characters before the cursor, so edits made here
 * can be predicted without querying. replace applies an edit locally and queues the resulting
 * cursor; selection consumes matching queued echoes and resets the mirror only on other changes.
 */
package io.github.quatetix.keyboard

internal class EditorContext {
	var start = -1
		private set
	var end = -1
		private set
	var before: String? = null
		private set
	private var sensitive = false
	// Cursor positions expected back from our own edits, so their selection updates are not treated as external moves
	private val acknowledgements = ArrayDeque<Int>()
	val selected: Boolean get() = start >= 0 && end >= 0 && start != end

	fun reset(start: Int = -1, end: Int = -1, before: String? = null, sensitive: Boolean = false) {
		this.start = start
		this.end = end
		this.sensitive = sensitive
		acknowledgements.clear()
		snapshot(before)
	}

	fun snapshot(value: String?) {
		// The text is dropped when sensitive, when the cursor is unknown, or when it is longer
		// than the offset of the selection start.
		before = value?.takeLast(LIMIT)?.takeIf { !sensitive && start >= 0 && end >= 0 && it.length <= minOf(start, end) }
	}

	fun selection(start: Int, end: Int): Boolean {
		if (start == end) {
			val index = acknowledgements.indexOf(start)
			if (index >= 0) {
				// Earlier queued positions are dropped too, since a later echo has arrived.
				repeat(index + 1) { acknowledgements.removeFirst() }
				return false
			}
		}
		if (start == this.start && end == this.end) return false
		reset(start, end, sensitive = sensitive)
		return true
	}

	fun replace(value: String, removeBefore: Int = 0) {
		before = before?.dropLast(removeBefore)?.plus(value)?.takeLast(LIMIT)
		val index = if (start >= 0 && end >= 0) (minOf(start, end) - removeBefore + value.length).coerceAtLeast(0) else -1
		start = index
		end = index
		if (index >= 0) {
			acknowledgements.addLast(index)
			if (acknowledgements.size > LIMIT / 2) acknowledgements.removeFirst()
		}
	}

	fun unknownEdit() = reset(sensitive = sensitive)
	companion object { const val LIMIT = 256 }
}
