/*
 * Pairs using the QR content and forwards the nullable result to concluir.
 */
package br.com.brimelix.mesa

suspend fun parearPorQrCaixa(
    concluir: (String?) -> Unit,
    estado: MesaEstado,
    conteudo: String
) {
    concluir(estado.parearPorQr(conteudo))
}
