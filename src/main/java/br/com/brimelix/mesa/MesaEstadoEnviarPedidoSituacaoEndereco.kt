/*
 * Callback that forwards each Credencial it gets to estado.trocarEndereco and keeps no state of
 * its own.
 */
package br.com.brimelix.mesa

internal class MesaEstadoEnviarPedidoSituacaoEndereco(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(endereco: Credencial) {
        estado.trocarEndereco(endereco)
    }
}
