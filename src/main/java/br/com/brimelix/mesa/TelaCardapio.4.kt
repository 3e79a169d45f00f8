package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Trilho lateral de categorias, com os atalhos fixos "Minha conta" e "Início". */
@Composable
private fun Trilho(e: MesaEstado, deitado: Boolean) {
    Column(
        modifier = Modifier
            .width(if (deitado) 104.dp else 96.dp)
            .fillMaxHeight()
            .background(Cor.painel)
            .padding(horizontal = 8.dp, vertical = 10.dp),
    ) {
        // Categorias rolam em uma coluna própria.
        Column(
            modifier = Modifier.weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Catalogo.categorias.forEach { cat ->
                val selecionado = e.busca.isBlank() && cat.id == e.categoria
                // The click lambda is remembered per state and category, so it stays the same
                // object across recompositions until either key changes.
                ItemTrilho(cat.icone, cat.nome, selecionado, remember(e, cat) {
                    {
                        // Search is cleared first because a category shows as selected only while
                        // the search is blank, so a tap during a search would otherwise leave no
                        // item highlighted.
                        e.busca = ""
                        e.categoria = cat.id
                    }
                })
            }
        }

        // "Minha conta" appears only when deitado is false; "Início" always shows.
        if (!deitado) {
            ItemTrilho(Icones.recibo, "Minha conta", false, remember(e) { { e.abrirConta() } })
        }
        ItemTrilho(Icones.voltar, "Início", false, remember(e) { { e.irPara(Tela.Inicio) } })
    }
}
