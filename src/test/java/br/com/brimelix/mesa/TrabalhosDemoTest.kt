/*
 * Robolectric UI tests that launch MainActivity on a landscape tablet configuration and drive its
 * Compose screens in demonstration mode, finding nodes by text, content description or click
 * label. The RuleChain places Catalogo.usarDemonstracao() outside the compose rule, so the shared
 * catalogue is reset before each Activity is created. Small helpers wrap lookups, taps and the
 * long-press-plus-PIN route into Config. Timed behaviour is checked in two ways: advancing the
 * Compose mainClock for app timers, or idling Robolectric's paused main looper for window and
 * message-queue work. Expected prices are rebuilt from unit prices with reais(), so each expected
 * value has to equal the text or description the app renders.
 */
package br.com.brimelix.mesa

import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Um teste por trabalho de TRABALHOS.md que funciona sem PDV (modo demonstração). */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TrabalhosDemoTest {
    /**
     * Not annotated as a rule of its own: it runs only as the inner link of the chain below, so
     * the Activity launch happens after the catalogue reset.
     */
    val regra = createAndroidComposeRule<MainActivity>()

    // O catálogo (object) sobrevive entre testes: volta ao de demonstração antes de abrir a Activity.
    @get:Rule val ordem: RuleChain = RuleChain.outerRule { base, _ ->
        object : Statement() { override fun evaluate() { Catalogo.usarDemonstracao(); base.evaluate() } }
    }.around(regra)

    private fun texto(t: String) = regra.onNodeWithText(t)
    private fun tocar(t: String) = texto(t).performClick()
    private fun some(t: String) = texto(t).assertDoesNotExist()
    /**
     * Counts nodes in the unmerged tree, so a name inside a merged card or cart row counts once
     * per Text node rather than once per merged parent.
     */
    private fun quantos(t: String) = regra.onAllNodesWithText(t, useUnmergedTree = true).fetchSemanticsNodes().size
    /**
     * The cart button is found by a content description equal to the formatted total, so callers
     * must pass the exact sum, e.g. 36.90 * 4 for four Duplo Cheddar.
     */
    private fun abrirCarrinho(total: Double) = regra.onNodeWithContentDescription(reais(total)).performClick()

    /** O "+" de um cartão de produto (rótulo do clique "Adicionar <nome>"). */
    private fun maisDoCartao(nome: String) = regra.onNode(
        SemanticsMatcher("clique Adicionar $nome") {
            // Nodes without an OnClick action give null here and never match; performClick then
            // needs exactly one node with the label "Adicionar <nome>", so a product with two such
            // buttons on screen would fail.
            it.config.getOrNull(SemanticsActions.OnClick)?.label == "Adicionar $nome"
        }).performClick()

    /**
     * The logo node is found by its text "B" and held for 2.5 s; trabalho10_pin shows that this
     * gesture opens the PIN pad.
     */
    private fun segurarLogo() = texto("B").performTouchInput { longClick(durationMillis = 2500) }

    /**
     * Long-presses the logo, types the demo PIN digit by digit, and asserts that Config is open,
     * so later steps start from a known screen.
     */
    private fun entrarNaConfig() {
        segurarLogo()
        listOf("1", "2", "3", "4").forEach(::tocar)
        texto("Configuração").assertExists()
    }

    /**
     * The start screen shows the store, table 1 and only the first four featured items. The window
     * keeps the screen on, and system bars are hidden and re-hidden after being shown.
     */
    @Test fun trabalho01_inicio() {
        texto("Bistrô Exemplo").assertExists()
        texto("B").assertExists()
        texto("MESA").assertExists()
        texto("1").assertExists()
        texto("Faça seu pedido aqui da mesa").assertExists()
        texto("Destaques da casa").assertExists()
        // Os quatro primeiros destaques; o quinto (Caipirinha) fica de fora.
        listOf("Burger da Casa", "Duplo Cheddar", "Asinhas Crocantes", "Feijoada").forEach { texto(it).assertExists() }
        some("Caipirinha")
        texto("Modo demonstração").assertExists()
        // The flag is tested by masking the window attributes: a non-zero result means
        // FLAG_KEEP_SCREEN_ON is set.
        assertNotEquals(0, regra.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Barras do sistema escondidas; se aparecem, somem de novo 1,5 s depois.
        val barras = regra.activity.window.decorView.windowInsetsController!!
        val sistema = WindowInsets.Type.systemBars()
        // Masking requestedVisibleTypes with the system-bar types gives 0 only when neither the
        // status bar nor the navigation bar is requested visible.
        assertEquals(0, barras.requestedVisibleTypes and sistema)
        barras.show(sistema)
        // Robolectric's main looper is paused, so the delayed re-hide only runs when the looper is
        // idled; 1.6 s just passes the 1.5 s delay named above.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1600))
        assertEquals(0, barras.requestedVisibleTypes and sistema)
    }

    /**
     * A featured card opens the menu on the featured category, which lists Caipirinha but not
     * Burger de Frango; choosing Lanches swaps both, and Início returns to the start screen.
     */
    @Test fun trabalho02_cardapio() {
        tocar("Feijoada") // cartão de destaque abre o cardápio
        texto("Os mais pedidos da casa").assertExists()
        texto("Caipirinha").assertExists()
        some("Burger de Frango")
        tocar("Lanches")
        texto("Hambúrgueres artesanais e sanduíches na chapa").assertExists()
        texto("Burger de Frango").assertExists()
        some("Caipirinha")
        tocar("Início")
        texto("Faça seu pedido aqui da mesa").assertExists()
    }

    /**
     * The method-level qualifiers override the class's landscape tablet ones, so this runs in
     * portrait; with no order sent, Minha conta shows its empty message.
     */
    @Test @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    fun trabalho02_cardapioEmPe() {
        tocar("Ver cardápio")
        tocar("Minha conta")
        texto("Nenhuma conta aberta para esta mesa.").assertExists()
    }

    @Test fun trabalho03_busca() {
        tocar("Ver cardápio")
        // hasSetTextAction matches the search field, the only editable node on this screen; onNode
        // fails if there is more than one.
        val campo = regra.onNode(hasSetTextAction())
        campo.performTextInput("frango")
        // The heading uses typographic quotes, and the match is on the exact text, so straight
        // quotes would not be found.
        texto("Resultados para “frango”").assertExists()
        listOf("Burger de Frango", "Frango Frito", "Salada Grega com Frango").forEach { texto(it).assertExists() }
        some("Burger da Casa")
        // Replacing rather than appending gives the field exactly "xyz", which matches no product
        // and shows the empty-result message.
        campo.performTextReplacement("xyz")
        texto("Nada encontrado para “xyz”").assertExists()
        regra.onNodeWithContentDescription("Limpar busca").performClick()
        // After clearing, the field's text matches its placeholder, the menu's featured heading
        // returns and the clear button disappears.
        campo.assert(hasText("Buscar no cardápio"))
        texto("Os mais pedidos da casa").assertExists()
        regra.onNodeWithContentDescription("Limpar busca").assertDoesNotExist()
    }

    @Test fun trabalho04_detalheEAdicionar() {
        tocar("Ver cardápio")
        tocar("Duplo Cheddar")
        // Each "+" raises the detail quantity from its starting 1, so two taps give 3; the button
        // label below confirms it with 36.90 * 3.
        tocar("+"); tocar("+")
        tocar("Sem cebola")
        tocar("Adicionar · ${reais(36.90 * 3)}")
        texto("Duplo Cheddar adicionado").assertExists()
        // The card merges name and quantity, so this node shows 3 units in the cart for Duplo
        // Cheddar.
        regra.onNode(hasText("Duplo Cheddar") and hasText("3")).assertExists()
        // The card's "+" adds one unit without the "Sem cebola" note, so the cart total becomes 4
        // units but is split across lines.
        maisDoCartao("Duplo Cheddar")
        regra.onNode(hasText("Duplo Cheddar") and hasText("4")).assertExists()
        // Observação diferente: duas linhas no carrinho.
        abrirCarrinho(36.90 * 4)
        texto("Sem cebola").assertExists()
        // In the unmerged tree the name appears on the menu card plus the two cart lines: 3 units
        // with the note and 1 without.
        assertEquals(3, quantos("Duplo Cheddar")) // cartão e duas linhas
    }

    @Test @Config(qualifiers = "w800dp-h1280dp-port-mdpi")
    fun trabalho05_carrinho() {
        tocar("Ver cardápio")
        maisDoCartao("Burger da Casa")
        maisDoCartao("Caipirinha")
        texto("2 itens").assertExists()
        tocar("VER CARRINHO")
        texto("Seu pedido").assertExists()
        // 29.90 + 19.90 = 49.80 is rendered twice, as the comment at the end of the line says.
        assertEquals(2, quantos(reais(29.90 + 19.90))) // total e barra
        // Index 0 is the Burger line, because it was added first; after the tap its line shows
        // 59.80 once and the total 79.70 twice.
        regra.onAllNodesWithText("+")[0].performClick() // Burger: 2
        assertEquals(1, quantos(reais(29.90 * 2)))
        assertEquals(2, quantos(reais(29.90 * 2 + 19.90)))
        regra.onAllNodesWithText("−")[0].performClick() // Burger: 1
        // The first "Remover" also belongs to the Burger line (quantity back to 1), leaving only
        // Caipirinha and the text "1 item".
        regra.onAllNodesWithContentDescription("Remover").assertCountEquals(2)[0].performClick()
        regra.onAllNodesWithContentDescription("Remover").assertCountEquals(1)
        texto("1 item").assertExists()
        assertEquals(1, quantos("Burger da Casa")) // só o cartão, atrás da gaveta
    }

    /**
     * Sends a demo order of 2 Feijoada and 1 Brigadeiros (54.90 * 2 + 14.90 = 124.70). The
     * confirmation counts 3 units, and the acceptance appears between 5 and 6 s of looper time.
     */
    @Test fun trabalho06_enviarDemonstracao() {
        tocar("Ver cardápio")
        maisDoCartao("Feijoada")
        maisDoCartao("Feijoada")
        maisDoCartao("Brigadeiros")
        abrirCarrinho(54.90 * 2 + 14.90)
        tocar("Enviar pedido")
        texto("Pedido enviado!").assertExists()
        texto("3 itens · ${reais(54.90 * 2 + 14.90)}").assertExists()
        texto("Carrinho").assertExists()
        // After 5 s of idling, the acceptance dialog has not appeared yet; one more second shows
        // it, which brackets the demo acceptance delay between 5 and 6 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        some("Pedido nº 1 aceito!")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        texto("Pedido nº 1 aceito!").assertExists()
        tocar("OK")
        // After the dialog is dismissed, Minha conta lists the order as number 1 with the status
        // Aceito.
        tocar("Minha conta")
        texto("Pedido nº 1").assertExists()
        texto("Aceito").assertExists()
    }

    /**
     * A wrong PIN shows an error and does not leave the pad, so the correct four digits can be
     * typed straight after it. The back control in Config returns to the start screen.
     */
    @Test fun trabalho10_pin() {
        segurarLogo()
        texto("Digite o PIN").assertExists()
        listOf("5", "5", "5", "5").forEach(::tocar)
        texto("PIN incorreto").assertExists()
        listOf("1", "2", "3", "4").forEach(::tocar)
        texto("Configuração").assertExists()
        regra.onNodeWithContentDescription("Voltar").performClick()
        texto("Faça seu pedido aqui da mesa").assertExists()
    }

    @Test fun trabalho11_numeroDaMesa() {
        entrarNaConfig()
        // Index 0 relies on the table-number field being the first editable node in Config.
        val campo = regra.onAllNodes(hasSetTextAction())[0] // "Mesa deste aparelho"
        campo.assert(hasText("1"))
        // 0 is below the accepted 1–999 range and shows the error; 12 clears it, and the new
        // number appears on both the start screen and the menu.
        campo.performTextReplacement("0")
        texto("Digite um número de mesa entre 1 e 999.").assertExists()
        campo.performTextReplacement("12")
        some("Digite um número de mesa entre 1 e 999.")
        tocar("Sair da configuração")
        texto("12").assertExists()
        tocar("Ver cardápio")
        texto("12").assertExists()
    }

    /**
     * The device section reports no camera because Robolectric's package manager lacks the camera
     * feature unless a test sets it, as parearPorQrCode does.
     */
    @Test fun trabalho18_aparelho() {
        entrarNaConfig()
        texto("Aparelho").assertExists()
        regra.onNode(hasText("Câmera")).assertExists()
        texto("Não possui").assertExists()
        texto("Versão").assertExists()
        texto("1.0").assertExists()
    }

    /**
     * Each back press closes only the topmost layer, in this order: product detail, cart drawer,
     * waiter dialog, and finally the menu, which returns to the start screen.
     */
    @Test fun trabalho19_voltarEInatividade() {
        tocar("Ver cardápio")
        tocar("Feijoada")
        texto("Sem cebola").assertExists()
        Espresso.pressBack()
        some("Sem cebola")
        maisDoCartao("Feijoada")
        abrirCarrinho(54.90)
        texto("Seu pedido").assertExists()
        Espresso.pressBack()
        some("Seu pedido")
        regra.onNodeWithContentDescription("Chamar garçom").performClick()
        texto("Como podemos ajudar?").assertExists()
        Espresso.pressBack()
        some("Como podemos ajudar?")
        Espresso.pressBack()
        texto("Faça seu pedido aqui da mesa").assertExists()
        // Sem toque por 60 s no cardápio: volta ao início.
        tocar("Ver cardápio")
        // Only the Compose clock is advanced. The menu is still shown after 59 s and falls back to
        // the start screen by 61 s, which brackets the 60 s inactivity limit.
        regra.mainClock.advanceTimeBy(59_000)
        texto("Os mais pedidos da casa").assertExists()
        regra.mainClock.advanceTimeBy(2_000)
        texto("Faça seu pedido aqui da mesa").assertExists()
    }

    @Test fun trabalho20_avisos() {
        tocar("Ver cardápio")
        maisDoCartao("Feijoada")
        texto("Feijoada adicionado").assertExists()
        // 3.1 s on the Compose clock is enough to remove both the "added" notice and the pairing
        // error notice.
        regra.mainClock.advanceTimeBy(3_100)
        some("Feijoada adicionado")
        tocar("Início")
        entrarNaConfig()
        tocar("Parear com o PDV") // sem código: aviso de erro
        texto("Digite os 6 números do código").assertExists()
        regra.mainClock.advanceTimeBy(3_100)
        some("Digite os 6 números do código")
    }
}
