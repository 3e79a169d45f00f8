/*
 * A sealed set of four variants, so a when over a Janela can be exhaustive without an else branch.
 */
package br.com.brimelix.mesa

sealed interface Janela {
    data class Enviado(val resumo: String) : Janela
    data object Chamar : Janela
    data class Chamado(val tipo: TipoChamado, val id: String) : Janela
    data class Retorno(val resposta: Resposta, val numero: Int) : Janela
}
