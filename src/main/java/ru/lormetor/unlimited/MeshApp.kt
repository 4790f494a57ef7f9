package ru.lormetor.unlimited

import android.app.Application
import ru.lormetor.unlimited.data.MessengerRepository

/** The application: holds the one [MessengerRepository]. */
class MeshApp : Application() {
    lateinit var repository: MessengerRepository
        private set

    /** True once the first bootstrap of this process has run (successfully or not). */
    @Volatile
    var bootstrapFinished: Boolean = false
        private set

    override fun onCreate() {
        super.onCreate()
        repository = MessengerRepository(this)
    }

    fun notifyBootstrapFinished() {
        bootstrapFinished = true
    }
}
