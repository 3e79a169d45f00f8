/*
 * Callback that forwards the received Credencial, named selecionado, to estado.trocarEndereco.
 */
package br.com.brimelix.mesa

internal class MesaEstadoAtualizarCardapioSessao(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(selecionado: Credencial) {
        estado.trocarEndereco(selecionado)
    }
}
