/*
 * Stores the table app's settings in a private SharedPreferences file named "mesa", and keeps the
 * menu in a separate JSON file in app storage. Each property reads storage on get and writes with
 * apply() on set, so nothing is cached in memory. Clearing the credential also wipes the PIN hash,
 * the saved orders and the menu file, which ties that data to one paired PDV.
 */
package br.com.brimelix.mesa

import android.content.Context
import android.content.SharedPreferences
import java.io.File
import java.security.MessageDigest

// Persistência simples do app da mesa.
class Preferencias(contexto: Context) {
    private val sp: SharedPreferences = contexto.getSharedPreferences("mesa", Context.MODE_PRIVATE)
    // Cópia do cardápio num arquivo, fora das SharedPreferences.
    private val arquivoCardapio = File(contexto.filesDir, "cardapio.json")

    var mesa: Int
        get() = sp.getInt("mesa", 1)
        set(valor) { sp.edit().putInt("mesa", valor).apply() }

    var credencial: Credencial?
        get() {
            // Returns null unless both IP and token are stored; the other fields fall back to
            // PORTA_PADRAO or empty strings.
            val ip = sp.getString("pdv_ip", null) ?: return null
            val token = sp.getString("pdv_token", null) ?: return null
            return Credencial(
                ip = ip,
                porta = sp.getInt("pdv_porta", PORTA_PADRAO),
                deviceId = sp.getString("pdv_device", "") ?: "",
                token = token,
                lojaId = sp.getString("pdv_loja", "") ?: "",
                nomeLoja = sp.getString("pdv_nome", "") ?: "",
            )
        }
        set(valor) {
            val e = sp.edit()
            // Assigning null unpairs the app, so a later PDV starts without the old PIN, orders or
            // menu.
            if (valor == null) {
                e.remove("pdv_ip").remove("pdv_porta").remove("pdv_device")
                    .remove("pdv_token").remove("pdv_loja").remove("pdv_nome")
                    .remove("pin_hash_pdv").remove("pedidos")
                arquivoCardapio.delete()
            } else {
                e.putString("pdv_ip", valor.ip).putInt("pdv_porta", valor.porta)
                    .putString("pdv_device", valor.deviceId).putString("pdv_token", valor.token)
                    .putString("pdv_loja", valor.lojaId).putString("pdv_nome", valor.nomeLoja)
            }
            // All key edits are committed together in one asynchronous apply, while the menu file
            // is deleted right away.
            e.apply()
        }

    // Hash do PIN; vazio = PIN padrão.
    var pinHashPdv: String
        get() = sp.getString("pin_hash_pdv", "") ?: ""
        set(valor) { sp.edit().putString("pin_hash_pdv", valor).apply() }

    // Lista de pedidos da mesa, em JSON.
    var pedidosJson: String
        get() = sp.getString("pedidos", "") ?: ""
        set(valor) { sp.edit().putString("pedidos", valor).apply() }

    // Último cardápio salvo; vazio se o arquivo não puder ser lido.
    var cardapioJson: String
        get() = try { arquivoCardapio.readText() } catch (e: Throwable) { "" }
        set(valor) { try { arquivoCardapio.writeText(valor) } catch (e: Throwable) {} }

    fun conferePin(pin: String): Boolean {
        // A blank stored hash means only the default PIN "1234" is accepted.
        val atual = if (pinHashPdv.isBlank()) hash(PIN_PADRAO) else pinHashPdv
        return hash(pin) == atual
    }

    private fun hash(s: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest("brimelix-mesa:$s".toByteArray())
        // Each byte becomes two lowercase hex digits, so the 32-byte digest gives 64 characters.
        return d.joinToString("") { "%02x".format(it) }
    }

    companion object {
        const val PIN_PADRAO = "1234"
        const val PORTA_PADRAO = 8787
    }
}
