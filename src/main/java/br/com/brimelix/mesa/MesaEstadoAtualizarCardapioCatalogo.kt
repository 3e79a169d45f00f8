/*
 * Callback that passes each received Credencial straight to estado.trocarEndereco, with no other
 * work.
 */
package br.com.brimelix.mesa

internal class MesaEstadoAtualizarCardapioCatalogo(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(endereco: Credencial) {
        estado.trocarEndereco(endereco)
    }
}
