package ru.lormetor.unlimited.testing

import java.io.File

/** The outside servers of the app, started on this machine for tests and the start command. */
object LocalServers {
    /** The project root (tests run in app/). */
    val root: File = File("..").canonicalFile.let { if (File(it, "stubs").isDirectory) it else File(".").canonicalFile }

    /** Starts a process that prints "port N" first and returns N; it ends with the JVM. */
    private fun startPrintingPort(vararg cmd: String): Int {
        // Runs from the project root, so relative script paths such as stubs/… resolve.
        val p = ProcessBuilder(*cmd).directory(root).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        // Only the first line is read. Since stderr is merged in, a start-up error shows in the
        // "no port in" message.
        val line = p.inputStream.bufferedReader().readLine() ?: error("${cmd.joinToString(" ")} did not start")
        return Regex("port (\\d+)").find(line)?.groupValues?.get(1)?.toInt() ?: error("no port in: $line")
    }

    /** A fresh stub catalog hub (stubs/catalog_hub.py); returns its base URL. */
    fun startCatalogHub(vararg flags: String): String =
        "http://127.0.0.1:" + startPrintingPort("python3", "stubs/catalog_hub.py", "--port", "0", *flags)

    /** The TLS material app/mqtt-tls.sh made for this build (the JVM trusts its CA). */
    private val mqttDir = File(root, "app/target/mqtt")

    private val brokers = mutableMapOf<Int, Process>()

    /**
     * Starts Debian's mosquitto with a TLS listener on [port] (by default a free one) on loopback,
     * with the certificate for 127.0.0.1; returns the port. It ends with the JVM.
     */
    fun startMqttBroker(port: Int = java.net.ServerSocket(0).use { it.localPort }): Int {
        // One config file per port, so brokers on different ports don't overwrite each other's.
        val conf = File(mqttDir, "mosquitto-$port.conf")
        conf.writeText(
            "user root\nallow_anonymous true\npersistence false\nlog_dest none\nlistener $port 127.0.0.1\n" +
                "cafile $mqttDir/ca.crt\ncertfile $mqttDir/server.crt\nkeyfile $mqttDir/server.key\n",
        )
        val p = ProcessBuilder("mosquitto", "-c", conf.path).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { p.destroy() })
        brokers[port] = p
        // Polls up to 100 × 50 ms, about 5 s, for the listener to accept a connection.
        repeat(100) {
            if (runCatching { java.net.Socket("127.0.0.1", port).close() }.isSuccess) return port
            Thread.sleep(50)
        }
        error("mosquitto did not start: " + p.inputStream.bufferedReader().readText())
    }

    /** Stops the broker on [port], which drops its clients' connections. */
    fun stopMqttBroker(port: Int) {
        // Waits for the process to exit, so the port is released before a broker is started on it
        // again.
        brokers.remove(port)?.apply { destroy() }?.waitFor()
    }

    /**
     * A static update server (`python3 -m http.server`) over a fresh folder holding manifest.json,
     * which offers [versionCode], and the apk it names; returns the manifest URL.
     */
    fun startUpdateServer(versionCode: Long): String {
        val dir = kotlin.io.path.createTempDirectory("updates").toFile()
        // `-u` keeps the output unbuffered, so http.server's "Serving HTTP on … port N" line
        // reaches the pipe at once.
        val port = startPrintingPort("python3", "-u", "-m", "http.server", "--bind", "127.0.0.1", "--directory", dir.path, "0")
        val base = "http://127.0.0.1:$port"
        // 20,000 bytes cycling through 0–250.
        File(dir, "mesh-$versionCode.apk").writeBytes(ByteArray(20_000) { (it % 251).toByte() })
        File(dir, "manifest.json").writeText(
            """{"versionCode": $versionCode, "versionName": "1.$versionCode", "apkUrl": "$base/mesh-$versionCode.apk", "changelog": "Исправления"}""",
        )
        return "$base/manifest.json"
    }
}
