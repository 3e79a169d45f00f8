package br.com.brimelix.mesa

import android.content.Intent
import android.os.Looper
import android.provider.Settings
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.brimelix.mesa.stubs.ServidorAtualizacao
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 17 alone: FileProvider keeps its roots per JVM, so one install per test run. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class AtualizacaoTest {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()
    private val servidor = ServidorAtualizacao()

    @Before fun antes() { Catalogo.usarDemonstracao(); servidor.start() }
    @After fun depois() = servidor.stop()

    private fun ver(texto: String) =
        regra.waitUntil("\"$texto\" na tela", 15_000) { regra.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty() }

    // 17: Config's "Aparelho" box offers the new version, asks for the install permission, then installs
    @Test fun atualizarApp() {
        regra.onNodeWithText(Catalogo.inicialLoja).performTouchInput { longClick(durationMillis = 2500) }
        "1234".forEach { regra.onNodeWithText(it.toString()).performClick() }
        ver("Nova versão disponível: 1.1")
        ver("Correções e melhorias.")
        val tela = shadowOf(regra.activity)
        regra.onNodeWithText("Atualizar").performClick()
        ver("Na tela que abrir, ligue “Permitir desta fonte”, volte e toque em Atualizar de novo.")
        val ajustes = tela.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, ajustes.action)
        assertEquals("package:br.com.brimelix.mesa", ajustes.dataString)
        assertEquals(0, servidor.acessos(servidor.caminhoApk))

        shadowOf(regra.activity.packageManager).setCanRequestPackageInstalls(true)
        regra.onNodeWithText("Atualizar").performClick()
        // The download reports its progress on the main looper, which waitUntil does not run by itself.
        regra.waitUntil("instalador aberto", 15_000) { shadowOf(Looper.getMainLooper()).idle(); tela.peekNextStartedActivity() != null }
        val instalador = tela.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, instalador.action)
        assertEquals("application/vnd.android.package-archive", instalador.type)
        assertEquals("content://br.com.brimelix.mesa.atualizacao/atualizacao_externa/atualizacao-2.apk", instalador.dataString)
        assertEquals(1, servidor.acessos(servidor.caminhoApk))
    }
}
