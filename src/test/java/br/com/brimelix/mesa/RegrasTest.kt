package br.com.brimelix.mesa

import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.security.MessageDigest
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith

/** Regras em que os trabalhos se apoiam, pelo código do próprio app. */
@RunWith(AndroidJUnit4::class)
class RegrasTest {
    private val prefs = Preferencias(ApplicationProvider.getApplicationContext())
    private val cred = Credencial("10.77.0.1", 8787, "tablet-1", "tk", "loja", "Loja Teste")

    @Before @After fun catalogoDemo() = Catalogo.usarDemonstracao()

    private fun estado(escopo: TestScope = TestScope()) = MesaEstado(prefs, false, "1.0", escopo)
    private fun produto(id: Int) = Catalogo.produtos.first { it.id == id }
    private fun pedidoJson(id: String, criadoEm: Long) = JSONObject().put("id", id).put("numero", 1)
        .put("hora", "12:00").put("total", 10.0).put("status", "Aguardando").put("criadoEm", criadoEm)
        .put("itens", JSONArray().put(JSONObject().put("id", 17).put("nome", "Limonada").put("preco", 10.0).put("qtd", 1).put("obs", "")))

    @Test fun cardapioDoPdv() {
        val json = """{"version":"v7","categories":[
            {"id":"c1","name":"Bebidas"},{"id":"c2","name":"Lanches","image":"/img/c2.jpg"},{"id":"c3","name":"Vazia"}],
            "products":[{"id":1,"categoryId":"c1","name":"Água","price":4},
            {"id":2,"categoryId":"c1","name":"Suco","price":8.5,"image":"/img/suco.jpg","featured":true},
            {"id":3,"categoryId":"c2","name":"X-Salada","price":20,"image":"/img/x.jpg"}]}"""
        assertTrue(Catalogo.aplicarDoPdv(json, cred))
        assertFalse(Catalogo.demonstracao)
        assertEquals("Loja Teste", Catalogo.nomeLoja)
        assertEquals("v7", Catalogo.versao)
        // A categoria sem produtos some; "Destaques" vem primeiro, com os produtos em destaque.
        assertEquals(listOf("dest", "c1", "c2"), Catalogo.categorias.map { it.id })
        assertEquals(listOf(2), Catalogo.daCategoria("dest").map { it.id })
        // Fotos pelo endereço da credencial; a categoria sem foto usa a do 1º produto com foto.
        assertEquals("http://10.77.0.1:8787/img/suco.jpg", Catalogo.categorias[1].foto)
        assertEquals("http://10.77.0.1:8787/img/c2.jpg", Catalogo.categorias[2].foto)
        assertEquals("", Catalogo.produtos[0].foto)
        assertEquals("http://10.77.0.1:8787/img/suco.jpg", Catalogo.capa)

        // Sem destaque, sem "Destaques".
        assertTrue(Catalogo.aplicarDoPdv(json.replace("\"featured\":true", "\"featured\":false"), cred))
        assertEquals(listOf("c1", "c2"), Catalogo.categorias.map { it.id })

        // JSON inválido ou sem lista: devolve false e mantém o catálogo.
        for (ruim in listOf("{", """{"categories":[]}""")) {
            assertFalse(ruim, Catalogo.aplicarDoPdv(ruim, cred.copy(nomeLoja = "Outra")))
            assertEquals(listOf("c1", "c2"), Catalogo.categorias.map { it.id })
            assertEquals("Loja Teste", Catalogo.nomeLoja)
        }
    }

    @Test fun carrinho() {
        val e = estado()
        val suco = produto(18)
        e.adicionar(suco, 2)
        e.adicionar(suco, 3)
        e.adicionar(suco, 1, "Sem gelo")
        e.adicionar(produto(1))
        assertEquals(listOf(5 to "", 1 to "Sem gelo", 1 to ""), e.carrinho.map { it.quantidade to it.observacao })
        e.adicionar(suco, 98)
        assertEquals(99, e.carrinho[0].quantidade)
        e.alterarLinha(0, +1)
        assertEquals(99, e.carrinho[0].quantidade)
        e.alterarLinha(1, -1)
        e.alterarLinha(7, -1) // linha que não existe: nada muda
        assertEquals(listOf(18, 1), e.carrinho.map { it.produto.id })
        assertEquals(99 * 12.90 + 29.90, e.total, 0.001)
    }

    @Test fun pedidosSobrevivemAoReinicio() {
        val escopo = TestScope()
        val e = estado(escopo)
        e.adicionar(produto(10), 2, "Sem cebola")
        e.enviarPedido()
        escopo.advanceTimeBy(6_001) // demonstração: aceito depois de 6 s
        val id = e.pedidos.single().id

        val depois = estado().pedidos.single()
        assertEquals(id, depois.id)
        assertEquals(1, depois.numero)
        assertEquals(StatusPedido.Aceito, depois.status)
        assertEquals(54.90 * 2, depois.total, 0.001)
        assertEquals(listOf(Triple("Feijoada", 2, "Sem cebola")), depois.itens.map { Triple(it.produto.nome, it.quantidade, it.observacao) })

        // Mais de 12 h: descartado.
        val agora = System.currentTimeMillis()
        prefs.pedidosJson = JSONArray().put(pedidoJson("velho", agora - 13 * 3_600_000L))
            .put(pedidoJson("novo", agora - 11 * 3_600_000L)).toString()
        assertEquals(listOf("novo"), estado().pedidos.map { it.id })

        prefs.pedidosJson = "[{\"id\":"
        assertTrue(estado().pedidos.isEmpty())
    }

    @Test fun ipLocal() {
        for (ip in listOf("10.0.0.1", " 172.16.5.4 ", "172.31.255.255", "192.168.0.10"))
            assertTrue(ip, Pdv.ipLocal(ip))
        for (ip in listOf("8.8.8.8", "172.15.0.1", "172.32.0.1", "192.169.0.1", "11.0.0.1",
            "10.0.0", "10.0.0.256", "10.0.0.1.5", "", "abc"))
            assertFalse(ip, Pdv.ipLocal(ip))
    }

    @Test fun qrCodeConferido() = runTest {
        val e = estado()
        val alheio = "Este QR Code não é do PDV."
        assertEquals(alheio, e.parearPorQr("https://pair?ip=10.0.0.5&port=8787&code=123456"))
        assertEquals(alheio, e.parearPorQr("pdvmesa://outro?ip=10.0.0.5&port=8787&code=123456"))
        assertEquals(alheio, e.parearPorQr("qualquer texto"))
        val incompleto = "QR Code incompleto. Gere um novo no PDV."
        assertEquals(incompleto, e.parearPorQr("pdvmesa://pair?ip=10.0.0.5&port=8787"))
        assertEquals(incompleto, e.parearPorQr("pdvmesa://pair?ip=10.0.0.5&port=8787&code=12345"))
        assertNull(e.credencial)
    }

    @Test fun pin() {
        assertTrue(prefs.conferePin("1234"))
        assertFalse(prefs.conferePin("4321"))
        prefs.pinHashPdv = MessageDigest.getInstance("SHA-256").digest("brimelix-mesa:9876".toByteArray())
            .joinToString("") { "%02x".format(it) }
        assertTrue(prefs.conferePin("9876"))
        assertFalse(prefs.conferePin("1234"))
    }

    @Test fun avisoDeDemoraUmaVezSo() = runTest {
        val agora = System.currentTimeMillis()
        prefs.pedidosJson = JSONArray().put(pedidoJson("antigo", agora - 11 * 60_000L).put("numero", 3))
            .put(pedidoJson("recente", agora - 2 * 60_000L).put("numero", 4)).toString()
        val e = estado()
        backgroundScope.launch { e.acompanharPedidos() }
        advanceTimeBy(4_001)
        assertEquals(Janela.Retorno(Resposta.Demora, 3), e.janela)
        e.janela = null
        advanceTimeBy(4_000)
        assertNull(e.janela)
        // Depois de reiniciar, o aviso já dado não volta.
        val reiniciado = estado()
        backgroundScope.launch { reiniciado.acompanharPedidos() }
        advanceTimeBy(4_001)
        assertNull(reiniciado.janela)
    }
}
