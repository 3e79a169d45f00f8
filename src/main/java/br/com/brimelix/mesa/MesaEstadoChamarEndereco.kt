/*
 * MesaEstadoChamar passes this to Pdv.comCredencial as a callback; it forwards the Credencial to
 * estado.trocarEndereco.
 */
package br.com.brimelix.mesa

internal class MesaEstadoChamarEndereco(
    private val estado: MesaEstado,
) : (Credencial) -> Unit {
    override fun invoke(selecionado: Credencial) {
        estado.trocarEndereco(selecionado)
    }
}
