package com.mirolin.shortdrama

import java.io.File
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Runs stubs/server.py for the tests. The port stays the same across restarts in one JVM,
 * because RetrofitClient reads the base URL setting once.
 */
object StubServer {
    private var process: Process? = null
    private var port = 0
    val requests: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val baseUrl get() = "http://127.0.0.1:$port"

    /** Starts the server with the shipped data (or [data]) and extra command-line options. */
    fun start(vararg options: String, data: File = File("stubs/data.json")) {
        stop()
        val ready = CountDownLatch(1)
        val command = listOf("python3", "stubs/server.py", "--port", "$port", "--seed", "7",
            "--data", data.path) + options
        val started = ProcessBuilder(command).redirectErrorStream(true).start()
        Thread {
            started.inputStream.bufferedReader().forEachLine { line ->
                if (line.startsWith("stub server listening on port ")) {
                    port = line.substringAfterLast(' ').toInt()
                    ready.countDown()
                } else {
                    requests.add(line)
                }
            }
        }.apply { isDaemon = true }.start()
        check(ready.await(20, TimeUnit.SECONDS)) { "stub server did not start" }
        process = started
        System.setProperty("shortdrama.api.base_url", "$baseUrl/")
    }

    fun stop() {
        process?.let { it.destroy(); it.waitFor() }
        process = null
    }
}
