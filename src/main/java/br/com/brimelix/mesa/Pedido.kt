package br.com.brimelix.mesa

/**
 * Starts as Aguardando, and criadoEm is taken when the object is built unless passed in.
 */
data class Pedido(
    val id: String,
    val numero: Int,
    val hora: String,
    val itens: List<LinhaCarrinho>,
    val total: Double,
    val status: StatusPedido = StatusPedido.Aguardando,
    // Quando foi criado (ms).
    val criadoEm: Long = System.currentTimeMillis(),
    // Marca que o alerta de demora já foi dado
    val avisouDemora: Boolean = false,
)
