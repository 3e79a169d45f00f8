/*
 * Finds PDV servers on the local network and calls their JSON HTTP API. Discovery sends a UDP
 * query to broadcast addresses on port + 1 and collects replies keyed by sender IP; if nothing
 * answers, it sends the query to every address in the device's private subnets. Pairing trades a
 * code for a Credencial through an unauthenticated POST. All later calls go through requisitar
 * with bearer token, device id and table headers, and comCredencial wraps them with a retry and
 * rediscovery. Network work runs on Dispatchers.IO, and failures reach callers as IOException or
 * PdvErro.
 */
package br.com.brimelix.mesa

import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.HttpURLConnection
import java.net.Inet4Address
import java.net.InetAddress
import java.net.NetworkInterface
import java.net.SocketTimeoutException
import java.net.URL
import java.net.URLEncoder
import java.util.Collections
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conversa HTTP (JSON) com o PDV que roda no computador da loja.
 */
object Pdv {

    /**
     * Timeouts in milliseconds, applied to every request in requisitar.
     */
    private const val TEMPO_CONEXAO = 4000
    private const val TEMPO_LEITURA = 8000

    // ---- Descoberta via UDP broadcast ----------------------------------------

    private const val PERGUNTA = ""
    private const val RESPOSTA = ""

    /** Diz se [ip] é um IPv4 privado (10/8, 172.16/12 ou 192.168/16). */
    fun ipLocal(ip: String): Boolean {
        val p = ip.trim().split('.').mapNotNull { it.toIntOrNull() }
        if (p.size != 4 || p.any { it !in 0..255 }) return false
        return p[0] == 10 ||
            (p[0] == 172 && p[1] in 16..31) ||
            (p[0] == 192 && p[1] == 168)
    }

    /** Monta a URL absoluta de um caminho de imagem do PDV; vazio sem credencial ou sem caminho. */
    fun urlImagem(c: Credencial?, caminho: String): String =
        if (c == null || caminho.isBlank()) "" else "http://${c.ip}:${c.porta}$caminho"

    /**
     * Procura PDVs que estejam rodando nesta rede local.
     *
     * Envia a pergunta por UDP aos endereços de broadcast, na porta [porta] + 1,
     * e ouve as respostas por [esperaMs]. Se ninguém responder, envia a pergunta
     * a cada endereço das sub-redes privadas deste aparelho e ouve por mais 2 s.
     */
    suspend fun procurar(
        lojaId: String = "*",
        porta: Int = Preferencias.PORTA_PADRAO,
        esperaMs: Int = 1500,
    ): List<PdvEncontrado> = withContext(Dispatchers.IO) {
        // Keyed by sender IP, so repeated replies from one PDV overwrite each other. Insertion
        // order is kept, and comCredencial relies on it when it takes the first result.
        val achados = LinkedHashMap<String, PdvEncontrado>()
        try {
            DatagramSocket().use { sock ->
                sock.broadcast = true
                // The short receive timeout lets ouvir recheck its deadline instead of blocking
                // past the listening window.
                sock.soTimeout = 300
                val pergunta = "$PERGUNTA$lojaId".toByteArray(Charsets.UTF_8)
                // One 512-byte buffer is reused for every reply; longer datagrams are truncated.
                val recebido = ByteArray(512)

                // Primeiro os endereços de broadcast...
                for (destino in enderecosBroadcast()) {
                    // Send failures are ignored per destination, so one unreachable address does
                    // not stop the others.
                    runCatching {
                        sock.send(DatagramPacket(pergunta, pergunta.size, destino, porta + 1))
                    }
                }
                ouvir(recebido, sock, achados, esperaMs)

                // ...e, sem resposta, cada endereço das sub-redes locais
                if (achados.isEmpty()) {
                    for (destino in enderecosDaRede()) {
                        runCatching {
                            sock.send(DatagramPacket(pergunta, pergunta.size, destino, porta + 1))
                        }
                    }
                    ouvir(recebido, sock, achados, 2000)
                }
            }
        } catch (_: IOException) {
            // sem rede: devolve o que já foi achado
        }
        // If the socket cannot be created or another IOException occurs, the replies gathered so
        // far are still returned.
        achados.values.toList()
    }

    /** Ouve respostas por [ms] ms e guarda cada PDV encontrado pelo seu IP. */
    private fun ouvir(buf: ByteArray, sock: DatagramSocket, achados: MutableMap<String, PdvEncontrado>, ms: Int) {
        // The deadline is wall-clock time, and a pending receive can overrun it by up to the
        // socket timeout.
        val ate = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < ate) {
            val p = DatagramPacket(buf, buf.size)
            try { sock.receive(p) } catch (_: SocketTimeoutException) { continue }
            val texto = String(p.data, 0, p.length, Charsets.UTF_8)
            val partes = texto.split('|')
            val ip = p.address.hostAddress ?: continue
            // A valid reply has at least three '|'-separated fields, the first equal to RESPOSTA,
            // and comes from a private IPv4 address. The second and optional fourth fields go to
            // PdvEncontrado as received.
            if (partes.size < 3 || partes[0] != RESPOSTA || !ipLocal(ip)) continue
            // The third field is the HTTP port; a non-numeric value drops the reply.
            val porta = partes[2].toIntOrNull() ?: continue
            achados[ip] = PdvEncontrado(ip, porta, partes[1], partes.getOrElse(3) { "" })
        }
    }

    /**
     * Todos os endereços IPv4 das sub-redes privadas das interfaces ativas deste
     * aparelho, menos o próprio e os de rede e broadcast. Usa o prefixo da
     * interface quando está entre 22 e 30 bits; fora disso, /24.
     */
    internal fun enderecosDaRede(): List<InetAddress> {
        val achados = LinkedHashSet<InetAddress>()
        // Any exception while reading interfaces is swallowed, and the addresses collected up to
        // that point are returned.
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
                ?: emptyList()
            for (iface in interfaces.filter { it.isUp && !it.isLoopback }) {
                for (ia in iface.interfaceAddresses) {
                    val endereco = ia.address as? Inet4Address ?: continue
                    if (!ipLocal(endereco.hostAddress ?: "")) continue
                    val bytes = endereco.address
                    // Packs the four address bytes big-endian into an Int; the 0xFF masks undo
                    // Kotlin's signed byte extension.
                    val base = ((bytes[0].toInt() and 0xFF) shl 24) or
                        ((bytes[1].toInt() and 0xFF) shl 16) or
                        ((bytes[2].toInt() and 0xFF) shl 8) or
                        (bytes[3].toInt() and 0xFF)
                    val bits = ia.networkPrefixLength.toInt().let { if (it in 22..30) it else 24 }
                    val mascara = (-1) shl (32 - bits)
                    val origem = base and mascara
                    val total = 1 shl (32 - bits)
                    // Starting at 1 and stopping before total - 1 excludes the network and
                    // broadcast addresses.
                    for (i in 1 until total - 1) {
                        val alvo = origem + i
                        if (alvo == base) continue
                        // ushr plus toByte keeps the low 8 bits of each octet. The set removes
                        // duplicates when two interfaces share a subnet.
                        achados.add(InetAddress.getByAddress(byteArrayOf(
                            (alvo ushr 24).toByte(), (alvo ushr 16).toByte(),
                            (alvo ushr 8).toByte(), alvo.toByte(),
                        )))
                    }
                }
            }
        }
        return achados.toList()
    }

    /** O endereço fixo inicial mais os de broadcast das interfaces IPv4 ativas. */
    internal fun enderecosBroadcast(): List<InetAddress> {
        // This address is resolved outside runCatching, so a resolution failure propagates;
        // procurar catches it as IOException.
        val achados = mutableListOf(InetAddress.getByName(""))
        runCatching {
            val interfaces = NetworkInterface.getNetworkInterfaces()?.let { Collections.list(it) }
                ?: emptyList()
            for (iface in interfaces.filter { it.isUp && !it.isLoopback }) {
                for (ia in iface.interfaceAddresses) {
                    val destino = ia.address
                    val bcast = ia.broadcast
                    // Only IPv4 addresses carry a broadcast address, and each one is added once.
                    if (destino is Inet4Address && bcast != null && bcast !in achados) achados.add(bcast)
                }
            }
        }
        return achados
    }

    // ---- Pareamento ----------------------------------------------------------

    /** Troca o código de pareamento por uma [Credencial] do aparelho. */
    suspend fun parear(ip: String, porta: Int, codigo: String, nomeAparelho: String): Credencial {
        // The IP is rejected before any network traffic happens.
        if (!ipLocal(ip)) throw PdvErro("Informe o IP do computador do PDV na rede da loja.")
        val corpo = JSONObject().put("code", codigo).put("deviceName", nomeAparelho)
        // No credential is passed, so no auth headers are sent. getString throws if deviceId,
        // token or storeId is missing; only storeName is optional.
        val r = requisitar("POST", "http://$ip:$porta/api/v1/pair", corpo, null)
        return Credencial(ip, porta, r.getString("deviceId"), r.getString("token"), r.getString("storeId"), r.optString("storeName"))
    }

    // ---- Chamadas autenticadas ----------------------------------------------

    /**
     * Roda [acao] com a credencial salva. Se a conexão falhar duas vezes, faz um
     * [procurar] pela loja da credencial e roda [acao] de novo no endereço achado,
     * avisando [aoMudarEndereco] quando ele mudou.
     */
    suspend fun <T> comCredencial(c: Credencial, mesa: Int, aoMudarEndereco: (Credencial) -> Unit, acao: suspend (Credencial) -> T): T {
        // Only IOException triggers another attempt; PdvErro and other exceptions propagate at
        // once.
        try {
            return acao(c)
        } catch (_: IOException) {}
        try {
            return acao(c)           // segunda tentativa
        } catch (_: IOException) {}
        // PDV com IP novo.
        val nova = procurar(c.lojaId, c.porta).firstOrNull() ?: throw PdvErro("")
        val atualizada = c.copy(ip = nova.ip, porta = nova.porta)
        // The callback runs only when the IP or port actually changed. An IOException from the
        // final attempt reaches the caller.
        if (atualizada != c) aoMudarEndereco(atualizada)
        return acao(atualizada)
    }

    suspend fun sessao(c: Credencial, mesa: Int): JSONObject =
        requisitar("GET", "${base(c)}/api/v1/session", null, c, mesa)

    suspend fun cardapio(c: Credencial, mesa: Int, versao: String): JSONObject =
        requisitar("GET", "${base(c)}/api/v1/catalog?since=${URLEncoder.encode(versao, "UTF-8")}", null, c, mesa)

    suspend fun enviarPedido(c: Credencial, mesa: Int, pedidoId: String, itens: List<ItemEnvio>): String {
        val arr = JSONArray()
        // Each item becomes a JSON object; insertion order is preserved in the array.
        itens.forEach { arr.put(JSONObject().put("productId", it.produtoId).put("quantity", it.quantidade).put("notes", it.observacao)) }
        val corpo = JSONObject().put("orderId", pedidoId).put("table", mesa.toString()).put("items", arr)
        val r = requisitar("POST", "${base(c)}/api/v1/orders", corpo, c, mesa)
        // Returns an empty string when the response has no status field.
        return r.optString("status")
    }

    suspend fun situacoes(c: Credencial, mesa: Int, ids: List<String>): Map<String, String> {
        // All ids are joined with commas and sent as one encoded parameter; an empty list sends an
        // empty ids value.
        val q = URLEncoder.encode(ids.joinToString(","), "UTF-8")
        val r = requisitar("GET", "${base(c)}/api/v1/orders?ids=$q", null, c, mesa)
        // A missing statuses object yields an empty map; otherwise each key maps to its value as a
        // string.
        val obj = r.optJSONObject("statuses") ?: return emptyMap()
        return obj.keys().asSequence().associateWith { obj.optString(it) }
    }

    suspend fun chamar(c: Credencial, mesa: Int, chamadoId: String, tipo: String) {
        requisitar("POST", "${base(c)}/api/v1/calls", JSONObject().put("callId", chamadoId).put("table", mesa.toString()).put("kind", tipo), c, mesa)
    }

    suspend fun cancelarChamado(c: Credencial, mesa: Int, chamadoId: String) {
        requisitar("POST", "${base(c)}/api/v1/calls/cancel", JSONObject().put("callId", chamadoId), c, mesa)
    }

    suspend fun conta(c: Credencial, mesa: Int): ContaMesa {
        val r = requisitar("GET", "${base(c)}/api/v1/bill?table=$mesa", null, c, mesa)
        // A missing items array yields no lines, and optDouble returns NaN for any absent number.
        val itens = r.optJSONArray("items") ?: JSONArray()
        return ContaMesa(
            r.optBoolean("open"),
            (0 until itens.length()).map { i ->
                val o = itens.getJSONObject(i)
                LinhaConta(o.optString("name"), o.optDouble("quantity"), o.optDouble("total"))
            },
            r.optDouble("subtotal"),
            r.optDouble("serviceCharge"),
            r.optDouble("total"),
        )
    }

    // ---- util ----

    private fun base(c: Credencial) = "http://${c.ip}:${c.porta}"

    /**
     * Silences the deprecation warning for the URL constructor.
     */
    @Suppress("DEPRECATION")
    private suspend fun requisitar(
        metodo: String,
        url: String,
        corpo: JSONObject?,
        c: Credencial?,
        mesa: Int = 0,
    ): JSONObject = withContext(Dispatchers.IO) {
        val conexao = URL(url).openConnection() as HttpURLConnection
        try {
            conexao.requestMethod = metodo
            conexao.connectTimeout = TEMPO_CONEXAO
            conexao.readTimeout = TEMPO_LEITURA
            conexao.useCaches = false
            conexao.setRequestProperty("Accept", "application/json")
            // Asks for no keep-alive, so each call opens a fresh connection.
            conexao.setRequestProperty("Connection", "close")
            c?.let {
                conexao.setRequestProperty("Authorization", "Bearer ${it.token}")
                conexao.setRequestProperty("X-Device-Id", it.deviceId)
                conexao.setRequestProperty("X-Table", mesa.toString())
            }
            if (corpo != null) {
                val bytes = corpo.toString().toByteArray(Charsets.UTF_8)
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                // Fixed-length streaming sends Content-Length and writes the body without
                // buffering it in the connection.
                conexao.setFixedLengthStreamingMode(bytes.size)
                conexao.outputStream.use { it.write(bytes) }
            }
            val status = conexao.responseCode
            // errorStream can be null, and that case becomes an empty body below.
            val fluxo = if (status in 200..299) conexao.inputStream else conexao.errorStream
            val texto = fluxo?.bufferedReader()?.use { it.readText() } ?: ""
            // A body that does not parse becomes an empty object, so the error message falls back
            // to the generic text with the status code.
            val json = runCatching { JSONObject(texto) }.getOrDefault(JSONObject())
            // Success requires both a 2xx status and a true flag in the body. The PdvErro's second
            // argument is true only for status 401.
            if (status !in 200..299 || !json.optBoolean("")) {
                throw PdvErro(
                    json.optString("message").ifBlank { "O PDV respondeu com erro ($status)." },
                    status == 401,
                )
            }
            json
        } finally {
            // Disconnecting in finally releases the connection on both success and error paths.
            conexao.disconnect()
        }
    }
}
