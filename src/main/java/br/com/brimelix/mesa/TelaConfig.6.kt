/*
 * Renders the tablet's PDV connection panel in Compose: a two-column info row and a box that shows
 * the pairing state held in MesaEstado. It also starts QR-based pairing. Scanned QR content is
 * passed, inside a coroutine from the composable's scope, to caixaConexaoLeitorQr along with the
 * concluir callback, which reports success or error through MesaEstado. Local UI flags live in
 * remember state, so they survive recomposition but reset when the box leaves composition.
 */
package br.com.brimelix.mesa

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.journeyapps.barcodescanner.ScanContract
import kotlinx.coroutines.launch

@Composable
private fun LinhaInfo(rotulo: String, valor: String) {
    // The label takes the leftover width via weight(1f) and the value keeps its natural width on
    // the right; Top alignment keeps a wrapped label level with the value's first line.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(rotulo, Modifier.weight(1f), color = Color(0xFFC9C9CF), fontSize = 15.sp)
        Text(valor, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun CaixaConexao(e: MesaEstado) {
    var porQr by remember { mutableStateOf(false) }
    var ip by remember { mutableStateOf("") }
    var porta by remember { mutableStateOf("8787") }
    var codigo by remember { mutableStateOf("") }
    var confirmarDesfazer by remember { mutableStateOf(false) }
    var trocandoIp by remember { mutableStateOf(false) }
    // The scope is tied to this composable, so coroutines launched from it are cancelled when the
    // box leaves composition.
    val escopo = rememberCoroutineScope()
    val credencial = e.credencial
    // A null error means success: the typed code is cleared and a success notice is shown. Any
    // non-null string goes to avisarErro.
    val concluir: (String?) -> Unit = { erro ->
        if (erro == null) {
            codigo = ""
            e.avisar("Tablet pareado com o PDV")
        } else e.avisarErro(erro)
    }
    val leitorQr = rememberLauncherForActivityResult(ScanContract()) { resultado ->
        // Leitura cancelada: nada a fazer
        val conteudo = resultado.contents ?: return@rememberLauncherForActivityResult
        // The call runs inside escopo.launch, so it finishes after the scanner callback returns,
        // and its outcome reaches the user only through concluir.
        escopo.launch { caixaConexaoLeitorQr(concluir, e, conteudo) }
    }
    Caixa("Conexão com o PDV", Icones.wifi) {
        if (credencial == null) {
            Text("Tablet sem credencial — pareie uma vez (Refazer no topo) pra ativar o TOTAL ao PDV, " +
                "via QR ou pelo IP da máquina.",
                color = Color(0xFF9CA3AF), fontSize = 13.5.sp)
        } else {
            // A non-null pdvIp only switches which explanatory text is shown.
            val naRede = e.pdvIp != null
            Text(
                if (naRede) "Tablet pareado com a mesa ${credencial.mesa}. Ligado ao PDV ${e.pdvIp}:8787 " +
                    "nesta rede (55). Fora da rede, o TOTAL vira QR de dinheiro."
                else "Tablet pareado com a mesa ${credencial.mesa}. O PDV está fora desta rede (55) " +
                    "agora — o TOTAL vira QR de dinheiro (PIX/Cartão precisam estar na mesma rede ou no Modo teste).",
                color = Color(0xFF9CA3AF), fontSize = 13.sp
            )
            Spacer(Modifier.height(2.dp))
            // A null or blank business name falls back to the id, e.g. "#42".
            LinhaInfo("Negócio", credencial.negocioNome?.ifBlank { null } ?: "#${credencial.negocioId}")
            // Only the token's first four characters are shown, e.g. "ab12cd34" becomes "ab12…".
            LinhaInfo("Mesa", "${credencial.mesa} • ${credencial.token.take(4)}…")
            // An empty detector list joins to "" and is shown as "—".
            val detectores = credencial.detectores.joinToString(", ").ifBlank { "—" }
            LinhaInfo(
                "Detectores",
                ("${credencial.detectores.size} detector(es): $detectores".take(120))
            )
        }
        Spacer(Modifier.height(4.dp))
        OutlinedButton({ e.trocarQuemServe() }, Modifier.fillMaxWidth()) { Text("Trocar o PDV desta mesa") }
        // Cancel, Desfazer and outside dismissal all reset confirmarDesfazer; only Desfazer also
        // calls e.refazer().
        if (confirmarDesfazer) {
            AlertDialog(onDismissRequest = { confirmarDesfazer = false },
                confirmButton = { TextButton({ confirmarDesfazer = false; e.refazer() }) { Text("Desfazer") } },
                dismissButton = { TextButton({ confirmarDesfazer = false }) { Text("Cancelar") } },
                title = { Text("Desfazer o pareamento?") },
                text = { Text("O tablet vai esquecer os rádios do PDV e do provedor. Terá de ser colado de novo (QR ou IP) ou atualizado no PDV.") })
        }
    }
}
