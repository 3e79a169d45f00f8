/*
 * Start of the app for a person: MainActivity under Robolectric (its host here), with the
 * stand-in PDV of stubs/ on its private address, in the network namespace of the build. Prints the
 * texts on the screen and writes a screenshot to target/inicio.png. Run: see README.
 */
package br.com.brimelix.mesa

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.brimelix.mesa.stubs.PdvFalso
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class Iniciar {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

    @Test
    fun iniciar() {
        val pdv = PdvFalso().start()
        try {
            regra.waitForIdle()
            println("PDV de exemplo em ${pdv.endereco}:${pdv.porta}")
            regra.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
                .fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }
                .forEach { println(it.text) }
            val tela = regra.activity.window.decorView
            val imagem = Bitmap.createBitmap(tela.width, tela.height, Bitmap.Config.ARGB_8888)
            tela.draw(Canvas(imagem))
            File("target/inicio.png").outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Tela salva em target/inicio.png")
        } finally {
            pdv.stop()
        }
    }
}
