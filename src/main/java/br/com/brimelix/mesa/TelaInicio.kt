/*
 * Draws the start screen over the catalogue cover photo: a header with logo, store name and table
 * badge, an invitation with two action buttons, a strip of up to four featured products, and a
 * footer with the POS connection state. TelaInicio lays all of this out and calls SeloMesa,
 * MiniProduto and StatusPdv. The layout switches between a landscape and a portrait version on
 * `deitado`. It reads the table number and connection from MesaEstado, and all navigation goes
 * back through it via irPara and abrirChamar.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// ---------------------------------------------------------------------------
// INÍCIO — capa com a foto do Catálogo
// ---------------------------------------------------------------------------

@Composable
fun TelaInicio(e: MesaEstado, deitado: Boolean) {
    // Horizontal margin shared by every section. The header subtracts 4dp from it, so in landscape
    // the content is inset 34dp and the header 30dp; in portrait they are 30dp and 26dp.
    val lado = if (deitado) 34.dp else 30.dp
    Box(Modifier.fillMaxSize()) {
        // Imagem da loja como fundo, com véu à esquerda (paisagem) ou
        // embaixo (vertical) para manter o texto legível.
        if (deitado) {
            // In landscape the photo fills only the right 62% of the width. The veil above it is
            // solid at the left edge, still 0.94 opaque at 42%, and fades to 0.10 at the right, so
            // the text column on the left sits on an almost plain background.
            Foto(Catalogo.capa, Modifier.fillMaxHeight().fillMaxWidth(0.62f).align(Alignment.CenterEnd))
            Box(Modifier.fillMaxSize().background(
                Brush.horizontalGradient(
                    0f to Cor.fundo, 0.42f to Cor.fundo.copy(alpha = 0.94f),
                    0.75f to Cor.fundo.copy(alpha = 0.20f), 1f to Cor.fundo.copy(alpha = 0.10f)
                )))
        } else {
            // In portrait the photo fills the screen. The veil stays light at the top (0.35, then
            // 0.15 at 30%) and turns nearly opaque from 62% down, where the invitation and
            // highlights are drawn.
            Foto(Catalogo.capa, Modifier.fillMaxSize())
            Box(Modifier.fillMaxSize().background(
                Brush.verticalGradient(
                    0f to Cor.fundo.copy(alpha = 0.35f), 0.30f to Cor.fundo.copy(alpha = 0.15f),
                    0.62f to Cor.fundo.copy(alpha = 0.92f), 1f to Cor.fundo
                )))
        }

        Column(Modifier.fillMaxSize()) {
            // Topo: logo + nome da loja + selo da mesa.
            Row(Modifier.fillMaxWidth().padding(horizontal = lado - 4.dp, vertical = 22.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // The logo is this screen's only route to Tela.Pin; the `segurar` modifier
                // triggers it rather than the plain `clickable` used elsewhere.
                LogoLoja(52.dp, Modifier.segurar { e.irPara(Tela.Pin) })
                Spacer(Modifier.width(12.dp))
                // Weight 1f takes the leftover width, which pushes the table badge to the right
                // edge.
                Column(Modifier.weight(1f)) {
                    Text(Catalogo.nomeLoja, fontSize = 19.sp, fontWeight = FontWeight.ExtraBold)
                    Text("Cardápio digital", color = Cor.claro, fontSize = 13.5.sp)
                }
                SeloMesa(e.mesa)
            }

            // This flexible spacer takes all remaining height, so the header stays at the top and
            // the invitation, highlights and footer sink to the bottom.
            Spacer(Modifier.weight(1f))

            // Mensagem de convite.
            Column(
                Modifier.padding(horizontal = lado)
                    .then(if (deitado) Modifier.widthIn(max = 520.dp) else Modifier),
                verticalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // The headline is a single annotated string, so the "aqui da mesa" span wraps
                // together with the rest of the title but is drawn in the accent color.
                Text(
                    buildAnnotatedString {
                        append("Faça seu pedido ")
                        withStyle(SpanStyle(color = Cor.marca2)) { append("aqui da mesa") }
                    },
                    fontSize = if (deitado) 42.sp else 46.sp,
                    fontWeight = FontWeight.Black, lineHeight = if (deitado) 44.sp else 48.sp,
                )
                Text(
                    "Escolha no cardápio e envie: o atendente confirma o seu pedido. " +
                        "Se precisar, chame o garçom.",
                    color = Cor.claro, fontSize = 17.sp, lineHeight = 24.sp,
                )
                // Both buttons have weight 1f, so they split the row evenly whatever their label
                // lengths.
                Row(Modifier.padding(top = 6.dp), horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top) {
                    Botao("Ver cardápio", { e.irPara(Tela.Cardapio) },
                        iconeFim = Icones.proximo, modifier = Modifier.weight(1f), grande = true)
                    Botao("Chamar garçom", { e.abrirChamar() },
                        icone = Icones.sino, modifier = Modifier.weight(1f),
                        estilo = EstiloBotao.Contorno, grande = true)
                }
            }

            // Faixa de destaques com fotos do cardápio.
            Column(
                Modifier.padding(start = lado, top = 18.dp, end = lado)
                    .then(if (deitado) Modifier.widthIn(max = 600.dp) else Modifier),
            ) {
                Text("Destaques da casa", color = Cor.claro, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
                Spacer(Modifier.height(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top) {
                    // Curated highlights win when present; otherwise it falls back to catalogue
                    // products with a non-blank photo. For example, with no highlights and 10
                    // products of which 3 have photos, three cards appear, each a third of the
                    // width. If both lists are empty, the heading still shows above an empty row.
                    val pool = Catalogo.destaques.ifEmpty {
                        Catalogo.produtos.filter { it.foto.isNotBlank() }
                    }
                    // take(4) caps the strip at four cards. Every card opens the general menu, not
                    // the tapped product.
                    pool.take(4).forEach { p ->
                        MiniProduto(p, Modifier.weight(1f),
                            if (deitado) 72.dp else 92.dp) { e.irPara(Tela.Cardapio) }
                    }
                }
            }

            // Rodapé: pontinho de vida do PDV + marca.
            Row(
                Modifier.fillMaxWidth().padding(horizontal = lado, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Footer dot and label reflect the current connection state held in MesaEstado.
                StatusPdv(e.conexao)
                Spacer(Modifier.weight(1f))
                Text("BrimeLix", color = Cor.suave, fontSize = 12.5.sp)
            }
        }
    }
}

/** Selo com o nº da mesa e letreiro "MESA". */
@Composable
fun SeloMesa(mesa: Int) {
    // Clip comes before background so the fill takes the rounded shape. The border is drawn with
    // the same 12dp shape, and padding is applied last so it lies inside the border.
    Column(
        Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Cor.fundo.copy(alpha = 0.55f))
            .border(BorderStroke(1.5.dp, Color.White.copy(alpha = 0.35f)), RoundedCornerShape(12.dp))
            .padding(horizontal = 28.dp, vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("MESA", color = Color(0xFFC4C4CB), fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold, letterSpacing = 3.sp)
        // The number is shown as a plain integer with no zero padding, so table 7 renders "7".
        Text(mesa.toString(), fontSize = 56.sp, fontWeight = FontWeight.Black, lineHeight = 58.sp)
    }
}

/**
 * Compact product card. Clickable comes after clip, so the touch ripple is bounded by the rounded
 * corners. The caller picks the photo height: 72dp in landscape, 92dp in portrait. The name is cut
 * to one line with an ellipsis, and the price is formatted by reais.
 */
@Composable
private fun MiniProduto(p: Produto, modifier: Modifier, alturaFoto: Dp, onClick: () -> Unit) {
    Column(
        modifier
            .clip(RoundedCornerShape(12.dp)).background(Cor.cartao)
            .clickable(onClick = onClick),
    ) {
        Foto(p.foto, Modifier.fillMaxWidth().height(alturaFoto))
        Column(Modifier.padding(horizontal = 10.dp, vertical = 8.dp)) {
            Text(p.nome, fontSize = 13.5.sp, fontWeight = FontWeight.Bold,
                maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(reais(p.preco), color = Cor.marca2, fontSize = 13.5.sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/**
 * Coloured dot plus text label for the connection. The when has no else branch, so as an
 * expression it must list every Conexao value to compile; the label text comes from the value's
 * own `texto`.
 */
@Composable
fun StatusPdv(conexao: Conexao) {
    val cor = when (conexao) {
        Conexao.Online -> Color(0xFF3FDC5F)
        Conexao.Conectando -> Color(0xFFF5B83D)
        Conexao.Offline -> Color(0xFFFF6B5E)
        Conexao.Demonstracao -> Color(0xFF5C5C64)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(8.dp).clip(CircleShape).background(cor))
        Spacer(Modifier.width(6.dp))
        Text(conexao.texto, color = Cor.suave, fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
    }
}
