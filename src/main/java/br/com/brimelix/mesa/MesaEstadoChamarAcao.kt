/*
 * MesaEstadoChamar passes this to Pdv.comCredencial as its action; it calls Pdv.chamar with
 * estado.mesa, the chamado id and tipo.codigo.
 */
package br.com.brimelix.mesa

internal class MesaEstadoChamarAcao(
    private val estado: MesaEstado,
    private val id: String,
    private val tipo: TipoChamado,
) : suspend (Credencial) -> Unit {
    override suspend fun invoke(credencial: Credencial) {
        Pdv.chamar(credencial, estado.mesa, id, tipo.codigo)
    }
}
