/*
 * Shows a four-digit PIN screen that guards the configuration area. Keypad taps feed a local digit
 * string, and at four digits it is checked with MesaEstado.conferirPin: a match goes to
 * Tela.Config, a mismatch sets an error flag, and the string is cleared either way. The PIN
 * indicator and the keypad are built as two composable lambdas, placed side by side when deitado
 * is true and stacked otherwise.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun TelaPin(e: MesaEstado, deitado: Boolean) {
    // Both values are held with remember, so they survive recomposition but start over when the
    // screen leaves composition.
    var pin by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf(false) }

    fun digitar(tecla: String) {
        // Deleting from an empty pin leaves it empty, because dropLast(1) on an empty string
        // returns an empty string; any key also clears the error.
        if (tecla == "apagar") { pin = pin.dropLast(1); erro = false; return }
        if (pin.length >= 4) return
        pin += tecla; erro = false
        // Example: typing 1, 2, 3, 4 checks "1234". A wrong PIN sets erro and empties the dots,
        // and the next digit clears erro again.
        if (pin.length == 4) {
            if (e.conferirPin(pin)) e.irPara(Tela.Config) else erro = true
            pin = ""
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The back action returns to Tela.Inicio without checking the PIN.
        BarraTitulo("Área do responsável") { e.irPara(Tela.Inicio) }

        // Cabeçalho (PIN + dots + erro) e teclado — em ROW no deitado, COLUMN na vertical.
        val blocoPin: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Digite o PIN", fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Para configurar este aparelho", color = Cor.suave, fontSize = 14.5.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // A dot is filled when its index is below pin.length, so "12" fills dots 0 and
                    // 1 and outlines dots 2 and 3.
                    for (i in 0 until 4) Box(
                        Modifier
                            .size(18.dp)
                            .clip(androidx.compose.foundation.shape.CircleShape)
                            .background(if (i < pin.length) Cor.texto else androidx.compose.ui.graphics.Color.Transparent)
                            .border(2.dp, if (i < pin.length) Cor.texto else androidx.compose.ui.graphics.Color(0xFF55555E), androidx.compose.foundation.shape.CircleShape)
                    )
                }
                // The single space keeps this line's height when there is no error, so the layout
                // does not jump when the message appears.
                Text(if (erro) "PIN incorreto" else " ", color = Cor.erro, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Landscape keys are smaller: four rows take 4×72 + 3×12 = 324dp, against 372dp at 84dp.
        val tBtn = if (deitado) 72.dp else 84.dp
        val bloco: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The empty entry becomes a spacer that keeps 0 under 8, and "apagar" is the token
                // that digitar treats as delete.
                val linhas = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "apagar"))
                for (linha in linhas) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (c in linha) when (c) {
                        "" -> Spacer(Modifier.size(tBtn))
                        else -> Box(
                            Modifier.size(tBtn).clip(RoundedCornerShape(16.dp)).background(Cor.cartao).clickable { digitar(c) },
                            contentAlignment = Alignment.Center
                        ) {
                            if (c == "apagar") Icon(Icones.apagar, contentDescription = "Apagar", modifier = Modifier.size(26.dp))
                            else Text(c, fontSize = if (deitado) 24.sp else 28.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }

        // weight(1f) gives this box all the height left below the title bar, and the keypad group
        // is centred in it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (deitado) Row(horizontalArrangement = Arrangement.spacedBy(80.dp), verticalAlignment = Alignment.CenterVertically) {
                blocoPin(); bloco()
            } else Column(verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                blocoPin(); bloco()
            }
        }
    }
}
