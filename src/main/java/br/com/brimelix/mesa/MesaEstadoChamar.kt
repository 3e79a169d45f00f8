package br.com.brimelix.mesa

import kotlinx.coroutines.CoroutineScope

/**
 * Envia o chamado ao PDV. Se falhar, marca a conexão como offline, fecha a
 * janela deste chamado, libera um novo chamado e avisa o cliente.
 */
internal class MesaEstadoChamar(
    private val credencial: Credencial,
    private val estado: MesaEstado,
    private val id: String,
    private val tipo: TipoChamado,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            Pdv.comCredencial(credencial, estado.mesa, MesaEstadoChamarEndereco(estado), MesaEstadoChamarAcao(estado, id, tipo))
            // Set only when comCredencial returns without throwing.
            estado.conexao = Conexao.Online
        } catch (e: Exception) {
            estado.conexao = Conexao.Offline
            // Closes the window only if it still shows this call, so a newer call's window stays
            // open.
            if ((estado.janela as? Janela.Chamado)?.id == id) estado.janela = null
            // Zero lets the next call through at once.
            estado.ultimoChamado = 0L
            estado.avisarErro("Não conseguimos avisar a equipe. Chame o garçom pessoalmente.")
        }
    }
}
