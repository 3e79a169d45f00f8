/*
 * Refreshes the menu first, then announces the connection's text afterwards.
 */
package br.com.brimelix.mesa

suspend fun atualizarCardapioCaixa(estado: MesaEstado) {
    estado.atualizarCardapio()
    estado.avisar(estado.conexao.texto)
}
