/*
 * Replacement for the Toonify HTTP API (toonify.p.rapidapi.com), which cannot be reached here: a
 * small server on this machine. POST /v0/toonify, /v0/toonifyhd and /v0/caricature take a multipart
 * field "image" (a JPEG) and answer {"b64_encoded_output", "b64_encoded_aligned", "num_faces"} with a
 * cartoon-like version of it: smoothed, posterised colours and dark edges. The HD route keeps the
 * upload's full size; the others answer at most 512 pixels wide or high. A request without a readable
 * image gets 400. Run it with `main` (port as the first argument, 8080 if none), or start(0) in tests.
 */
package toonify

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.roundToInt

object ToonifyServer {
    /** Starts the server on localhost; port 0 takes a free one (server.address.port). */
    fun start(port: Int): HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
        createContext("/v0/") { exchange -> exchange.use { handle(it) } }
        start()
    }

    private fun handle(exchange: HttpExchange) {
        val route = exchange.requestURI.path.removePrefix("/v0/")
        val levels = mapOf("toonify" to 6, "toonifyhd" to 6, "caricature" to 4)[route]
            ?: return exchange.answer(404, """{"message":"unknown route $route"}""")
        if (exchange.requestMethod != "POST") return exchange.answer(405, """{"message":"POST only"}""")
        val image = imagePart(exchange.requestBody.readBytes())?.let { ImageIO.read(ByteArrayInputStream(it)) }
            ?: return exchange.answer(400, """{"message":"no readable image in field image"}""")
        val output = cartoon(if (route == "toonifyhd") image else scaled(image, 512), levels)
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(output, "jpg", it) }.toByteArray()
        // num_faces is always 1 and no aligned image is sent, where the service reports the faces
        // it detected.
        exchange.answer(
            200,
            """{"b64_encoded_output":"${Base64.getEncoder().encodeToString(jpeg)}","b64_encoded_aligned":null,"num_faces":1}"""
        )
    }

    private fun HttpExchange.answer(status: Int, json: String) {
        val bytes = json.toByteArray()
        responseHeaders.add("Content-Type", "application/json")
        sendResponseHeaders(status, bytes.size.toLong())
        responseBody.write(bytes)
    }

    /** The content of the multipart field "image"; the body's first line is its boundary. */
    private fun imagePart(body: ByteArray): ByteArray? {
        val text = String(body, Charsets.ISO_8859_1)
        val boundary = text.substringBefore("\r\n")
        if (!boundary.startsWith("--")) return null
        return text.split(boundary).firstNotNullOfOrNull { part ->
            val headers = part.substringBefore("\r\n\r\n")
            if (!headers.contains("name=\"image\"")) null
            else part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        }
    }

    private fun scaled(image: BufferedImage, maxSide: Int): BufferedImage {
        val factor = maxSide.toDouble() / max(image.width, image.height)
        if (factor >= 1) return image
        val result = BufferedImage((image.width * factor).roundToInt(), (image.height * factor).roundToInt(), BufferedImage.TYPE_INT_RGB)
        result.createGraphics().apply { drawImage(image, 0, 0, result.width, result.height, null); dispose() }
        return result
    }

    /** Box-smoothed colours posterised to [levels] per channel, with black where the brightness jumps. */
    private fun cartoon(image: BufferedImage, levels: Int): BufferedImage {
        val w = image.width
        val h = image.height
        val rgb = image.getRGB(0, 0, w, h, null, 0, w)
        fun at(x: Int, y: Int) = rgb[y.coerceIn(0, h - 1) * w + x.coerceIn(0, w - 1)]
        fun luma(c: Int) = (299 * (c shr 16 and 255) + 587 * (c shr 8 and 255) + 114 * (c and 255)) / 1000
        val step = 255 / (levels - 1)
        val result = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until h) for (x in 0 until w) {
            val gx = luma(at(x + 1, y - 1)) + 2 * luma(at(x + 1, y)) + luma(at(x + 1, y + 1)) -
                luma(at(x - 1, y - 1)) - 2 * luma(at(x - 1, y)) - luma(at(x - 1, y + 1))
            val gy = luma(at(x - 1, y + 1)) + 2 * luma(at(x, y + 1)) + luma(at(x + 1, y + 1)) -
                luma(at(x - 1, y - 1)) - 2 * luma(at(x, y - 1)) - luma(at(x + 1, y - 1))
            if (abs(gx) + abs(gy) > 100) continue // edges stay black
            var color = 0
            for (shift in intArrayOf(16, 8, 0)) {
                var sum = 0
                for (dy in -1..1) for (dx in -1..1) sum += at(x + dx, y + dy) shr shift and 255
                color = color or ((sum / 9 + step / 2) / step * step).coerceAtMost(255).shl(shift)
            }
            result.setRGB(x, y, color)
        }
        return result
    }
}

fun main(args: Array<String>) {
    val server = ToonifyServer.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Toonify replacement on http://127.0.0.1:${server.address.port}")
}
