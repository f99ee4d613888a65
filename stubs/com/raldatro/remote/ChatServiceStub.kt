// Stand-in for the chat service (a remote end that can't be had here): a small HTTP server on
// 127.0.0.1 that serves an app's boot options and a plain chat page. Raldatro finds it through
// the system property Raldatro.CHAT_URL_PROPERTY.
package com.raldatro.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject
import java.net.InetSocketAddress
import java.net.URLDecoder

/**
 * Boot options name the chat page on this server, the app asked for, the stage of the
 * environment asked for, and the given org, site and event host.
 */
class ChatServiceStub(private val orgId: String, private val raldatroSite: String, private val eventHost: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url get() = "http://127.0.0.1:${server.address.port}"

    fun start() = apply {
        server.createContext("/boot") { answer(it, "application/json", boot(query(it))) }
        server.createContext("/chat") { answer(it, "text/html", page(query(it))) }
        server.start()
    }

    fun stop() = server.stop(0)

    private fun boot(query: Map<String, String>) = buildJsonObject {
        put("cdn", "$url/chat")
        putJsonObject("appConfiguration") { put("appId", query["appId"].orEmpty()) }
        putJsonObject("platformConfiguration") {
            put("orgId", orgId)
            put("raldatroSite", raldatroSite)
            put("raldatroStage", query["environment"].orEmpty().lowercase())
            put("eventHost", eventHost)
        }
        put("customFonts", JsonArray(emptyList()))
    }.toString()

    private fun page(query: Map<String, String>): String {
        val text = { key: String -> query[key].orEmpty().replace("&", "&amp;").replace("<", "&lt;") }
        return "<html><body><h1>Chat of ${text("appId")}</h1><p>${text("name")} (${text("email")})</p></body></html>"
    }

    private fun query(exchange: HttpExchange) = exchange.requestURI.rawQuery.orEmpty().split('&')
        .filter { '=' in it }
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('='), "UTF-8") }

    private fun answer(exchange: HttpExchange, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", type)
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
