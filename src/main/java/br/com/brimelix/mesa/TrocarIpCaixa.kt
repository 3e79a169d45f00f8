/*
 * Applies the entered IP and port to the PDV connection and reports the outcome.
 */
package br.com.brimelix.mesa

import androidx.compose.runtime.MutableState

suspend fun trocarIpCaixa(
    estado: MesaEstado,
    porta: Int,
    ip: MutableState<String>,
    trocandoIp: MutableState<Boolean>
) {
    val erro = estado.trocarIpPdv(ip.value, porta)
    // Null means success; only then is trocandoIp cleared, so a failure leaves it set.
    if (erro == null) {
        trocandoIp.value = false
        estado.avisar("Conectado ao PDV em ${ip.value}")
    } else {
        estado.avisarErro(erro)
    }
}
