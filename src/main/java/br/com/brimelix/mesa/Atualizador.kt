/*
 * Checks a JSON version file on the server, downloads a newer APK into the app's storage and hands
 * it to the Android package installer. Callers are expected to run consultar, pass the returned
 * Versao to baixar, check podeInstalar (calling abrirPermissao if needed), then call instalar with
 * the file baixar returned. Network work runs on the IO dispatcher, and progress callbacks are
 * posted to the main dispatcher. Each download empties the shared update folder before writing.
 */
package br.com.brimelix.mesa

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Sistema proprio de atualizacao: consulta o versao.json no servidor, baixa o
 * APK novo dentro do proprio app e abre o instalador do Android. Nao usa loja.
 */
object Atualizador {

    private const val ENDERECO_VERSAO =
        "https://servidor.example/aplicativos/PedidoMesa/versao.json"

    // Qualquer outro endereco de download de APK sera recusado.
    private const val ORIGEM_PERMITIDA = "https://servidor.example/"

    data class Versao(val codigo: Long, val nome: String, val apk: String, val notas: String)

    /** versionCode do app que esta instalado agora. */
    fun versaoInstalada(ctx: Context): Long = runCatching {
        /**
         * If this lookup throws, the result is Long.MAX_VALUE, so consultar treats every server
         * version as not newer and reports no update.
         */
        val info = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
    }.getOrDefault(Long.MAX_VALUE)

    /** Pergunta ao servidor se existe versao mais nova. null = em dia ou falha. */
    suspend fun consultar(ctx: Context): Versao? = withContext(Dispatchers.IO) {
        runCatching {
            // The timestamp makes each URL distinct, which together with useCaches = false keeps a
            // cached versao.json from being served.
            val conexao = URL("$ENDERECO_VERSAO?t=${System.currentTimeMillis()}")
                .openConnection() as HttpURLConnection
            conexao.connectTimeout = 8000
            conexao.readTimeout = 8000
            conexao.useCaches = false
            try {
                // A non-200 status ends the check with null, and exceptions from connecting,
                // reading or parsing also become null through runCatching.
                if (conexao.responseCode != HttpURLConnection.HTTP_OK) return@runCatching null
                val texto = conexao.inputStream.bufferedReader().use { it.readText() }
                val json = JSONObject(texto)
                // Missing keys fall back to 0 or an empty string, so a file without versionCode
                // gives codigo 0, which the next check rejects.
                val v = Versao(
                    codigo = json.optLong("versionCode"),
                    nome = json.optString("versionName"),
                    apk = json.optString("apk"),
                    notas = json.optString("notes")
                )
                // Example: with 41 installed, server version 42 with an apk under the allowed
                // origin is returned, while version 41 or an apk on another host gives null.
                if (v.codigo <= versaoInstalada(ctx)) null
                else if (!v.apk.startsWith(ORIGEM_PERMITIDA)) null else v
            } finally {
                conexao.disconnect()
            }
        }.getOrNull()
    }

    /** Baixa o APK novo para a pasta do app, informando o progresso (0..100). */
    suspend fun baixar(
        ctx: Context,
        v: Versao,
        progresso: (Int) -> Unit
    ): File = withContext(Dispatchers.IO) {
        // When external app storage is unavailable, the internal cache dir is used instead.
        val pasta = File(ctx.getExternalFilesDir(null) ?: ctx.cacheDir, "atualizacao")
        pasta.mkdirs()
        pasta.listFiles()?.forEach { it.delete() } // limpa versoes antigas baixadas

        val destino = File(pasta, "atualizacao-${v.codigo}.apk")
        // Bytes go to this temporary name first, so destino appears only after a complete
        // download.
        val parcial = File(pasta, "baixando.tmp")
        val conexao = URL(v.apk).openConnection() as HttpURLConnection
        conexao.connectTimeout = 15000
        conexao.readTimeout = 30000
        conexao.useCaches = false
        try {
            if (conexao.responseCode != HttpURLConnection.HTTP_OK) {
                throw IllegalStateException("O servidor respondeu ${conexao.responseCode}.")
            }
            // This is -1 when the server sends no length.
            val total = conexao.contentLengthLong
            var lido = 0L
            // Starting at -2 means the first value is always reported, even -1 for an unknown
            // size.
            var ultimo = -2
            conexao.inputStream.use { entrada ->
                FileOutputStream(parcial).use { saida ->
                    val bloco = ByteArray(64 * 1024)
                    while (true) {
                        val n = entrada.read(bloco)
                        if (n < 0) break
                        saida.write(bloco, 0, n)
                        lido += n
                        // Example: total 2,000,000 and lido 500,000 gives 25. With an unknown size
                        // every value is -1, so it is reported once.
                        val pct = if (total > 0) ((lido * 100) / total).toInt() else -1
                        if (pct != ultimo) {
                            ultimo = pct
                            withContext(Dispatchers.Main) { progresso(pct) }
                        }
                    }
                }
            }
            // Zero bytes, or a count that differs from the declared length, counts as a failed
            // download.
            if (lido == 0L || (total > 0 && lido != total)) {
                throw IllegalStateException("Download incompleto. Tente de novo.")
            }
            if (!parcial.renameTo(destino)) {
                throw IllegalStateException("Não foi possível salvar a atualização.")
            }
            destino
        } finally {
            conexao.disconnect()
            // This runs on every path, and after a successful rename the temporary name no longer
            // exists.
            parcial.delete()
        }
    }

    /** Android 8+ exige permissao para instalar APK de fora da loja. */
    fun podeInstalar(ctx: Context): Boolean =
        ctx.packageManager.canRequestPackageInstalls()

    /**
     * Opens the system screen where the user can allow this app to install packages. NEW_TASK
     * allows starting it from a non-activity context.
     */
    fun abrirPermissao(ctx: Context) {
        ctx.startActivity(
            Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${ctx.packageName}"))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }

    /** Abre o instalador do Android com o APK baixado. */
    fun instalar(ctx: Context, apk: File) {
        // The authority must match a FileProvider declared by the app whose paths cover the update
        // folder.
        val uri = FileProvider.getUriForFile(ctx, "${ctx.packageName}.atualizacao", apk)
        // The read grant lets the installer open the content URI.
        ctx.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
