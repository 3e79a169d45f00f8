package br.com.brimelix.mesa

import kotlinx.coroutines.CoroutineScope

/**
 * Pede ao PDV o cancelamento do chamado; uma falha é ignorada em silêncio.
 */
internal class MesaEstadoCancelarChamado(
    private val credencial: Credencial,
    private val estado: MesaEstado,
    private val chamado: Janela.Chamado,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // A failure here does not touch conexao or janela, unlike a failed call.
        runCatching { Pdv.cancelarChamado(credencial, estado.mesa, chamado.id) }
    }
}
