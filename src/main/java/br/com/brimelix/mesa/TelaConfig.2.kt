/*
 * Lays out the configuration screen from one shared MesaEstado and picks a two-column or a
 * single-column arrangement from the deitado flag. Every box gets the same state object. The title
 * bar's callback and the exit button both call e.irPara(Tela.Inicio), so either control leads to
 * the same screen.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Configuration screen: a title bar, then the settings boxes, side by side in landscape
// or stacked in portrait, with a button to leave the configuration.
@Composable
fun TelaConfig(e: MesaEstado, deitado: Boolean) {
    // The outer Column fills the screen, so each weight(1f) child below takes whatever height is
    // left after the title bar.
    Column(Modifier.fillMaxSize()) {
        BarraTitulo("Configuração") { e.irPara(Tela.Inicio) }
        if (deitado) {
            // Two columns that scroll on their own: mesa, aparelho and the exit button
            // on the left, conexão on the right.
            Row(
                Modifier.weight(1f).padding(horizontal = 20.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
                verticalAlignment = Alignment.Top
            ) {
                // Each column keeps its own rememberScrollState, so scrolling one side leaves the
                // other still. fillMaxHeight inside the weighted Row gives each scroll a bounded
                // viewport.
                Column(
                    Modifier.weight(1f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 18.dp),
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    CaixaMesa(e)
                    CaixaAparelho(e)
                    Botao("Sair da configuração", { e.irPara(Tela.Inicio) }, Modifier.fillMaxWidth(), tom = EstiloBotao.Secundario)
                }
                // Weights 1.15 against 1 give the conexão column 1.15/2.15, about 53% of the row
                // width.
                Column(
                    Modifier.weight(1.15f).fillMaxHeight().verticalScroll(rememberScrollState()).padding(vertical = 18.dp)
                ) { CaixaConexao(e) }
            }
        } else {
            // weight(1f) comes before verticalScroll, so the height is bounded and the content
            // scrolls instead of running past the screen.
            Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 20.dp, vertical = 18.dp),
                verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // In portrait, conexão sits between mesa and aparelho, an order that differs from
                // the landscape columns.
                CaixaMesa(e); CaixaConexao(e); CaixaAparelho(e)
                Botao("Sair da configuração", { e.irPara(Tela.Inicio) }, Modifier.fillMaxWidth(), tom = EstiloBotao.Secundario)
            }
        }
    }
}
