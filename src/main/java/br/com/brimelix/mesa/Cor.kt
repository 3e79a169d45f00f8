/*
 * Defines the app palette as fixed Compose colors in one singleton object; every entry is opaque
 * except the semitransparent dimming veil.
 */
package br.com.brimelix.mesa

import androidx.compose.ui.graphics.Color

/** Cores do aplicativo. */
object Cor {
    /**
     * Literals are 0xAARRGGBB, so the leading FF alpha byte makes each of these fully opaque.
     */
    val marca = Color(0xFFF15A0A)
    val marca2 = Color(0xFFFF7D1A)
    val fundo = Color(0xFF0F0F11)
    val painel = Color(0xFF16161A)
    val cartao = Color(0xFF1D1D22)
    val cartao2 = Color(0xFF25252B)
    val linha = Color(0xFF2C2C33)
    val texto = Color(0xFFF4F4F5)
    val suave = Color(0xFF9B9BA4)
    val claro = Color(0xFFD4D4D8)
    val ok = Color(0xFF2FB344)
    val avisoFundo = Color(0xFF3A2F12)
    val avisoTexto = Color(0xFFF5C451)
    val okFundo = Color(0xFF12301B)
    val okTexto = Color(0xFF5FD57A)
    val erro = Color(0xFFFF6B5B)

    /** Véu semitransparente para escurecer o fundo. */
    val escurecer = Color(0xA6000000)
}
