package ru.lormetor.unlimited.notify

/** The chat on screen now; its incoming messages are not notified. */
object ChatSession {
    /**
     * Volatile, so a write on one thread is seen by readers on other threads.
     */
    @Volatile
    var openChat: String? = null
}
