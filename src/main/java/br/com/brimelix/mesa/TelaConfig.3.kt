/*
 * Builds Compose panels for a settings screen: a bordered card with an icon and title header, and
 * a panel for editing this device's table number. The table panel keeps the typed text in local
 * state and parses it to a number for the numeric field. It hands that number to MesaEstado only
 * when the button is pressed.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Rounded, bordered panel with an icon and title row above the given content.
@Composable
private fun Caixa(
    titulo: String,
    icone: ImageVector,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // Clip and border use the same 16dp rounded shape, so the background fills exactly the
    // bordered outline. Padding comes last, so it sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Cor.painel)
            .border(1.dp, Cor.linha, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icone, null, Modifier.size(22.dp), tint = Cor.marca2)
            Spacer(Modifier.width(8.dp))
            Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
        // The content runs inside this same Column, so the 12dp spacing also separates its
        // children from the header row and from one another.
        conteudo()
    }
}

@Composable
private fun CaixaMesa(e: MesaEstado) {
    // `remember` has no key, so the text is taken from e.mesa only on first composition. Later
    // changes to e.mesa while this stays composed do not reset the field.
    var texto by remember { mutableStateOf(e.mesa.toString()) }
    // Empty or non-numeric text gives null, which the field receives as its value.
    val numero = texto.toIntOrNull()

    Caixa("Mesa deste aparelho", Icones.mesa) {
        Text("Informe o número da mesa que este garçom atende.", color = Cor.textoSuave, fontSize = 13.sp)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // When the field reports null, the text is stored as an empty string, so the field
            // shows blank rather than "null".
            CampoNumerico(
                valor = numero,
                onChange = { r -> texto = r?.toString() ?: "" },
                digitos = 3,
                arriscado = false,
                rotulo = "Mesa",
                corto = true
            )
            Spacer(Modifier.width(12.dp))
            // Typing alone never changes the table; only this click does. A cleared field sends 0:
            // text "" gives numero null, which becomes alterarMesa(0).
            OutlinedButton(
                onClick = { e.alterarMesa(numero ?: 0) },
                colors = ButtonDefaults.outlinedButtonColors(contentColor = Cor.marca2)
            ) { Text("Atualizar mesa") }
        }
    }
}
