package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top-bar button: a rounded surface with an icon and an optional label,
// plus a round badge with the counter when contador is greater than zero.
@Composable
private fun BotaoTopo(
    icone: ImageVector,
    texto: String?,
    destaque: Boolean = false,
    contador: Int = 0,
    onClick: () -> Unit
) {
    Box(contentAlignment = Alignment.TopStart) {
        val corFundo = if (destaque) Cor.marca else Cor.cartao
        val corConteudo = if (destaque) Color.White else Cor.texto
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(10.dp),
            color = corFundo,
            contentColor = corConteudo
        ) {
            // Icon-only buttons use 12dp horizontal padding instead of 14dp.
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .padding(horizontal = if (texto == null) 12.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // An icon-only button has no label, so screen readers announce "Chamar garçom"
                // instead. This assumes the button without text is always the call-waiter one.
                Icon(icone, contentDescription = texto ?: "Chamar garçom", modifier = Modifier.size(20.dp))
                if (texto != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(texto, fontWeight = FontWeight.ExtraBold, fontSize = 14.5.sp, maxLines = 1)
                }
            }
        }
        // Zero or negative counts hide the badge entirely.
        if (contador > 0) {
            // The outer Box is sized by the Surface. The offset shifts the badge 6dp right and 6dp
            // up from the top-end corner without changing the layout size, so it draws past the
            // button's edge.
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 6.dp, y = (-6).dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                // The digits use a fixed dark color because the badge background is always white,
                // whatever destaque is.
                Text(
                    contador.toString(),
                    color = Color(0xFF17171C),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}
