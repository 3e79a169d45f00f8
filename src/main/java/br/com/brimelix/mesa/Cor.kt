package br.com.brimelix.mesa

import androidx.compose.ui.graphics.Color

/** Cores do aplicativo. */
object Cor {
    /**
     * Each value is packed ARGB in hex: the first byte is alpha, so every color starting with FF
     * is fully opaque.
     */
    val Marca = Color(0xFFF15A0A)
    val Marca2 = Color(0xFFFF7D1A)
    val Fundo = Color(0xFF0F0F11)
    val Painel = Color(0xFF16161A)
    val Cartao = Color(0xFF1D1D22)
    val Cartao2 = Color(0xFF25252B)
    val Linha = Color(0xFF2C2C33)
    val Texto = Color(0xFFF4F4F5)
    val Suave = Color(0xFF9B9BA4)
    val Claro = Color(0xFFD4D4D8)
    val Ok = Color(0xFF2FB344)
    val AvisoFundo = Color(0xFF3A2F12)
    val AvisoTexto = Color(0xFFF5C451)
    val OkFundo = Color(0xFF12301B)
    val OkTexto = Color(0xFF5FD57A)
    val Erro = Color(0xFFFF6B5B)

    /** Véu semitransparente para escurecer o fundo. */
    val Escurecer = Color(0xA6000000)
}
