package br.com.brimelix.mesa

import java.io.IOException

// Etapa do envio de um pedido da mesa ao PDV; sempre libera `enviando` ao terminar.
internal suspend fun MesaEstado.enviarPedidoCorpo(itens: List<LinhaCarrinho>, c: Credencial, id: String) {
    try {
        val envio = itens.map { ItemEnvio(it.produto.id, it.quantidade, it.observacao) }
        // A credencial renovada pelo PDV fica guardada no estado
        val situacao = Pdv.comCredencial(c, mesa, MesaEstadoEnviarPedidoSituacaoEndereco(this), MesaEstadoEnviarPedidoSituacaoEnvio(this, id, envio))
        // Reaching this line means the PDV answered, so the connection is marked online and the
        // order is recorded only after a successful send.
        conexao = Conexao.Online
        registrarEnviado(id, itens)
        // Se o PDV já respondeu na hora, registra a resposta junto
        if (situacao == "ACCEPTED") responder(id, StatusPedido.Aceito)
        if (situacao == "REFUSED") responder(id, StatusPedido.Recusado)
    } catch (e: PdvErro) {
        // Only errors flagged semAcesso switch to offline; other PDV errors keep the current
        // connection state.
        if (e.semAcesso) conexao = Conexao.Offline
        avisarErro(e.message ?: "Não foi possível enviar. Tente de novo ou chame o garçom.")
    } catch (e: IOException) {
        conexao = Conexao.Offline
        avisarErro("Sem conexão com o PDV. Tente de novo ou chame o garçom.")
    } finally {
        // Also runs on uncaught exceptions, so `enviando` is never left set.
        enviando = false
    }
}
