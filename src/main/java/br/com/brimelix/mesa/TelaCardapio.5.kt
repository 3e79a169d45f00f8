package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Item do trilho de categorias
@Composable
private fun ItemTrilho(icone: ImageVector, texto: String, ativo: Boolean, onClick: () -> Unit) {
    // The same colour is used for the icon and the text so both follow the active state.
    val cor = if (ativo) Color.White else Cor.suave
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (ativo) Cor.marca else Color.Transparent)
            .clickable(onClick = onClick)
            .padding(horizontal = 4.dp, vertical = 11.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        // The icon has no description because the text below it already names the item.
        Icon(icone, contentDescription = null, tint = cor, modifier = Modifier.size(26.dp))
        Spacer(Modifier.height(5.dp))
        Text(
            texto,
            color = cor,
            fontSize = 12.sp,
            fontWeight = FontWeight.ExtraBold,
            textAlign = TextAlign.Center,
            lineHeight = 14.sp
        )
    }
}

// Lista de produtos (categoria ou resultado de busca)
@Composable
private fun ListaProdutos(e: MesaEstado, deitado: Boolean, modifier: Modifier) {
    // A search of only spaces counts as no search and shows the category.
    val buscando = e.busca.isNotBlank()
    // first throws if e.categoria matches no entry in Catalogo.categorias, even while a search is
    // active.
    val categoria = Catalogo.categorias.first { it.id == e.categoria }
    val produtos = if (buscando) Catalogo.buscar(e.busca) else Catalogo.daCategoria(e.categoria)

    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        // Grid: de 3 a 5 colunas deitado, de 2 a 4 em pé, conforme a largura
        val largura = maxWidth.value
        // Example: 700 dp lying down gives 700 / 210 = 3.3, so 3 columns; 400 dp standing gives
        // 400 / 165 = 2.4, so 2. The result is clamped to the range either way.
        val colunas = if (deitado) {
            (largura / 210).toInt().coerceIn(3, 5)
        } else {
            (largura / 165).toInt().coerceIn(2, 4)
        }
        // A chave por categoria e busca recria a lista (e seu estado de rolagem) ao trocar
        key(e.categoria, buscando) {
            val state = rememberLazyGridState()
            // The lambda is rebuilt whenever any of these keys stops being equal, so any change to
            // e gives the grid new content.
            val conteudo: LazyGridScope.() -> Unit = remember(buscando, produtos, e, categoria, deitado) {
                {
                    listaProdutosGrid(produtos, buscando, e, categoria, deitado, this)
                }
            }
            LazyVerticalGrid(
                columns = GridCells.Fixed(colunas),
                state = state,
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                content = conteudo
            )
        }
    }
}
