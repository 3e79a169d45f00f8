/*
 * Immutable menu item; destaque defaults to false and precoAntigo to null when omitted.
 */
package br.com.brimelix.mesa

data class Produto(
    val id: Int,
    val categoria: String,
    val nome: String,
    val descricao: String,
    val preco: Double,
    val foto: String,
    val destaque: Boolean = false,
    val precoAntigo: Double? = null,
)
