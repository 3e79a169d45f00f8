/*
 * Suspending callback that sends the envio items under id for estado.mesa through Pdv.enviarPedido
 * and returns that call's String result.
 */
package br.com.brimelix.mesa

internal class MesaEstadoEnviarPedidoSituacaoEnvio(
    private val estado: MesaEstado,
    private val id: String,
    private val envio: List<ItemEnvio>,
) : suspend (Credencial) -> String {
    override suspend fun invoke(credencial: Credencial): String =
        Pdv.enviarPedido(credencial, estado.mesa, id, envio)
}
