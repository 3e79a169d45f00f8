package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Cart bar at the bottom of the menu screen, with its item count, total and open action.

@Composable
private fun BarraCarrinho(e: MesaEstado) {
    // The fixed 84dp height leaves 14dp above and below the 56dp button.
    Row(
        Modifier
            .fillMaxWidth()
            .height(84.dp)
            .background(Cor.Marca)
            .padding(start = 22.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The null description leaves the icon unannounced, since the text beside it gives the
        // count.
        Icon(Icones.Sacola, null, tint = Color.White, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        // Read once so the number and its plural wording agree.
        val totalItens = e.totalItens
        // Singular only when the count is exactly 1, so zero reads "0 itens". The weight takes all
        // free width and pushes the button to the right edge.
        Text(
            "$totalItens " + if (totalItens == 1) "item" else "itens",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Tapping sets the open drawer to Gaveta.Carrinho on the shared state rather than
        // navigating.
        Surface(
            onClick = { e.gaveta = Gaveta.Carrinho },
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            contentColor = Color(0xFF17171C)
        ) {
            Row(
                Modifier
                    .height(56.dp)
                    .padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("VER CARRINHO", fontWeight = FontWeight.Black, fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                Text(reais(e.total), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            }
        }
    }
}
