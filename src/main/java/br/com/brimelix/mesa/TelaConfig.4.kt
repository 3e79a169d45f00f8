/*
 * Renders two settings panels: one for typing a table number, one listing device facts from
 * MesaEstado plus an app-update widget. Typed text is kept in `numero`, apart from the table
 * committed through `definirMesa`, so the field can show empty text while the state keeps its last
 * number.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
private fun ColumnScope.CaixaMesaConteudo(
    mesa: Int?,
    e: MesaEstado,
    numero: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the label take whatever width the fixed 130 dp field leaves.
        Text(
            "Número que aparece no pedido e no chamado",
            color = Cor.suave, fontSize = 14.5.sp, modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        CampoTexto(
            valor = numero.value,
            aoMudar = { novo -> aoAlterarMesa(e, numero, novo) },
            rotulo = "Nº",
            tipo = KeyboardType.Number,
            linhaUnica = true,
            modifier = Modifier.width(130.dp),
        )
    }
    // Aviso só enquanto o número digitado não for uma mesa válida.
    if (mesa == null || mesa !in 1..999) {
        Text(
            "Digite um número de mesa entre 1 e 999.",
            color = Cor.erro, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }
}

// Mantém só os dígitos (no máximo 3) e atualiza a mesa quando o texto forma um número.
private fun aoAlterarMesa(e: MesaEstado, numero: MutableState<String>, novo: String) {
    // Non-digits are dropped before the cut to three, so "12a34" becomes "123" and no value above
    // 999 can pass.
    val digitos = novo.filter { c -> c.isDigit() }.take(3)
    numero.value = digitos
    // Empty text parses to null and leaves the table unchanged, while "0" or "000" still reach
    // `definirMesa` as 0.
    digitos.toIntOrNull()?.let { n -> e.definirMesa(n) }
}

@Composable
private fun CaixaAparelho(e: MesaEstado) {
    Caixa("Aparelho", Icones.aparelho) {
        // Only the camera line depends on the state; orientation and idle time are fixed labels.
        LinhaInfo("Câmera", if (e.temCamera) "Disponível" else "Não possui")
        LinhaInfo("Orientação da tela", "Automática")
        LinhaInfo("Voltar ao início sem uso", "60 s")
        LinhaInfo("Versão", e.versao)
        AtualizacaoApp()
    }
}
