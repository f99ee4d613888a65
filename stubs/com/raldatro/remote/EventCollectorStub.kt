// Stand-in for the analytics collector (a remote end that can't be had here): a small HTTPS
// server on 127.0.0.1 that takes the Snowplow tracker's POSTs and keeps the events they carry.
// Its certificate is made by the JDK's keytool at start and trusted on this machine (the JVM's
// trust store is pointed at it).
package com.raldatro.remote

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

class EventCollectorStub {
    private val password = "collector"
    private val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The self-describing events received: each with its "schema" and "data". */
    val events = CopyOnWriteArrayList<JsonObject>()

    /** The event host, as the tracker takes it (no scheme). */
    val host get() = "127.0.0.1:${server.address.port}"

    fun start() = apply {
        val store = File(Files.createTempDirectory("collector").toFile(), "collector.p12")
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val made = ProcessBuilder(keytool, "-genkeypair", "-alias", "collector", "-keyalg", "EC",
            "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", store.path, "-storepass", password).redirectErrorStream(true).start().waitFor()
        check(made == 0) { "keytool could not make the collector's certificate" }
        val keys = KeyStore.getInstance("PKCS12").apply { store.inputStream().use { load(it, password.toCharArray()) } }
        val managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            .apply { init(keys, password.toCharArray()) }.keyManagers
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(managers, null, null) })
        System.setProperty("javax.net.ssl.trustStore", store.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        server.createContext("/com.snowplowanalytics.snowplow/tp2") { exchange ->
            val body = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            body["data"]!!.jsonArray.mapNotNull { it.jsonObject["ue_pr"]?.jsonPrimitive?.content }
                .forEach { events += Json.parseToJsonElement(it).jsonObject["data"]!!.jsonObject }
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
