// Stand-in for the app's update server (https://servidor.example/): serves versao.json
// and the APK it names, over HTTPS, and counts how often each path was fetched.
package br.com.brimelix.mesa.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.FileInputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONObject

class ServidorAtualizacao(
    val versionCode: Long = 2,
    val versionName: String = "1.1",
    val notes: String = "Correções e melhorias.",
    val apk: ByteArray = ByteArray(300_000) { (it * 31 % 251).toByte() },
    val endereco: String = "10.77.0.1",
    val porta: Int = 443,
    /** Arquivo PKCS12 com a chave do servidor (senha "changeit", alias "servidor"). */
    val chave: String = System.getProperty("mesa.servidor.chave") ?: error("falta -Dmesa.servidor.chave"),
) {
    companion object {
        const val PASTA = "/aplicativos/PedidoMesa/"
        const val HOST = "https://servidor.example"
    }

    val caminhoVersao = "${PASTA}versao.json"
    val caminhoApk = "${PASTA}PedidoMesa-$versionName.apk"
    val urlApk = "$HOST$caminhoApk"

    private val contagem = ConcurrentHashMap<String, Int>()
    private var https: HttpsServer? = null
    private var pool: ExecutorService? = null

    /** Quantas vezes [caminho] (sem a query) foi pedido. */
    fun acessos(caminho: String): Int = contagem[caminho] ?: 0
    fun acessos(): Map<String, Int> = HashMap(contagem)

    fun start(): ServidorAtualizacao {
        val senha = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(chave).use { ks.load(it, senha) }
        val so = KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setKeyEntry("servidor", ks.getKey("servidor", senha), senha, ks.getCertificateChain("servidor"))
        }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(so, senha) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val p = Executors.newFixedThreadPool(2)
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName(endereco), porta), 16)
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.createContext("/") { atender(it) }
        s.executor = p
        s.start()
        https = s; pool = p
        return this
    }

    fun stop() {
        https?.stop(0)
        pool?.shutdownNow()
        https = null; pool = null
    }

    private fun atender(t: HttpExchange) {
        t.requestBody.readBytes()
        val caminho = t.requestURI.path
        contagem.merge(caminho, 1, Int::plus)
        val (status, tipo, corpo) = when {
            t.requestMethod != "GET" -> Triple(405, "text/plain", "método não aceito".toByteArray())
            caminho == caminhoVersao -> Triple(200, "application/json; charset=utf-8",
                JSONObject().put("versionCode", versionCode).put("versionName", versionName)
                    .put("notes", notes).put("apk", urlApk).toString().toByteArray())
            caminho == caminhoApk -> Triple(200, "application/vnd.android.package-archive", apk)
            else -> Triple(404, "text/plain", "não encontrado".toByteArray())
        }
        t.responseHeaders.set("Content-Type", tipo)
        t.sendResponseHeaders(status, if (corpo.isEmpty()) -1 else corpo.size.toLong())
        t.responseBody.use { it.write(corpo) }
    }
}
