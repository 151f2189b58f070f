/*
 * Holds at most one listener and invokes it outside the lock, so a listener can call back into the
 * bus without deadlocking.
 */
package com.daltezo.tabstudio.recognition

object RecognitionEventBus {
    private val lock = Any()
    private var listener: ((RecognitionEvent) -> Unit)? = null
    private var pendingTerminalEvent: RecognitionEvent? = null

    fun attach(nextListener: (RecognitionEvent) -> Unit) {
        val pending: RecognitionEvent? = synchronized(lock) {
            listener = nextListener
            pendingTerminalEvent.also { pendingTerminalEvent = null }
        }
        pending?.let(nextListener)
    }

    fun detach() = synchronized(lock) {
        listener = null
    }

    fun emit(event: RecognitionEvent) {
        val current = synchronized(lock) {
            // With no listener, only the latest terminal event is kept and replayed once on the
            // next attach; non-terminal events are dropped.
            if (listener == null && event.isTerminal) pendingTerminalEvent = event
            listener
        }
        current?.invoke(event)
    }
}
