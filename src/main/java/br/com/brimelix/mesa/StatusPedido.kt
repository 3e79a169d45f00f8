/*
 * Order states, each paired with a fixed label in texto.
 */
package br.com.brimelix.mesa

enum class StatusPedido(val texto: String) {
    Aguardando("Aguardando confirmação"),
    Aceito("Aceito"),
    Recusado("Não confirmado")
}
