/*
 * Callback that hands each Credencial it receives to estado.trocarEndereco and returns nothing.
 */
package br.com.brimelix.mesa

internal class MesaEstadoAbrirContaEndereco(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(endereco: Credencial) {
        estado.trocarEndereco(endereco)
    }
}
