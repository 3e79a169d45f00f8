// Stand-in for the store's PDV (point-of-sale program) that the table tablet talks to:
// HTTP/JSON API under /api/v1, product photos under /fotos and UDP discovery on port + 1.
package br.com.brimelix.mesa.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.*
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.json.JSONArray
import org.json.JSONObject

class PdvFalso(
    val endereco: String = "10.77.0.1",
    val porta: Int = 8787,
    val lojaId: String = "loja-1",
    @Volatile var nomeLoja: String = "Cantina da Praça",
    @Volatile var pinAdmin: String = "4321",
) {
    data class Categoria(val id: String, val nome: String, val imagem: String = "")
    data class Produto(
        val id: Int, val categoriaId: String, val nome: String, val preco: Double,
        val imagem: String = "/fotos/$id.png", val destaque: Boolean = false,
    )
    data class Aparelho(val id: String, val nome: String, val token: String)
    data class ItemPedido(val produtoId: Int, val nome: String, val quantidade: Int, val preco: Double, val observacao: String)
    data class Pedido(val id: String, val mesa: String, val itens: List<ItemPedido>, val status: String)
    data class Chamado(val id: String, val mesa: String, val tipo: String, val cancelado: Boolean)

    private class Falha(val status: Int, mensagem: String) : Exception(mensagem)

    /** SHA-256 hex de "brimelix-mesa:" + PIN, como Preferencias.conferePin. */
    val pinHash: String get() = MessageDigest.getInstance("SHA-256")
        .digest("brimelix-mesa:$pinAdmin".toByteArray()).joinToString("") { "%02x".format(it) }

    @Volatile var versao = "1"; private set
    @Volatile var categorias = listOf(
        Categoria("pratos", "Pratos"),
        Categoria("bebidas", "Bebidas"),
        Categoria("sobremesas", "Sobremesas", "/fotos/sobremesas.png"),
    ); private set
    @Volatile var produtos = listOf(
        Produto(1, "pratos", "Feijoada", 49.9, destaque = true),
        Produto(2, "pratos", "Frango grelhado", 38.5),
        Produto(3, "bebidas", "Suco de laranja", 9.0, destaque = true),
        Produto(4, "bebidas", "Refrigerante lata", 6.5),
        Produto(5, "sobremesas", "Pudim", 12.0),
    ); private set

    /** Runs on the server's thread before each catalogue answer, so a test can hold the answer back. */
    @Volatile var antesDoCardapio: () -> Unit = {}

    private val sorteio = SecureRandom()
    private var codigo: String? = null
    private var nAparelhos = 0
    private val tokens = LinkedHashMap<String, Aparelho>()   // token -> aparelho
    private val pedidosPorId = LinkedHashMap<String, Pedido>()
    private val chamadosPorId = LinkedHashMap<String, Chamado>()
    private var http: HttpServer? = null
    private var udp = emptyList<DatagramSocket>()

    /** Emite um código de pareamento (6 dígitos, ou [fixo]); vale para um pareamento. */
    @Synchronized fun novoCodigo(fixo: String? = null): String =
        (fixo ?: "%06d".format(sorteio.nextInt(1_000_000))).also { codigo = it }

    @Synchronized fun aceitar(pedidoId: String): Boolean = mudarStatus(pedidoId, "ACCEPTED")
    @Synchronized fun recusar(pedidoId: String): Boolean = mudarStatus(pedidoId, "REFUSED")
    private fun mudarStatus(id: String, st: String) = pedidosPorId.computeIfPresent(id) { _, p -> p.copy(status = st) } != null

    /** Troca o cardápio e avança a versão; devolve a versão nova. */
    @Synchronized fun trocarCardapio(categorias: List<Categoria> = this.categorias, produtos: List<Produto> = this.produtos): String {
        this.categorias = categorias
        this.produtos = produtos
        return ((versao.toIntOrNull() ?: 0) + 1).toString().also { versao = it }
    }

    @Synchronized fun pedidos(): List<Pedido> = pedidosPorId.values.toList()
    @Synchronized fun pedido(id: String): Pedido? = pedidosPorId[id]
    @Synchronized fun chamados(): List<Chamado> = chamadosPorId.values.toList()
    @Synchronized fun aparelhos(): List<Aparelho> = tokens.values.toList()

    /** Tira o acesso de um tablet (passa a receber 401). */
    @Synchronized fun removerAparelho(aparelhoId: String) = tokens.values.removeIf { it.id == aparelhoId }

    fun start(): PdvFalso {
        val ip = InetAddress.getByName(endereco)
        val h = HttpServer.create(InetSocketAddress(ip, porta), 16)
        h.createContext("/") { atender(it) }
        h.executor = Executors.newFixedThreadPool(4)
        val u = DatagramSocket(InetSocketAddress(porta + 1))   // curinga: a pergunta chega em 127.0.0.1
        val r = DatagramSocket(InetSocketAddress(ip, 0))        // responde a partir do endereço do PDV
        h.start()
        http = h; udp = listOf(u, r)
        Thread({ ouvirDescoberta(u, r) }, "pdv-falso-udp").apply { isDaemon = true; start() }
        return this
    }

    fun stop() {
        http?.let { it.stop(0); (it.executor as ExecutorService).shutdownNow() }
        udp.forEach { it.close() }   // encerra também a thread da descoberta
        http = null; udp = emptyList()
    }

    private fun ouvirDescoberta(u: DatagramSocket, r: DatagramSocket) {
        val buf = ByteArray(512)
        while (true) {
            val p = DatagramPacket(buf, buf.size)
            try { u.receive(p) } catch (_: Exception) { return }
            val pergunta = String(p.data, 0, p.length, Charsets.UTF_8).trim()
            if (pergunta != "*" && pergunta != lojaId) continue
            val texto = "|$lojaId|$porta|$nomeLoja".toByteArray()
            runCatching { r.send(DatagramPacket(texto, texto.size, p.socketAddress)) }
        }
    }

    private fun atender(t: HttpExchange) {
        var status = 200
        var tipo = "application/json; charset=utf-8"
        val saida = try {
            val corpo = t.requestBody.readBytes()
            val caminho = t.requestURI.path
            if (caminho == "/api/v1/catalog") antesDoCardapio()
            if (caminho.startsWith("/api/")) synchronized(this) {
                api(t.requestMethod + " " + caminho, consulta(t.requestURI.rawQuery), t.requestHeaders.getFirst("Authorization"), corpo)
                    .put("", true).toString().toByteArray()
            } else (foto(caminho) ?: throw Falha(404, "Não encontrado")).also { tipo = "image/png" }
        } catch (e: Exception) {
            status = (e as? Falha)?.status ?: 400
            JSONObject().put("message", if (e is Falha) e.message else "Requisição inválida: ${e.message}").toString().toByteArray()
        }
        t.responseHeaders.set("Content-Type", tipo)
        t.sendResponseHeaders(status, saida.size.toLong())
        t.responseBody.use { it.write(saida) }
    }

    private fun consulta(q: String?) = (q ?: "").split('&')
        .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }

    private fun api(rota: String, q: Map<String, String>, auth: String?, corpo: ByteArray): JSONObject {
        val json by lazy { JSONObject(String(corpo, Charsets.UTF_8)) }
        if (rota == "POST /api/v1/pair") return parear(json)
        auth?.let { tokens[it.removePrefix("Bearer ").trim()] } ?: throw Falha(401, "Tablet não pareado com este PDV")
        return when (rota) {
            "GET /api/v1/session" -> JSONObject().put("storeId", lojaId).put("storeName", nomeLoja).put("adminPinHash", pinHash)
            "GET /api/v1/catalog" -> if (q["since"] == versao) JSONObject().put("unchanged", true) else cardapio()
            "POST /api/v1/orders" -> receberPedido(json)
            "GET /api/v1/orders" -> JSONObject().put("statuses", JSONObject().apply {
                (q["ids"] ?: "").split(',').mapNotNull { pedidosPorId[it.trim()] }.forEach { put(it.id, it.status) }
            })
            "POST /api/v1/calls" -> {
                val id = json.optString("callId").ifBlank { throw Falha(400, "Chamado sem id") }
                chamadosPorId.getOrPut(id) { Chamado(id, json.optString("table"), json.optString("kind"), false) }
                JSONObject()
            }
            "POST /api/v1/calls/cancel" -> {
                val c = chamadosPorId[json.optString("callId")] ?: throw Falha(404, "Chamado não encontrado")
                chamadosPorId[c.id] = c.copy(cancelado = true)
                JSONObject()
            }
            "GET /api/v1/bill" -> conta(q["table"] ?: "")
            else -> throw Falha(404, "Rota desconhecida: $rota")
        }
    }

    private fun parear(b: JSONObject): JSONObject {
        if (codigo == null || b.optString("code").trim() != codigo) throw Falha(400, "Código inválido ou expirado")
        codigo = null
        val token = ByteArray(16).also { sorteio.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        val a = Aparelho("tablet-${++nAparelhos}", b.optString("deviceName"), token)
        tokens[token] = a
        return JSONObject().put("deviceId", a.id).put("token", token).put("storeId", lojaId).put("storeName", nomeLoja)
    }

    private fun cardapio(): JSONObject {
        val cats = JSONArray(categorias.map { c ->
            JSONObject().put("id", c.id).put("name", c.nome).apply { if (c.imagem.isNotBlank()) put("image", c.imagem) }
        })
        val prods = JSONArray(produtos.map { p ->
            JSONObject().put("id", p.id).put("categoryId", p.categoriaId).put("name", p.nome)
                .put("price", p.preco).put("image", p.imagem).put("featured", p.destaque)
        })
        return JSONObject().put("version", versao).put("categories", cats).put("products", prods)
    }

    private fun receberPedido(b: JSONObject): JSONObject {
        val id = b.optString("orderId").ifBlank { throw Falha(400, "Pedido sem id") }
        pedidosPorId[id]?.let { return JSONObject().put("status", it.status) }   // mesmo id: o mesmo pedido
        val arr = b.optJSONArray("items")
        if (arr == null || arr.length() == 0) throw Falha(400, "Pedido sem itens")
        val itens = (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val p = produtos.firstOrNull { it.id == o.optInt("productId", -1) }
                ?: throw Falha(400, "Produto ${o.opt("productId")} não está no cardápio")
            ItemPedido(p.id, p.nome, o.optInt("quantity", 1), p.preco, o.optString("notes"))
        }
        pedidosPorId[id] = Pedido(id, b.optString("table"), itens, "PENDING")
        return JSONObject().put("status", "PENDING")
    }

    private fun conta(mesa: String): JSONObject {
        val aceitos = pedidosPorId.values.filter { it.mesa == mesa && it.status == "ACCEPTED" }
        val linhas = aceitos.flatMap { it.itens }.groupBy { it.produtoId }.values
        val sub = linhas.sumOf { l -> l.sumOf { it.quantidade * it.preco } }
        val itens = JSONArray(linhas.map { l ->
            JSONObject().put("name", l[0].nome).put("quantity", l.sumOf { it.quantidade })
                .put("total", centavos(l.sumOf { it.quantidade * it.preco }))
        })
        val servico = centavos(sub * 0.10)
        return JSONObject().put("open", aceitos.isNotEmpty()).put("items", itens)
            .put("subtotal", centavos(sub)).put("serviceCharge", servico).put("total", centavos(sub + servico))
    }

    private fun centavos(v: Double) = Math.round(v * 100) / 100.0

    /** PNG liso, de uma cor por caminho, para cada imagem citada no cardápio. */
    private fun foto(caminho: String): ByteArray? {
        if (categorias.none { it.imagem == caminho } && produtos.none { it.imagem == caminho }) return null
        val img = BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB)
        img.setRGB(0, 0, 48, 48, IntArray(48 * 48) { 0x404040 or (caminho.hashCode() and 0xBFBFBF) }, 0, 48)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }
}
