/*
 * Shows the app-update section. On first composition it asks Atualizador.consultar once for a
 * newer version. While nothing is found it shows the up-to-date text, but only after the query has
 * answered. When a version exists it shows the name, notes, any error and an Atualizar button.
 * Tapping the button first checks the install permission, then starts baixarAtualizacao, which
 * reports back through callbacks that update this screen.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

@Composable
private fun AtualizacaoApp() {
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    var nova by remember { mutableStateOf<Atualizador.Versao?>(null) }
    var consultado by remember { mutableStateOf(false) }
    var baixando by remember { mutableStateOf(false) }
    var progresso by remember { mutableStateOf(0) }
    var mensagem by remember { mutableStateOf("") }

    // The Unit key runs the query only once per entry into composition. The consultado flag
    // separates "still asking" from "no new version", so nothing appears while the query is
    // pending.
    LaunchedEffect(Unit) {
        nova = Atualizador.consultar(ctx)
        consultado = true
    }

    // The value is copied to a local so the null check smart-casts v for the lines below.
    val v = nova
    if (v == null) {
        if (consultado) Text("Este aparelho está na versão mais recente.", color = Cor.suave, fontSize = 14.sp)
        return
    }

    Divisor()
    Text("Nova versão disponível: ${v.nome}", color = Cor.marca2, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    Text(
        v.notas.ifBlank { "Toque em Atualizar: o app baixa a versão nova e o Android pede para confirmar a instalação. Mesa e pareamento são mantidos." },
        color = Cor.suave, fontSize = 14.sp,
    )
    if (mensagem.isNotEmpty()) Text(mensagem, color = Cor.erro, fontSize = 14.sp, fontWeight = FontWeight.Bold)

    Botao(
        when {
            // A negative progresso while downloading drops the percentage. For example, -1 gives
            // "Baixando…" and 42 gives "Baixando… 42%".
            baixando && progresso >= 0 -> "Baixando… $progresso%"
            baixando -> "Baixando…"
            else -> "Atualizar"
        },
        onClick = {
            if (!Atualizador.podeInstalar(ctx)) {
                // Primeira vez neste aparelho: o Android exige liberar a instalação uma vez.
                mensagem = "Na tela que abrir, ligue “Permitir desta fonte”, volte e toque em Atualizar de novo."
                // Any exception from opening the settings screen is discarded. The instruction
                // message is already set either way.
                runCatching { Atualizador.abrirPermissao(ctx) }
            } else if (!baixando) escopo.launch {
                baixarAtualizacao(ctx, v, { baixando = it }, { mensagem = it }, { progresso = it })
            }
        },
        modifier = Modifier.fillMaxWidth(),
        enabled = !baixando,
    )
}
