/*
 * Immutable line item pairing a product id with a quantity and a free-text note.
 */
package br.com.brimelix.mesa

data class ItemEnvio(
    val produtoId: Int,
    val quantidade: Int,
    val observacao: String,
)
