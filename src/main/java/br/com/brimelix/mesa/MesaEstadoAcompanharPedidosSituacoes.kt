/*
 * Callback that forwards the received Credencial, here named endereco, to estado.trocarEndereco.
 */
package br.com.brimelix.mesa

internal class MesaEstadoAcompanharPedidosSituacoes(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(endereco: Credencial) {
        estado.trocarEndereco(endereco)
    }
}
