package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Search field of the menu screen: text input with search icon, placeholder and clear button.
@Composable
private fun CampoBusca(valor: String, onValor: (String) -> Unit, modifier: Modifier) {
    BasicTextField(
        value = valor,
        onValueChange = onValor,
        modifier = modifier,
        textStyle = TextStyle(color = Cor.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        singleLine = true,
        cursorBrush = SolidColor(Cor.marca),
        decorationBox = { campo ->
            Row(
                Modifier
                    .height(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Cor.cartao)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icones.busca, null, modifier = Modifier.size(19.dp), tint = Cor.suave)
                Spacer(Modifier.width(9.dp))
                // weight(1f) gives the field all the width left between the search icon and the
                // clear button.
                Box(Modifier.weight(1f)) {
                    if (valor.isEmpty()) {
                        Text("Buscar no cardápio", color = Cor.suave, fontSize = 15.sp, maxLines = 1)
                    }
                    // campo() draws the editable text and must be called exactly once here. The
                    // placeholder is declared before it, so it is drawn beneath it in the same
                    // Box.
                    campo()
                }
                // The clear button appears only once there is text. It passes "" to onValor, and
                // since valor is owned by the caller, the field empties only when the caller
                // stores it.
                if (valor.isNotEmpty()) {
                    Icon(
                        Icones.fechar, "Limpar busca",
                        modifier = Modifier.size(20.dp).clickable { onValor("") },
                        tint = Cor.suave,
                    )
                }
            }
        },
    )
}
