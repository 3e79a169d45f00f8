package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Top bar of the table screen: logo, search field, table number and call, bill and cart buttons.
@Composable
private fun BarraTopo(e: MesaEstado, deitado: Boolean) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Cor.painel)
                .padding(horizontal = 16.dp, vertical = if (deitado) 10.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The segurar gesture on the logo leads to Tela.Pin.
            LogoLoja(46.dp, Modifier.segurar { e.irPara(Tela.Pin) })
            // Weight 1f gives the search field all leftover width, so the table box and buttons
            // keep their own size.
            CampoBusca(e.busca, { e.busca = it }, Modifier.weight(1f))
            Row(
                Modifier
                    .height(if (deitado) 56.dp else 52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Cor.cartao)
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The trailing space separates the label from the table number.
                Text("MESA ", color = Cor.suave, fontWeight = FontWeight.Bold, fontSize = 18.sp, letterSpacing = 1.sp)
                Text(e.mesa.toString(), fontWeight = FontWeight.Black, fontSize = 30.sp, lineHeight = 32.sp)
            }
            // Only when deitado is true do the bill and cart buttons appear. Otherwise just the
            // call button remains, without a label.
            if (deitado) {
                BotaoTopo(Icones.sino, "Chamar garçom") { e.abrirChamar() }
                BotaoTopo(Icones.recibo, "Minha conta") { e.abrirConta() }
                // Once the cart has items, the label shows the running total and the counter shows
                // the item count. With zero items it reads "Carrinho". Tapping it opens the cart
                // drawer.
                BotaoTopo(Icones.sacola, if (e.totalItens > 0) reais(e.total) else "Carrinho",
                    destaque = true, contador = e.totalItens) { e.gaveta = Gaveta.Carrinho }
            } else {
                BotaoTopo(Icones.sino, null) { e.abrirChamar() }
            }
        }
        Divisor()
    }
}
