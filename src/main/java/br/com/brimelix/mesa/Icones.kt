/*
 * Builds a fixed set of 24 by 24 line icons as Compose ImageVectors, all created together the
 * first time Icones is accessed. Each icon hands one or more SVG path strings to linha, which
 * parses each string and adds it as a black stroke two units wide with round caps and joins.
 * circulo and retangulo produce path strings for circles and rounded rectangles, so those shapes
 * can be mixed freely with hand-written paths. No fill is set, so every shape draws as an outline.
 */
package br.com.brimelix.mesa

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

// ── Ícones ───────────────────────────────────────────────────────────────────

object Icones {

    val estrela = linha("estrela", "M12 3l2.8 5.7 6.2.9-4.5 4.4 1.1 6.2L12 17.3 6.4 20.2l1.1-6.2L3 9.6l6.2-.9z")
    val lanche = linha("lanche", "M4 11a8 6 0 0 1 16 0z", "M3 14.5h18", "M5 17.5h14a1 1 0 0 1-1 2.5H6a1 1 0 0 1-1-2.5z")
    val porcao = linha(
        "porcao",
        "M6 10h12l-1.5 11h-9z",
        "M8 10 7 3M11 10V2M14 10l.5-7M17 10l1.5-6",
    )
    val prato = linha("prato", circulo(12f, 12f, 8f), circulo(12f, 12f, 4.5f))
    val copo = linha("copo", "M6 8h12l-1.4 13H7.4z", "M12 8 14 2h3", "M6.6 13h10.8")
    /**
     * The near-zero v.01 segment shows up as a dot, because the round cap stretches it into a disc
     * as wide as the stroke. The same trick is used by the other .01 segments below.
     */
    val bolo = linha("bolo", "M4 21h16v-9H4z", "M4 15.5c2.7 1.5 5.3 1.5 8 0s5.3-1.5 8 0", "M12 12V8", "M12 5v.01")
    val sino = linha("sino", "M6 8a6 6 0 0 1 12 0c0 7 3 9 3 9H3s3-2 3-9", "M10.3 21a1.94 1.94 0 0 0 3.4 0")
    val sacola = linha(
        "sacola",
        "M6 2 3 6v14a2 2 0 0 0 2 2h14a2 2 0 0 0 2-2V6l-3-4z",
        "M3 6h18",
        "M16 10a4 4 0 0 1-8 0",
    )
    val voltar = linha("voltar", "m15 18-6-6 6-6")
    val proximo = linha("proximo", "m9 18 6-6-6-6")
    val mais = linha("mais", "M12 5v14M5 12h14")
    val check = linha("check", "M20 6 9 17l-5-5")
    val recibo = linha(
        "recibo",
        "M4 2v20l2-1 2 1 2-1 2 1 2-1 2 1 2-1 2 1V2l-2 1-2-1-2 1-2-1-2 1-2-1-2 1Z",
        "M8 8h8M8 12h8M8 16h5",
    )
    val ajuda = linha(
        "ajuda",
        circulo(12f, 12f, 10f),
        "M9.09 9a3 3 0 0 1 5.83 1c0 2-3 3-3 3",
        "M12 17h.01",
    )
    val fechar = linha("fechar", "M18 6 6 18M6 6l12 12")
    val lixeira = linha("lixeira", "M3 6h18M8 6V4h8v2M19 6l-1 14H6L5 6")
    val busca = linha("busca", circulo(11f, 11f, 7f), "m21 21-4.3-4.3")
    val mesa = linha("mesa", "M3 8h18M5 8v12M19 8v12")
    val wifi = linha("wifi", "M5 12.55a11 11 0 0 1 14.08 0", "M1.42 9a16 16 0 0 1 21.16 0", "M8.53 16.11a6 6 0 0 1 6.95 0", "M12 20h.01")
    val qr = linha(
        "qr",
        retangulo(3f, 3f, 7f, 7f, 1f),
        retangulo(14f, 3f, 7f, 7f, 1f),
        retangulo(3f, 14f, 7f, 7f, 1f),
        "M14 14h3v3h-3zM20 14v.01M14 20h.01M17 17h4v4h-4z",
    )
    val teclado = linha(
        "teclado",
        retangulo(2f, 6f, 20f, 12f, 2f),
        "M6 10h.01M10 10h.01M14 10h.01M18 10h.01M7 14h10",
    )
    val aparelho = linha("aparelho", retangulo(5f, 2f, 14f, 20f, 2f), "M12 18h.01")
    val info = linha("info", circulo(12f, 12f, 10f), "M12 16v-4M12 8h.01")
    val apagar = linha("apagar", "M21 4H8l-7 8 7 8h13a2 2 0 0 0 2-2V6a2 2 0 0 0-2-2z", "m18 9-6 6M12 9l6 6")

    /**
     * Each string becomes its own path, drawn in argument order. The viewport matches the default
     * 24 dp size, so path coordinates map one to one onto dp.
     */
    private fun linha(nome: String, vararg caminhos: String): ImageVector {
        val builder = ImageVector.Builder(
            name = nome,
            defaultWidth = 24.dp,
            defaultHeight = 24.dp,
            viewportWidth = 24f,
            viewportHeight = 24f,
        )
        // A new PathParser is used for each string, so no parsed state carries over between paths.
        // fill is left at its default, which gives outlines only.
        caminhos.forEach { caminho ->
            builder.addPath(
                pathData = PathParser().parsePathString(caminho).toNodes(),
                stroke = SolidColor(Color.Black),
                strokeLineWidth = 2f,
                strokeLineCap = StrokeCap.Round,
                strokeLineJoin = StrokeJoin.Round,
            )
        }
        return builder.build()
    }

    /**
     * A single arc whose start and end points are the same draws nothing in SVG, so the circle is
     * drawn as two half arcs. For example, circulo(12f, 12f, 8f) starts at the left point
     * 4.0,12.0, arcs 16 units right, then arcs back.
     */
    private fun circulo(cx: Float, cy: Float, r: Float): String =
        "M${cx - r} ${cy}a$r $r 0 1 0 ${2 * r} 0a$r $r 0 1 0 ${-2 * r} 0"

    /**
     * Starts on the top edge just past the top-left corner and goes clockwise using relative
     * moves. For example, retangulo(3f, 3f, 7f, 7f, 1f) starts at 4.0,3.0 and draws 5-unit
     * straight edges. If r is more than half of w or h, the straight lengths turn negative and the
     * outline folds back on itself.
     */
    private fun retangulo(x: Float, y: Float, w: Float, h: Float, r: Float): String =
        "M${x + r} ${y}h${w - 2 * r}a$r $r 0 0 1 $r ${r}v${h - 2 * r}a$r $r 0 0 1 ${-r} ${r}h${-(w - 2 * r)}" +
            "a$r $r 0 0 1 ${-r} ${-r}v${-(h - 2 * r)}a$r $r 0 0 1 ${r} ${-r}z"
}
