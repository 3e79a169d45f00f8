/*
 * Robolectric tests that run MainActivity against PdvFalso, an HTTP and UDP server that each test
 * starts in @Before and stops in @After. The helpers config, parear and pedir chain the common
 * routes: long-press the logo and enter the PIN, pair with a fixed code, then add products and
 * send the cart. The app's state is read through reflection on MainActivity's private estado and
 * through the mesa shared preferences. Network results arrive on real threads, so the tests wait
 * for them with waitUntil, while the app's periodic timers are driven with
 * mainClock.advanceTimeBy. Coil's singleton loader is replaced so that photo requests are only
 * recorded.
 */
package br.com.brimelix.mesa

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.ext.junit.runners.AndroidJUnit4
import br.com.brimelix.mesa.stubs.PdvFalso
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.intercept.Interceptor
import coil3.request.ErrorResult
import coil3.request.ImageResult
import java.io.IOException
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs that talk to the store's PDV (stand-in on 10.77.0.1:8787), driven through MainActivity's screens. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
class TrabalhosPdvTest {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit builds a new test instance per test, so each test gets its own server, but all bind
     * the same port; stopping it in depois frees the port for the next test.
     */
    private val pdv = PdvFalso()
    /**
     * Written from Coil's interceptor threads and read on the test thread, hence a thread-safe
     * list.
     */
    private val fotos = CopyOnWriteArrayList<Any>()

    /**
     * Coil decoding a PDV photo on its own threads aborts the JVM under Robolectric, so photos are only
     * recorded; the loader stays installed, as the next activity starts before any @Before.
     */
    @Before fun antes() {
        SingletonImageLoader.setUnsafe(ImageLoader.Builder(regra.activity).components {
            add(object : Interceptor {
                // Every request fails at once with an IOException and its data (the URL) is
                // recorded, so cardapioDoPdv can assert which photo was asked for without decoding
                // it.
                override suspend fun intercept(chain: Interceptor.Chain): ImageResult =
                    ErrorResult(null, chain.request, IOException("foto")).also { fotos += chain.request.data }
            })
        }.build())
        Catalogo.usarDemonstracao()
        pdv.start()
    }
    /**
     * Stopping closes the HTTP server and the UDP sockets; the catalogue is reset because Catalogo
     * outlives the test.
     */
    @After fun depois() { pdv.stop(); Catalogo.usarDemonstracao() }

    /**
     * A getter, not a stored value: each read looks up the current Activity, so after reiniciar()
     * it returns the recreated Activity's MesaEstado.
     */
    private val e get() = MainActivity::class.java.getDeclaredField("estado")
        .apply { isAccessible = true }.get(regra.activity) as MesaEstado
    /**
     * The tests expect the app to keep pdv_ip in this file: pdvMudouDeEndereco writes a wrong
     * value there and reads the corrected one back.
     */
    private val prefs get() = regra.activity.getSharedPreferences("mesa", Context.MODE_PRIVATE)

    /**
     * Waits up to 15 s for each text in turn, since HTTP and UDP replies arrive on real threads
     * that the Compose clock does not drive.
     */
    private fun ver(vararg textos: String) = textos.forEach { t ->
        regra.waitUntil("\"$t\" na tela", 15_000) { regra.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }
    }
    private fun toque(texto: String) = regra.onNodeWithText(texto).performClick()
    private fun campo(texto: String) = regra.onNode(hasSetTextAction() and hasText(texto))
    private fun mais(nome: String) = regra.onNode(SemanticsMatcher("+ $nome") {
        it.config.getOrElseNullable(SemanticsActions.OnClick) { null }?.label == "Adicionar $nome"
    }).performClick()
    /**
     * Destroys and rebuilds the Activity, so anything the test checks afterwards must have been
     * persisted, not kept in memory.
     */
    private fun reiniciar() = regra.activityRule.scenario.recreate()

    /** Holds the store logo 2 s and types the PIN. */
    private fun config(pin: String = "1234") {
        // The logo shows Catalogo.inicialLoja, so this works both before pairing and after the
        // PDV's store name replaces the demo one.
        regra.onNodeWithText(Catalogo.inicialLoja).performTouchInput { longClick(durationMillis = 2500) }
        pin.forEach { toque(it.toString()) }
    }

    /**
     * Issues a fixed code on the server, types it and the server's IP, and waits for the success
     * notice.
     */
    private fun parear() {
        config()
        // novoCodigo returns the code it stored, so the typed code always equals the one the
        // server will accept once.
        campo("000000").performTextInput(pdv.novoCodigo("246810"))
        campo("automático").performTextInput("10.77.0.1")
        toque("Parear com o PDV")
        ver("Tablet pareado com o PDV")
    }

    /** Adds the products on the menu, opens the cart and sends it. */
    private fun pedir(vararg nomes: String) {
        nomes.forEach { mais(it) }
        // The cart button's description is built from e.total, so the sum never has to be
        // hard-coded.
        regra.onNode(hasContentDescription(reais(e.total))).performClick()
        toque("Enviar pedido")
        ver("Pedido enviado!")
        // Dismisses the sent-order dialog so the next call starts from the menu.
        toque("OK")
    }

    // 12: pairing by code, with the PDV's IP typed
    @Test fun parearPorCodigoComIp() {
        // Pairing with a wrong IP fails and registers no device, so the same code still works on
        // the retry.
        config()
        campo("000000").performTextInput(pdv.novoCodigo("135790"))
        campo("automático").performTextInput("8.8.8.8")
        toque("Parear com o PDV")
        ver("Confira o IP do PDV (rede da loja)")
        assertTrue(pdv.aparelhos().isEmpty())
        campo("8.8.8.8").performTextReplacement("10.77.0.1")
        toque("Parear com o PDV")
        ver("Tablet pareado com o PDV", "Pareado com Cantina da Praça · 10.77.0.1", "Conectado ao PDV")
        // The device name sent to the PDV is "Mesa <table> · <Build.MODEL>", here table 1.
        assertEquals("Mesa 1 · ${Build.MODEL}", pdv.aparelhos().single().nome)
        toque("Sair da configuração")
        ver("Cantina da Praça", "Feijoada", "Suco de laranja")
    }

    // 12: blank IP, the PDV is found by UDP discovery
    @Test fun parearPorCodigoAchaOPdvNaRede() {
        config()
        // Five digits are rejected locally with the six-digit message; the code only exists on the
        // server after that attempt.
        campo("000000").performTextInput("97531")
        toque("Parear com o PDV")
        ver("Digite os 6 números do código")
        pdv.novoCodigo("975312")
        // Appending "2" makes the six digits equal the code just issued; the IP field stays blank,
        // so the PDV is found by UDP discovery.
        campo("97531").performTextInput("2")
        toque("Parear com o PDV")
        ver("Tablet pareado com o PDV", "Pareado com Cantina da Praça · 10.77.0.1")
        assertEquals(1, pdv.aparelhos().size)
    }

    // 13: pairing by QR Code, without and with a camera
    @Test fun parearPorQrCode() {
        config()
        toque("Por QR Code")
        // Without the camera feature, the QR route only offers to go back to the code form.
        toque("Usar código")
        ver("Parear com o PDV")
        shadowOf(regra.activity.packageManager).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true)
        // The camera feature is enabled and the Activity recreated, so that the screen checks
        // again whether a camera is present.
        reiniciar()
        config()
        toque("Por QR Code")
        // A link with the wrong scheme is rejected; the pdvmesa link carries host, port and code,
        // and pairs in one step.
        lerQr("https://exemplo.com/pair?code=123456")
        ver("Este QR Code não é do PDV.")
        lerQr("pdvmesa://pair?ip=10.77.0.1&port=8787&code=${pdv.novoCodigo("864202")}")
        ver("Tablet pareado com o PDV", "Pareado com Cantina da Praça · 10.77.0.1")
        assertEquals(1, pdv.aparelhos().size)
    }

    private fun lerQr(conteudo: String) {
        toque("Ler QR Code")
        // Robolectric records the started-for-result intent instead of opening a scanner; the test
        // checks its action and answers with a SCAN_RESULT extra.
        val leitor = shadowOf(regra.activity).nextStartedActivityForResult
        assertEquals("com.google.zxing.client.android.SCAN", leitor.intent.action)
        shadowOf(regra.activity).receiveResult(leitor.intent, Activity.RESULT_OK, Intent().putExtra("SCAN_RESULT", conteudo))
    }

    // 14: managing the pairing from Config
    @Test fun gerenciarPareamento() {
        parear()
        ver("Pareado com Cantina da Praça · 10.77.0.1", "Situação", "Conectado ao PDV")
        // Adding a featured product bumps the server's catalogue version, so the next refresh has
        // something new to show.
        pdv.trocarCardapio(produtos = pdv.produtos + PdvFalso.Produto(6, "bebidas", "Água com gás", 5.0, destaque = true))
        toque("Atualizar cardápio agora")
        // Done when its notice joins the "Situação" line (leaving Config earlier cancels the refresh).
        regra.waitUntil(15_000) { regra.onAllNodesWithText("Conectado ao PDV").fetchSemanticsNodes().size == 2 }
        toque("Sair da configuração")
        ver("Água com gás")
        // After pairing, the admin PIN comes from the PDV, so the default PIN would be rejected,
        // as cardapioDoPdv shows.
        config(pdv.pinAdmin)
        toque("Informar IP do PDV")
        // A wrong manual IP is rejected by "Testar e salvar"; the correct one is accepted and
        // shown in the status line.
        campo("10.77.0.1").performTextReplacement("8.8.8.8")
        toque("Testar e salvar")
        ver("Confira o IP do PDV (rede da loja)")
        campo("8.8.8.8").performTextReplacement("10.77.0.1")
        toque("Testar e salvar")
        ver("Conectado ao PDV em 10.77.0.1")
        // Undone while a menu refresh waits for the PDV's new catalogue: the refresh ends quietly.
        val chegou = CountDownLatch(1)
        val liberar = CountDownLatch(1)
        // The hook runs on a server thread before the synchronized API block. chegou signals that
        // the catalogue request has arrived; liberar holds it until unpairing is done.
        pdv.antesDoCardapio = { chegou.countDown(); liberar.await() }
        // Dropping Feijoada changes the version, so the server must send a full catalogue rather
        // than "unchanged".
        pdv.trocarCardapio(produtos = pdv.produtos.drop(1))
        toque("Atualizar cardápio agora")
        regra.waitUntil(15_000) { chegou.count == 0L }
        toque("Desfazer pareamento")
        toque("Desfazer")
        liberar.countDown()
        // The refresh, released only after unpairing, must end with the demonstration notice
        // rather than an error.
        regra.waitUntil("fim da atualização", 15_000) { e.aviso?.texto == Conexao.Demonstracao.texto }
        ver("Ainda não pareado · modo demonstração")
        toque("Sair da configuração")
        ver("Modo demonstração", "Bistrô Exemplo")
    }

    // 15: the menu, store name and PIN come from the PDV, are refreshed and cached
    @Test fun cardapioDoPdv() {
        parear()
        toque("Sair da configuração")
        ver("Cantina da Praça", "C")
        // The interceptor recorded product 1's photo URL, built from the address the app paired
        // with.
        assertTrue("http://10.77.0.1:8787/fotos/1.png" in fotos)
        // The default PIN fails once paired; the PDV's pinAdmin opens Config.
        config("1234")
        ver("PIN incorreto")
        pdv.pinAdmin.forEach { toque(it.toString()) }
        ver("Configuração")
        toque("Sair da configuração")
        toque("Ver cardápio")
        ver("Destaques", "Feijoada", "Suco de laranja")
        // Frango grelhado is not featured, so it is absent from the featured view the menu opens
        // on.
        regra.onNodeWithText("Frango grelhado").assertDoesNotExist()
        pdv.trocarCardapio(produtos = pdv.produtos + PdvFalso.Produto(6, "bebidas", "Água com gás", 5.0, destaque = true))
        // 180 s on the Compose clock triggers the app's periodic refresh, which picks up the new
        // featured product.
        regra.mainClock.advanceTimeBy(180_000)
        ver("Água com gás")
        // With the server down and the in-memory catalogue reset, the menu after recreate can only
        // come from the app's cache.
        pdv.stop()
        Catalogo.usarDemonstracao()
        reiniciar()
        ver("Cantina da Praça", "Água com gás", "Feijoada")
    }

    // 6: sending the order to the PDV; a failed send keeps the cart and the order id
    @Test fun enviarPedidoAoPdv() {
        parear()
        toque("Sair da configuração")
        toque("Ver cardápio")
        mais("Feijoada")
        mais("Suco de laranja")
        // Feijoada 49.9 + Suco de laranja 9.0 = 58.9.
        regra.onNode(hasContentDescription(reais(58.9))).performClick()
        // The server is stopped before sending, so the send fails with an error notice and both
        // cart lines stay.
        pdv.stop()
        toque("Enviar pedido")
        regra.waitUntil("aviso de erro", 15_000) { e.aviso?.erro == true }
        assertEquals(2, e.carrinho.size)
        // The pending order id is read by reflection; the retry must reuse it, so the server sees
        // the same order id.
        val id = MesaEstado::class.java.getDeclaredField("pedidoEmEnvio").apply { isAccessible = true }.get(e)
        pdv.start()
        toque("Enviar pedido")
        ver("Pedido enviado!", "2 itens · ${reais(58.9)}")
        val pedido = pdv.pedidos().single()
        assertEquals(id, pedido.id)
        assertEquals("1", pedido.mesa)
        // Items are listed as product id to quantity: Feijoada is 1 and Suco de laranja is 3, one
        // of each.
        assertEquals(listOf(1 to 1, 3 to 1), pedido.itens.map { it.produtoId to it.quantidade })
        assertEquals(1, e.pedidos.single().numero)
    }

    // 7: the 4-s poll shows the store's answer; orders survive a restart
    @Test fun acompanharPedidos() {
        parear()
        toque("Sair da configuração")
        toque("Ver cardápio")
        pedir("Feijoada")
        pedir("Suco de laranja")
        // The server keeps orders in insertion order, so the first is Feijoada and the second is
        // Suco de laranja.
        val (primeiro, segundo) = pdv.pedidos()
        pdv.aceitar(primeiro.id)
        // One 4 s step of the Compose clock runs a status poll, which shows the accepted dialog,
        // then the refused one.
        regra.mainClock.advanceTimeBy(4_000)
        ver("Pedido nº 1 aceito!")
        toque("OK")
        pdv.recusar(segundo.id)
        regra.mainClock.advanceTimeBy(4_000)
        ver("Pedido nº 2 não confirmado")
        toque("OK")
        // After recreate, both orders and their last statuses are still listed in Minha conta.
        reiniciar()
        toque("Ver cardápio")
        toque("Minha conta")
        ver("Pedido nº 1", "Aceito", "Pedido nº 2", "Não confirmado")
    }

    // 8: calling the staff, cancelling, and a call that cannot reach the PDV
    @Test fun chamarEquipe() {
        parear()
        toque("Sair da configuração")
        toque("Chamar garçom")
        toque("Um garçom vem até a sua mesa")
        ver("Garçom a caminho", "A equipe já foi avisada: mesa 1.")
        // The call reaches the server asynchronously, so the test waits for it before checking
        // that its kind is WAITER and its table is "1".
        regra.waitUntil(10_000) { pdv.chamados().isNotEmpty() }
        assertEquals("WAITER" to "1", pdv.chamados().single().let { it.tipo to it.mesa })
        toque("Cancelar chamado")
        ver("Chamado cancelado")
        regra.waitUntil(10_000) { pdv.chamados().single().cancelado }
        pdv.stop()
        toque("Chamar garçom")
        toque("Levamos a conta até a mesa")
        ver("Conta solicitada", "Não conseguimos avisar a equipe. Chame o garçom pessoalmente.")
        regra.onNodeWithText("Conta solicitada").assertDoesNotExist()
    }

    // 9: the table's bill from the PDV and this tablet's orders
    @Test fun minhaConta() {
        parear()
        toque("Sair da configuração")
        toque("Ver cardápio")
        pedir("Feijoada", "Suco de laranja")
        pedir("Feijoada")
        // Only the first order (Feijoada + Suco = 58.9) is accepted; the second, 49.9, stays
        // pending and is left out of the bill.
        pdv.aceitar(pdv.pedidos().first().id)
        regra.mainClock.advanceTimeBy(4_000)
        ver("Pedido nº 1 aceito!")
        toque("OK")
        toque("Minha conta")
        // The bill adds 10% service: 58.9 * 0.10 = 5.89, so the total is 64.79.
        ver("1× Feijoada", "1× Suco de laranja", "Subtotal", reais(58.9), "Serviço", reais(5.89), "Total", reais(64.79))
        // e.pedidos lists the newest order first, hence the reversed destructuring.
        val (segundo, primeiro) = e.pedidos
        assertTrue(primeiro.hora.matches(Regex("\\d\\d:\\d\\d")))
        ver("Pedidos deste tablet", "Pedido nº 1", "${primeiro.hora} · ${reais(58.9)}", "Aceito",
            "Pedido nº 2", "${segundo.hora} · ${reais(49.9)}", "Aguardando confirmação")
    }

    // 16: the saved address stops answering; discovery finds the store and the address is saved
    @Test fun pdvMudouDeEndereco() {
        parear()
        // commit() writes at once, so the recreated Activity starts with a saved address that does
        // not answer.
        prefs.edit().putString("pdv_ip", "10.77.0.9").commit()
        reiniciar()
        config(pdv.pinAdmin)
        // Discovery finds the server again, and the address found replaces the bad one in the
        // preferences.
        ver("Pareado com Cantina da Praça · 10.77.0.1", "Conectado ao PDV")
        assertEquals("10.77.0.1", prefs.getString("pdv_ip", null))
    }

    // Rule: a 401 from the PDV means this tablet lost its access
    @Test fun tabletPerdeuOAcesso() {
        parear()
        toque("Sair da configuração")
        // Removing the device makes the server answer 401; the next periodic refresh, reached by
        // 180 s of Compose time, shows the lost-access notice.
        pdv.removerAparelho(pdv.aparelhos().single().id)
        regra.mainClock.advanceTimeBy(180_000)
        ver("Este tablet perdeu o acesso ao PDV. Chame o responsável.", "Sem conexão com o PDV")
    }
}
