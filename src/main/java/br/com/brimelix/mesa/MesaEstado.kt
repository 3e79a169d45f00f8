package br.com.brimelix.mesa

import android.media.AudioManager
import android.media.ToneGenerator
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Estado do tablet da mesa: telas, carrinho, pedidos e conexão com o PDV.
 *
 * Os campos são estados do Compose, então a tela redesenha sozinha quando mudam.
 */
class MesaEstado(
    private val prefs: Preferencias,
    val temCamera: Boolean,
    val versao: String,
    private val escopo: CoroutineScope,
) {
    var tela by mutableStateOf(Tela.Inicio)
        private set
    var categoria by mutableStateOf("dest")
    var busca by mutableStateOf("")

    val carrinho = mutableStateListOf<LinhaCarrinho>()
    var produtoAberto by mutableStateOf<Produto?>(null)
    var gaveta by mutableStateOf<Gaveta?>(null)
    var janela by mutableStateOf<Janela?>(null)

    val pedidos = mutableStateListOf<Pedido>()

    /** Quando foi o último chamado, em milissegundos do relógio interno. */
    var ultimoChamado by mutableLongStateOf(0L)
        internal set
    var aviso by mutableStateOf<Aviso?>(null)

    /** Relógio interno do último toque. */
    var ultimoToque by mutableLongStateOf(SystemClock.uptimeMillis())

    // ── conexão ─────────────────────────────────────────────────────────────

    var mesa by mutableIntStateOf(prefs.mesa)
        private set
    var credencial by mutableStateOf(prefs.credencial)
        private set
    var conexao by mutableStateOf(
        if (prefs.credencial == null) Conexao.Demonstracao else Conexao.Conectando
    )
        internal set
    var enviando by mutableStateOf(false)
        internal set

    /** Um pareamento por vez. */
    var pareando by mutableStateOf(false)
        private set
    private var pedidoEmEnvio: String? = null

    var conta by mutableStateOf<ContaMesa?>(null)
        private set
    var carregandoConta by mutableStateOf(false)
        private set

    /** Bipe do retorno do pedido; null se o aparelho não conseguir criar o gerador de tom. */
    private val som: ToneGenerator? by lazy {
        runCatching { ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100) }.getOrNull()
    }

    init {
        // The cached cardápio is applied only when paired, since it needs the credential.
        credencial?.let { c ->
            prefs.cardapioJson.takeIf { it.isNotBlank() }?.let { Catalogo.aplicarDoPdv(it, c) }
        }
        carregarPedidos()
        garantirCategoria()
    }

    // ── números que o rodapé e o carrinho mostram ───────────────────────────

    val totalItens get() = carrinho.sumOf { it.quantidade }
    val total get() = carrinho.sumOf { it.produto.preco * it.quantidade }

    /** Houve chamado no último minuto? */
    val chamouHaPouco get() = ultimoChamado > 0 && SystemClock.uptimeMillis() - ultimoChamado < 60_000

    // ── navegação ───────────────────────────────────────────────────────────

    fun irPara(destino: Tela) {
        tela = destino
        gaveta = null; janela = null; produtoAberto = null
        // The search text is kept only when going to the cardápio.
        if (destino != Tela.Cardapio) busca = ""
    }

    /** Volta um nível: janela, produto aberto, gaveta e, por fim, a tela inicial. */
    fun voltar() {
        // The topmost layer closes first; at Inicio with nothing open this does nothing.
        when {
            janela != null -> janela = null
            produtoAberto != null -> produtoAberto = null
            gaveta != null -> gaveta = null
            tela != Tela.Inicio -> irPara(Tela.Inicio)
        }
    }

    fun avisar(texto: String) { aviso = Aviso(texto) }
    fun avisarErro(texto: String) { aviso = Aviso(texto, true) }

    // ── carrinho ────────────────────────────────────────────────────────────

    fun quantidadeNoCarrinho(produto: Produto) =
        carrinho.filter { it.produto.id == produto.id }.sumOf { it.quantidade }

    fun adicionar(produto: Produto, quantidade: Int = 1, observacao: String = "") {
        val indice = indiceDaLinha(produto, observacao)
        if (indice >= 0) {
            // Same product with the same note merges into one line; a different note makes a
            // separate line. Quantity is capped at 99.
            carrinho[indice] =
                carrinho[indice].copy(quantidade = (carrinho[indice].quantidade + quantidade).coerceAtMost(99))
        } else {
            carrinho.add(LinhaCarrinho(produto, quantidade.coerceAtMost(99), observacao))
        }
        // Any change to the cart drops the pending order id, so the next send gets a fresh id
        // instead of reusing one the PDV may already hold.
        pedidoEmEnvio = null
        avisar("${produto.nome} adicionado")
    }

    /** A linha do carrinho com este produto e esta observação, ou -1. */
    private fun indiceDaLinha(produto: Produto, observacao: String) = carrinho.indexOfFirst {
        it.produto.id == produto.id && it.observacao == observacao
    }

    /** A linha some quando a quantidade chega a zero. */
    fun alterarLinha(indice: Int, delta: Int) {
        val linha = carrinho.getOrNull(indice) ?: return
        val nova = linha.quantidade + delta
        // A negative delta that reaches zero or below removes the line; otherwise the result is
        // capped at 99.
        if (nova <= 0) carrinho.removeAt(indice)
        else carrinho[indice] = linha.copy(quantidade = nova.coerceAtMost(99))
        pedidoEmEnvio = null
    }

    // ── envio do pedido ─────────────────────────────────────────────────────

    fun enviarPedido() {
        // Blocks a second send while one is in flight and ignores an empty cart.
        if (carrinho.isEmpty() || enviando) return
        val c = credencial
        // Snapshot the cart; edits made while the request is in flight do not change what is sent
        // or what gets registered.
        val itens = carrinho.toList()
        // O mesmo id vale até o carrinho mudar, para que um reenvio não vire outro pedido.
        val id = pedidoEmEnvio ?: UUID.randomUUID().toString().also { pedidoEmEnvio = it }

        if (c == null) {
            // Demonstração: simula o aceite depois de alguns segundos.
            registrarEnviado(id, itens)
            escopo.launch {
                delay(6000)
                responder(id, StatusPedido.Aceito)
            }
            return
        }

        enviando = true
        escopo.launch { enviarPedidoCorpo(itens, c, id) }
    }

    internal fun registrarEnviado(id: String, itens: List<LinhaCarrinho>) {
        val qtd = itens.sumOf { it.quantidade }
        val valor = itens.sumOf { it.produto.preco * it.quantidade }
        val numero = (pedidos.maxOfOrNull { it.numero } ?: 0) + 1
        // Newest order goes first. The number is the highest so far plus one, so it starts at 1 on
        // an empty list and restarts after pairing or unpairing clears the list.
        pedidos.add(0, Pedido(id, numero, SimpleDateFormat("HH:mm", Locale("pt", "BR")).format(Date()), itens, valor))
        // Only what was sent leaves the cart; lines added or raised while it was being sent stay.
        for (l in itens) alterarLinha(indiceDaLinha(l.produto, l.observacao), -l.quantidade)
        pedidoEmEnvio = null
        gaveta = null; produtoAberto = null
        janela = Janela.Enviado("$qtd ${if (qtd == 1) "item" else "itens"} · ${reais(valor)}")
        salvarPedidos()
    }

    internal fun responder(id: String, status: StatusPedido) {
        val i = pedidos.indexOfFirst { it.id == id }
        // Unknown ids and repeated statuses are ignored, so polling the same ACCEPTED every 4 s
        // does not save again or beep again.
        if (i < 0 || pedidos[i].status == status) return
        pedidos[i] = pedidos[i].copy(status = status)
        salvarPedidos()
        // Any status other than Aceito is shown as a refusal.
        mostrarRetorno(if (status == StatusPedido.Aceito) Resposta.Aceito else Resposta.Recusado, pedidos[i].numero)
    }

    private fun mostrarRetorno(resposta: Resposta, numero: Int) {
        produtoAberto = null; gaveta = null
        janela = Janela.Retorno(resposta, numero)
        // The response counts as a touch, so ultimoToque restarts from it.
        ultimoToque = SystemClock.uptimeMillis()
        // A failing tone must not stop the response window, which is already set above.
        runCatching {
            if (resposta == Resposta.Aceito) som?.startTone(ToneGenerator.TONE_PROP_BEEP2, 600)
            else som?.startTone(ToneGenerator.TONE_PROP_NACK, 700)
        }
    }

    /** Consulta o PDV a cada 4 s pela situação dos pedidos ainda aguardando. */
    suspend fun acompanharPedidos() {
        while (true) {
            delay(CONSULTA_MS)
            val aguardando = pedidos.filter { it.status == StatusPedido.Aguardando }
            val c = credencial
            if (aguardando.isNotEmpty() && c != null) {
                try {
                    val situacoes = Pdv.comCredencial(c, mesa, MesaEstadoAcompanharPedidosSituacoes(this)) { cc ->
                        Pdv.situacoes(cc, mesa, aguardando.map { it.id })
                    }
                    conexao = Conexao.Online
                    // Any other situation leaves the order waiting, to be asked about again on the
                    // next poll.
                    for ((id, situacao) in situacoes) when (situacao) {
                        "ACCEPTED" -> responder(id, StatusPedido.Aceito)
                        "REFUSED" -> responder(id, StatusPedido.Recusado)
                    }
                } catch (erro: PdvErro) {
                    conexao = Conexao.Offline
                    if (erro.semAcesso) {
                        avisarErro("Este tablet perdeu o acesso ao PDV. Chame o responsável.")
                    }
                } catch (_: IOException) {
                    conexao = Conexao.Offline
                }
            }
            // Pedido aguardando há mais de 10 minutos: avisa uma vez só.
            val agora = System.currentTimeMillis()
            for (i in pedidos.indices) {
                val p = pedidos[i]
                if (p.status != StatusPedido.Aguardando || p.avisouDemora) continue
                // criadoEm is wall-clock milliseconds, so the notice fires on the first poll after
                // ten minutes.
                if (agora - p.criadoEm > DEMORA_MS) {
                    pedidos[i] = p.copy(avisouDemora = true)
                    salvarPedidos()
                    // The order is still marked as warned even when another window is open, so the
                    // delay notice is skipped rather than shown later.
                    if (janela == null || janela is Janela.Enviado) mostrarRetorno(Resposta.Demora, p.numero)
                }
            }
        }
    }

    // ── cardápio ────────────────────────────────────────────────────────────

    suspend fun manterCardapio() {
        // The first refresh runs immediately, then every 180,000 ms.
        atualizarCardapio()
        // Revisa o cardápio a cada 3 minutos.
        while (true) {
            delay(CARDAPIO_MS)
            atualizarCardapio()
        }
    }

    suspend fun atualizarCardapio() {
        val c = credencial ?: return
        // A refresh while already Online keeps that label instead of flashing Conectando.
        if (conexao != Conexao.Online) conexao = Conexao.Conectando
        try {
            val sessao = Pdv.comCredencial(c, mesa, MesaEstadoAtualizarCardapioSessao(this)) { cc -> Pdv.sessao(cc, mesa) }
            prefs.pinHashPdv = sessao.optString("adminPinHash")
            val nome = sessao.optString("storeName")
            // Read credencial again: comCredencial may have replaced it through trocarEndereco,
            // or the tablet may have been unpaired while the call was suspended.
            val atual = credencial ?: return
            if (nome.isNotBlank() && nome != atual.nomeLoja) salvarCredencial(atual.copy(nomeLoja = nome))

            val cat = Pdv.comCredencial(credencial!!, mesa, MesaEstadoAtualizarCardapioCatalogo(this)) { cc ->
                Pdv.cardapio(cc, mesa, Catalogo.versao)
            }
            // Unpaired while the catalogue was on its way: the demonstration menu and status stay.
            if (credencial == null) return
            if (!cat.optBoolean("unchanged")) {
                val json = cat.toString()
                // The cache is overwritten only when the catalog accepted the new JSON; a rejected
                // one leaves the last good cardápio stored.
                if (Catalogo.aplicarDoPdv(json, credencial!!)) {
                    prefs.cardapioJson = json
                }
                // Keeps the selected category if it still exists, otherwise moves to the first
                // one.
                garantirCategoria()
            } else if (Catalogo.demonstracao) {
                // Cardápio sem mudança, mas ainda o de demonstração: reaplica o que está em cache.
                prefs.cardapioJson.takeIf { it.isNotBlank() }?.let {
                    Catalogo.aplicarDoPdv(it, credencial!!)
                }
            }
            conexao = Conexao.Online
        } catch (erro: PdvErro) {
            conexao = Conexao.Offline
            if (erro.semAcesso) {
                avisarErro("Este tablet perdeu o acesso ao PDV. Chame o responsável.")
            }
        } catch (_: IOException) {
            conexao = Conexao.Offline
        }
    }

    private fun garantirCategoria() {
        if (Catalogo.categorias.none { it.id == categoria }) {
            // With no categories at all, fall back to "dest".
            categoria = Catalogo.categorias.firstOrNull()?.id ?: "dest"
        }
    }

    internal fun trocarEndereco(nova: Credencial) {
        salvarCredencial(nova)
        // The cached cardápio is reapplied with the new credential.
        prefs.cardapioJson.takeIf { it.isNotBlank() }?.let { Catalogo.aplicarDoPdv(it, nova) }
    }

    private fun salvarCredencial(nova: Credencial) {
        prefs.credencial = nova
        credencial = nova
    }

    // ── chamado e conta ─────────────────────────────────────────────────────

    fun abrirChamar() {
        gaveta = null; produtoAberto = null
        janela = Janela.Chamar
    }

    fun chamar(tipo: TipoChamado) {
        val id = UUID.randomUUID().toString()
        // Set before the credential check, so demonstration mode also shows the recent call.
        ultimoChamado = SystemClock.uptimeMillis()
        gaveta = null
        janela = Janela.Chamado(tipo, id)
        // Without a credential the call only appears on screen; nothing is sent.
        val c = credencial ?: return
        escopo.launch { MesaEstadoChamar(c, this@MesaEstado, id, tipo)(this) }
    }

    /** Cancela o chamado aberto, no tablet e no PDV. */
    fun cancelarChamado() {
        // Read the open call before janela is cleared on the next line, otherwise its id is lost
        // and the PDV is never told to cancel.
        val chamado = janela as? Janela.Chamado
        // Zero makes chamouHaPouco false, since it requires a positive timestamp.
        ultimoChamado = 0
        janela = null
        avisar("Chamado cancelado")
        val c = credencial ?: return
        if (chamado != null) escopo.launch {
            try {
                Pdv.comCredencial(c, mesa, ::salvarCredencial) { cc -> Pdv.cancelarChamado(cc, mesa, chamado.id) }
            } catch (_: PdvErro) {
                // o cliente já viu o cancelamento na tela
            } catch (_: IOException) {
                // o cliente já viu o cancelamento na tela
            }
        }
    }

    fun abrirConta() {
        gaveta = Gaveta.Conta
        // In demonstration the drawer opens without loading; conta keeps whatever it held.
        val c = credencial ?: return
        carregandoConta = true
        escopo.launch {
            try {
                conta = Pdv.comCredencial(c, mesa, MesaEstadoAbrirContaEndereco(this@MesaEstado), MesaEstadoAbrirContaConta(this@MesaEstado))
                conexao = Conexao.Online
            } catch (_: Exception) {
                // Any failure clears the bill so an outdated one is never shown as current.
                conta = null
                conexao = Conexao.Offline
            } finally {
                carregandoConta = false
            }
        }
    }

    // ── configuração ────────────────────────────────────────────────────────

    fun definirMesa(numero: Int) {
        // Numbers outside 1..999 are ignored silently.
        if (numero !in 1..999) return
        mesa = numero
        prefs.mesa = numero
    }

    fun conferirPin(pin: String): Boolean = prefs.conferePin(pin)

    /**
     * Pareia o tablet com o PDV pelo código. [ipInformado] vazio procura o PDV na
     * rede; o primeiro candidato que aceitar o código fica com este tablet.
     * Devolve null se deu certo, ou a mensagem de erro.
     */
    suspend fun parear(ipInformado: String, porta: Int, codigo: String): String? {
        // A second pairing or address change while one runs gets this message instead of running
        // in parallel.
        if (pareando) return "Aguarde…"
        pareando = true
        try {
            val candidatos = if (ipInformado.isBlank()) {
                Pdv.procurar("*", porta).map { it.ip to it.porta }
            } else {
                listOf(ipInformado.trim() to porta)
            }
            if (candidatos.isEmpty()) {
                return "Não encontramos o PDV na rede. Digite o IP mostrado no PDV."
            }
            var ultimoErro = "Não foi possível parear."
            for ((ip, p) in candidatos) {
                try {
                    // The description is cut to 60 characters.
                    val descricao = "Mesa $mesa · ${Build.MODEL}".take(60)
                    val c = Pdv.parear(ip, p, codigo, descricao)
                    salvarCredencial(c)
                    // Orders and cardápio from before pairing are discarded; the demonstration
                    // menu stays until the PDV menu loads.
                    pedidos.clear()
                    salvarPedidos()
                    Catalogo.usarDemonstracao()
                    conexao = Conexao.Conectando
                    // atualizarCardapio catches its own errors, so pairing counts as done even if
                    // the menu fails to load.
                    atualizarCardapio()
                    return null
                } catch (erro: PdvErro) {
                    // Every candidate is tried; only the last error is returned.
                    ultimoErro = erro.message ?: ultimoErro
                } catch (_: IOException) {
                    ultimoErro = "O PDV não respondeu em $ip. Confira o IP e se o PDV está ligado."
                }
            }
            return ultimoErro
        } finally {
            pareando = false
        }
    }

    /**
     * Aponta o tablet para outro endereço do PDV sem desparear. A sessão é testada
     * no endereço novo com a credencial atual; só se ele aceitar o endereço é gravado.
     */
    suspend fun trocarIpPdv(ipInformado: String, porta: Int): String? {
        val c = credencial ?: return "Tablet ainda não pareado."
        val ip = ipInformado.trim()
        // The address is checked before taking the pairing lock.
        if (!Pdv.ipLocal(ip)) return "Confira o IP do PDV (rede da loja)"
        if (pareando) return "Aguarde…"
        pareando = true
        try {
            val novaCredencial = c.copy(ip, porta)
            // The session is tested at the new address first; an exception leaves the stored
            // address unchanged.
            Pdv.sessao(novaCredencial, mesa)
            trocarEndereco(novaCredencial)
            conexao = Conexao.Conectando
            atualizarCardapio()
            return null
        } catch (erro: PdvErro) {
            return if (erro.semAcesso) "Esse PDV não reconhece este tablet. Desfaça o pareamento e pareie de novo."
            else erro.message ?: "O PDV respondeu com erro."
        } catch (_: IOException) {
            return "O PDV não respondeu em $ip:$porta. Confira o IP e se o PDV está ligado."
        } finally {
            pareando = false
        }
    }

    /** Lê o QR Code gerado pelo PDV (pdvmesa://pair?ip=…&port=…&code=…) e pareia. */
    suspend fun parearPorQr(conteudo: String): String? {
        val uri = runCatching { Uri.parse(conteudo.trim()) }.getOrNull()
        if (uri == null || uri.scheme != "pdvmesa" || uri.host != "pair")
            return "Este QR Code não é do PDV."
        val ip = uri.getQueryParameter("ip").orEmpty()
        // A missing or non-numeric port falls back to 8787.
        val porta = uri.getQueryParameter("port")?.toIntOrNull() ?: Preferencias.PORTA_PADRAO
        val codigo = uri.getQueryParameter("code").orEmpty()
        // The code must have exactly 6 characters. An empty ip is allowed and makes parear search
        // the network.
        if (codigo.length != 6) return "QR Code incompleto. Gere um novo no PDV."
        return parear(ip, porta, codigo)
    }

    fun desfazerPareamento() {
        prefs.credencial = null
        credencial = null
        pedidos.clear()
        salvarPedidos()
        conta = null
        conexao = Conexao.Demonstracao
        Catalogo.usarDemonstracao()
        garantirCategoria()
    }

    // ── persistência dos pedidos da mesa (12 h) ─────────────────────────────

    private fun salvarPedidos() {
        val lista = JSONArray()
        for (p in pedidos) {
            val itens = JSONArray()
            for (l in p.itens) itens.put(
                JSONObject().put("id", l.produto.id).put("nome", l.produto.nome)
                    .put("preco", l.produto.preco).put("qtd", l.quantidade).put("obs", l.observacao)
            )
            lista.put(
                JSONObject().put("id", p.id).put("numero", p.numero).put("hora", p.hora)
                    .put("total", p.total).put("status", p.status.name).put("criadoEm", p.criadoEm)
                    .put("avisouDemora", p.avisouDemora).put("itens", itens)
            )
        }
        prefs.pedidosJson = lista.toString()
    }

    private fun carregarPedidos() {
        // Missing or malformed JSON leaves the order list empty.
        val lista = runCatching { JSONArray(prefs.pedidosJson) }.getOrNull() ?: return
        // Orders older than 12 hours, and those without criadoEm (read as 0), are dropped.
        val limite = System.currentTimeMillis() - GUARDA_PEDIDOS_MS
        for (i in 0 until lista.length()) {
            val o = lista.optJSONObject(i) ?: continue
            if (o.optLong("criadoEm") < limite) continue
            val itens = o.optJSONArray("itens") ?: JSONArray()
            pedidos.add(
                Pedido(
                    id = o.optString("id"),
                    numero = o.optInt("numero"),
                    hora = o.optString("hora"),
                    itens = (0 until itens.length()).map { j ->
                        val x = itens.getJSONObject(j)
                        LinhaCarrinho(
                            Produto(x.optInt("id"), "", x.optString("nome"), "", x.optDouble("preco"), ""),
                            x.optInt("qtd"), x.optString("obs"),
                        )
                    },
                    total = o.optDouble("total"),
                    status = runCatching { StatusPedido.valueOf(o.optString("status")) }.getOrDefault(StatusPedido.Aguardando),
                    criadoEm = o.optLong("criadoEm"),
                    avisouDemora = o.optBoolean("avisouDemora"),
                )
            )
        }
    }
}
