package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Product card: photo with quantity badge, name, description, prices and the add button.
@Composable
private fun CartaoProduto(
    produto: Produto,
    quantidade: Int,
    alturaFoto: Dp,
    onAbrir: () -> Unit,
    onAdicionar: () -> Unit
) {
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Cor.cartao)
            .clickable(onClick = onAbrir),
    ) {
        Box {
            Foto(produto.foto, Modifier.fillMaxWidth().height(alturaFoto))
            // The badge is hidden when quantity is zero or negative.
            if (quantidade > 0) {
                // The 28dp minimum keeps the badge a circle for short counts. Longer numbers widen
                // it, and CircleShape then clips it into a pill.
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .sizeIn(minWidth = 28.dp, minHeight = 28.dp)
                        .clip(CircleShape)
                        .background(Cor.marca),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        quantidade.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 7.dp)
                    )
                }
            }
        }
        Column(Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp)) {
            // minLines and maxLines are both 2, so every name takes exactly two lines and cards in
            // the same row keep their prices and buttons level.
            Text(
                produto.nome,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 15.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(4.dp))
            // The description is likewise fixed at two lines, including when it is empty.
            Text(
                produto.descricao,
                color = Cor.suave,
                fontSize = 12.5.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1 gives the prices all the leftover width, which keeps the 42dp button pinned
            // to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Always rendered (empty when there is no old price) so the layout stays aligned.
                Text(
                    produto.precoAntigo?.let { reais(it) } ?: "",
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = Cor.suave,
                    textDecoration = TextDecoration.LineThrough
                )
                Text(reais(produto.preco), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            // This button has its own clickable inside the card's clickable, so a tap here calls
            // onAdicionar and does not also open the product.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Cor.marca)
                    .clickable(onClick = onAdicionar, onClickLabel = "Adicionar ${produto.nome}"),
                contentAlignment = Alignment.Center
            ) {
                // The content description is null because the click label on the enclosing Box
                // already names the action.
                Icon(Icones.mais, null, tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
    }
}

@Composable
private fun FaixaInfo(
    tipoPedido: TipoPedido,
    mesaOuMensagem: String,
    enviandoMesa: Boolean,
    onTrocar: () -> Unit
) {
    // The first padding is the outer margin. The padding after background is the inner spacing
    // inside the tinted strip.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(Cor.marca.copy(alpha = 0.15f))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text("📋", fontSize = 16.sp, modifier = Modifier.padding(end = 8.dp))
        // This when is exhaustive over TipoPedido, so a new order type will not compile until it
        // gets a label here. Only MESA uses mesaOuMensagem.
        val rotulo = when (tipoPedido) {
            TipoPedido.MESA -> "Mesa $mesaOuMensagem"
            TipoPedido.DELIVERY -> "Delivery"
            TipoPedido.RETIRADA -> "Retirada"
        }
        Column(modifier = Modifier.weight(1f)) {
            Text(rotulo, fontWeight = FontWeight.Bold, color = Cor.marca, fontSize = 14.sp)
            Text(
                if (tipoPedido == TipoPedido.MESA) "enviando direto pro estabelecimento"
                else "o estabelecimento confirma por WhatsApp",
                fontSize = 11.5.sp, color = Cor.suave
            )
        }
        // While the table order is being sent, the spinner takes the place of "Trocar", so the
        // order type cannot be changed mid-send.
        if (enviandoMesa) CircularProgressIndicator(
            modifier = Modifier.padding(start = 8.dp).size(18.dp),
            color = Cor.marca,
            strokeWidth = 2.dp
        )
        else Text("Trocar", fontWeight = FontWeight.Bold, color = Cor.marca, fontSize = 14.sp,
            modifier = Modifier.clickable(onClick = onTrocar)
                .padding(horizontal = 10.dp, vertical = 6.dp))
    }
}

@Composable
private fun BarraCarrinho(
    resumo: String,
    total: Long,
    gratis: Boolean,
    enviando: Boolean,
    valido: Boolean,
    onEnviar: () -> Unit
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        modifier = Modifier
            .fillMaxWidth()
            .background(Cor.cartao)
            .padding(16.dp)
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(resumo, fontSize = 12.5.sp, color = Cor.suave, lineHeight = 15.sp, maxLines = 2)
            // Largura fixa, NÃO fillMaxWidth: esta Column tem peso dentro da Row da barra, e a largura
            // disponível iria pro FILHO MAIS LARGO de todos (esse "Total frete grátis" da "larga demais" e
            // empurrava o botão "Concluir" pra fora da tela). Com 200dp cabe o texto MAIS o botão, sempre.
            Text(
                if (gratis) "Total • frete grátis" else "Total • ${reais(total)}",
                fontWeight = FontWeight.ExtraBold,
                fontSize = 14.sp,
                modifier = Modifier.widthIn(max = 200.dp)
            )
        }
        // When not valido, the button is greyed out and its click is disabled.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(12.dp))
                .background(if (valido) Cor.marca else Cor.texto.copy(alpha = 0.12f))
                .clickable(enabled = valido, onClick = onEnviar)
                .padding(horizontal = 20.dp, vertical = 13.dp),
            contentAlignment = Alignment.Center
        ) {
            // While sending, the spinner replaces the label. At default font scale its 18dp
            // matches the text's 18sp line height, so the button keeps its height.
            if (enviando) CircularProgressIndicator(modifier = Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp)
            else Text(
                "Concluir", color = Color.White, fontWeight = FontWeight.Bold,
                fontSize = 14.sp, lineHeight = 18.sp
            )
        }
    }
}

@Composable
private fun Rodape(nomeLoja: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // A blank or whitespace-only store name falls back to "Cardapix".
        Text(
            nomeLoja.ifBlank { "Cardapix" },
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Cor.texto
        )
        Text(
            "Cardápio feito com Cardapix",
            fontSize = 16.sp, lineHeight = 20.sp,
            color = Cor.texto, fontWeight = FontWeight.Bold
        )
    }
}
