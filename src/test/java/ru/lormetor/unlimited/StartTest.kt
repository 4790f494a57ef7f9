package ru.lormetor.unlimited

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.lormetor.unlimited.testing.AppDriver

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun theAppStartsOnItsHomeScreen() {
        val app = AppDriver()
        app.waitFor("Mesh Unlimited")
    }
}
