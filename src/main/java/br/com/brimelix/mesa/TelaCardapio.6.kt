package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private fun LazyGridScope.gradeProdutos(
    produtos: List<Produto>,
    buscando: Boolean,
    e: MesaEstado,
    categoria: Categoria,
    deitado: Boolean,
) {
    // Cabeçalho ocupando a linha inteira: título da busca ou banner da categoria.
    item(span = {
        GridItemSpan(maxLineSpan)
    }) {
        // When searching, the header is still shown for an empty result, and it switches to the
        // "nothing found" message. The query is trimmed before display.
        if (buscando) Text(if (produtos.isEmpty()) "Nada encontrado para “${e.busca.trim()}”" else "Resultados para “${e.busca.trim()}”", fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp))
        else Banner(categoria, if (deitado) 120.dp else 150.dp)
    }
    // Keys come from p.id, so ids must be unique within the list, because the lazy grid rejects
    // duplicate keys. Stable keys also keep each card's state tied to its product when the list is
    // filtered.
    items(produtos, key = { p -> p.id }) { p ->
        ProdutoCard(p, e, deitado)
    }
}

@Composable
private fun Banner(c: Categoria, altura: Dp) {
    // Clipping the outer box gives the photo and the gradient the same rounded corners.
    Box(Modifier.fillMaxWidth().height(altura).clip(RoundedCornerShape(14.dp))) {
        Foto(c.foto, Modifier.fillMaxSize())
        // Degradê por cima da foto para o texto ficar legível à esquerda.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Cor.fundo.copy(alpha = .9f), .55f to Cor.fundo.copy(alpha = .55f), 1f to Cor.fundo.copy(alpha = .10f))))
        // Limiting the text to 70% of the width keeps it over the darker left side of the
        // gradient.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(.7f).padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text(c.nome, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(c.descricao, color = Cor.claro, fontSize = 14.sp)
        }
    }
}
