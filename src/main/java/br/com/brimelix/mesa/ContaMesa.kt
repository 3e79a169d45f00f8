package br.com.brimelix.mesa

/** A conta de uma mesa. */
data class ContaMesa(
    val aberta: Boolean,
    val itens: List<LinhaConta>,
    val subtotal: Double,
    val taxa: Double,
    val total: Double,
)
