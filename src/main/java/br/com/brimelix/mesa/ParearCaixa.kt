/*
 * Reads ip and codigo at call time and hands estado.parear's nullable result to concluir.
 */
package br.com.brimelix.mesa

import androidx.compose.runtime.MutableState

suspend fun parearCaixa(
    concluir: (String?) -> Unit,
    estado: MesaEstado,
    porta: Int,
    ip: MutableState<String>,
    codigo: MutableState<String>
) {
    concluir(estado.parear(ip.value, porta, codigo.value))
}
