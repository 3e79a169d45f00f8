/*
 * Holds the configuration screen's input handlers and one segment control. Each handler checks the
 * values the user typed, held in MutableState fields, and shows an error through MesaEstado on the
 * first check that fails. When every check passes, it starts the suspend work, such as testing the
 * connection, changing the address or pairing, in the caller's CoroutineScope and returns without
 * waiting for it.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Returns at once without waiting, so the test's outcome can only reach the user through whatever
 * testarConexao does with e.
 */
private fun aoTestarConexao(
    escopo: CoroutineScope,
    e: MesaEstado
) {
    escopo.launch { testarConexao(e) }
}

// Validates the PDV address and port before switching to it.
private fun aoTrocarIp(
    e: MesaEstado,
    escopo: CoroutineScope,
    porta: MutableState<String>,
    ip: MutableState<String>,
    trocandoIp: MutableState<Boolean>
) {
    // Text that is not a number becomes null, and the port check below rejects it; 8080 passes,
    // while 80 and 65535 fail the 1024..65534 range.
    val p = porta.value.toIntOrNull()
    // The address is checked before the port, so when both are wrong only the address error
    // appears.
    if (!Pdv.ipLocal(ip.value)) {
        e.avisarErro("Confira o IP do PDV (rede da loja)")
    } else {
        if (p == null || p !in 1024..65534) {
            e.avisarErro("Confira a porta")
        } else {
            escopo.launch { trocarIp(e, p, ip, trocandoIp) }
        }
    }
}

private fun aoConfirmarDesfazer(
    e: MesaEstado,
    confirmarDesfazer: MutableState<Boolean>
) {
    // The confirmation flag is cleared before the pairing is undone, so the dialog closes whatever
    // desfazerPareamento does.
    confirmarDesfazer.value = false
    e.desfazerPareamento()
}

// Validates the pairing code, the optional PDV address and the port before pairing.
private fun aoParear(
    e: MesaEstado,
    escopo: CoroutineScope,
    porta: MutableState<String>,
    codigo: MutableState<String>,
    ip: MutableState<String>,
    concluir: () -> Unit
) {
    val p = porta.value.toIntOrNull()
    if (codigo.value.length != 6) {
        e.avisarErro("Digite os 6 números do código")
    } else {
        // A blank address skips this check, so pairing can go ahead with no IP typed; only a
        // non-blank address has to pass Pdv.ipLocal.
        if (ip.value.isNotBlank() && !Pdv.ipLocal(ip.value)) {
            e.avisarErro("Confira o IP do PDV (rede da loja)")
        } else {
            if (p == null || p !in 1024..65534) {
                e.avisarErro("Confira a porta")
            } else {
                escopo.launch { parear(concluir, e, p, ip, codigo) }
            }
        }
    }
}

@Composable
private fun Segmento(texto: String, icone: ImageVector, ativo: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The whole row is the click target; an active segment gets the cartao2 background and texto
    // colour, and an inactive one is transparent with suave.
    Row(
        modifier.height(50.dp).clip(RoundedCornerShape(9.dp)).background(if (ativo) Cor.cartao2 else Color.Transparent).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        val cor = if (ativo) Cor.texto else Cor.suave
        Icon(icone, contentDescription = null, tint = cor, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp))
        Text(texto, color = cor, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}
