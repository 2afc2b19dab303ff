// Stand-in for the recipe API behind EutApiService (a server that can't be had here): a small HTTP
// server on this machine over the recipes in stubs/recipes.json, computing each answer from them.
package de.qualatra.essenundtrinken.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.Locale
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

object RecipeApiServer {
    /** The system property EutApiService takes its base URL from. */
    const val PROPERTY = "eut.api.url"
    private var url: String? = null
    private val recipes by lazy { JSONArray(File("stubs/recipes.json").readText()).let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
    private val image by lazy {
        val img = BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB)
        img.createGraphics().run { color = Color(0xE0A050); fillRect(0, 0, 64, 48) }
        ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    /** Starts the server once, on a free port of 127.0.0.1, and sets [PROPERTY] to its URL. */
    @Synchronized
    fun start(): String {
        val base = url ?: HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).run {
            createContext("/") { handle(it) }
            start()
            "http://127.0.0.1:${address.port}/"
        }
        url = base
        System.setProperty(PROPERTY, base)
        return base
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path.trim('/')
        val query = (ex.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
                .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val tokens = JSONArray(query["filter"] ?: "[]").let { a -> (0 until a.length()).map { a.getString(it) } }
        val exclude = JSONArray(query["exclude"] ?: "[]").let { a -> (0 until a.length()).map { a.getInt(it) } }
        val limit = query["limit"]?.toInt() ?: Int.MAX_VALUE
        val matching = recipes.filter { r -> tokens.all { matches(r, it) } && r.getInt("id") !in exclude }
        val body: Any? = when {
            path == "filter/ingredients" -> filters(recipes, "ingredients").take(limit)
            path == "filter/cookeries" -> filters(recipes, "cookeries").take(limit)
            path == "filter" -> filters(matching, "ingredients") +
                    tokens.filter { t -> ingredients(matching).none { it.equals(t, true) } }.map { filter(it, matching.size) }
            path == "recipes/search" -> matching.take(limit).map { served(it) }
            path == "recipes/random" -> matching.shuffled().take(limit).map { served(it) }
            path == "recipes/of_the_day" -> recipes.filter { it.has("recipe_of_day_date") }
                    .sortedByDescending { DATE.parse(it.getString("recipe_of_day_date")) }.map { served(it) }
            path.startsWith("recipes/") -> recipes.firstOrNull { it.getInt("id").toString() == path.substringAfter("/") }?.let { served(it) }
            path.startsWith("images/") -> image
            else -> null
        }
        val bytes = when (body) {
            null -> "{\"error\":\"not found\"}".toByteArray()
            is ByteArray -> body
            is List<*> -> JSONArray(body).toString().toByteArray()
            else -> body.toString().toByteArray()
        }
        ex.responseHeaders.add("Content-Type", if (body is ByteArray) "image/png" else "application/json; charset=utf-8")
        ex.sendResponseHeaders(if (body == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private val DATE = SimpleDateFormat("EEE, d MMM yyy HH:mm:ss ZZZZ", Locale.US)

    private fun ingredients(r: JSONObject): List<String> = r.getJSONArray("ingredients").let { groups ->
        (0 until groups.length()).flatMap { g -> groups.getJSONObject(g).getJSONArray("items").let { items -> (0 until items.length()).map { items.getJSONObject(it).getString("name") } } }
    }.distinct()

    private fun ingredients(list: List<JSONObject>) = list.flatMap { ingredients(it) }

    private fun cookeries(r: JSONObject): List<String> = r.getJSONArray("cookeries").let { a -> (0 until a.length()).map { a.getString(it) } }

    /** A recipe matches a token that names one of its ingredients or cookeries, or is part of its title. */
    private fun matches(r: JSONObject, token: String) = (ingredients(r) + cookeries(r)).any { it.equals(token, true) } ||
            r.getString("title").contains(token, true)

    /** The ingredients or cookeries of the recipes, scored by how many of them hold each, highest first. */
    private fun filters(list: List<JSONObject>, kind: String): List<JSONObject> =
            list.flatMap { if (kind == "cookeries") cookeries(it) else ingredients(it) }
                    .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.map { filter(it.key, it.value) }

    /** Without an image, so a bubble shows the filter's name. */
    private fun filter(name: String, score: Int) = JSONObject().put("name", name).put("display_name", name)
            .put("image_url", "").put("score", score)
            .put("autocomplete", true).put("bubble", true)

    private fun served(r: JSONObject) = JSONObject(r.toString()).put("image_url", "${url}images/recipe-${r.getInt("id")}.png")
}
