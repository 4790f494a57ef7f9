package ru.lormetor.unlimited.testing

import java.io.File

/** The outside servers of the app, started on this machine for tests and the start command. */
object LocalServers {
    /** The project root (tests run in app/). */
    val root: File = File("..").canonicalFile.let { if (File(it, "stubs").isDirectory) it else File(".").canonicalFile }

    /** Starts a process that prints "port N" first and returns N; it ends with the JVM. */
    private fun startPrintingPort(vararg cmd: String): Int {
        val p = ProcessBuilder(*cmd).directory(root).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        val line = p.inputStream.bufferedReader().readLine() ?: error("${cmd.joinToString(" ")} did not start")
        return line.removePrefix("port ").trim().toInt()
    }

    /** A fresh stub catalog hub (stubs/catalog_hub.py); returns its base URL. */
    fun startCatalogHub(vararg flags: String): String =
        "http://127.0.0.1:" + startPrintingPort("python3", "stubs/catalog_hub.py", "--port", "0", *flags)
}
