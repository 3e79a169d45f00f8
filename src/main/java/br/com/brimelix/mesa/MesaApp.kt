package br.com.brimelix.mesa

import android.os.SystemClock
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import kotlinx.coroutines.delay

/** Sem toque por esse tempo, o app volta ao início. */
private const val INATIVIDADE_MS = 60_000L

@Composable
fun MesaApp(e: MesaEstado) {
    // Voltar do aparelho não faz nada “solto”: conduz pra tela sensata.
    BackHandler { e.voltar() }

    // Inatividade no cardápio/PIN volta ao início — cada toque altera o
    // ultimoToque e cancela/reagenda o timer na hora.
    LaunchedEffect(e.ultimoToque, e.tela) {
        if (e.tela == Tela.Cardapio || e.tela == Tela.Pin) {
            delay(INATIVIDADE_MS)
            // The open window is checked only after the wait, so one opened meanwhile keeps the
            // current screen, and the next touch restarts the count.
            if (e.janela == null) e.irPara(Tela.Inicio)
        }
    }

    // Mantém o cardápio atualizado enquanto a mesa estiver pareada
    // (reinicia quando o deviceId muda) e acompanha os pedidos.
    val deviceId = e.credencial?.deviceId
    LaunchedEffect(deviceId) { e.manterCardapio() }
    // Keyed on Unit, this starts once and is not restarted by screen or pairing changes.
    LaunchedEffect(Unit) { e.acompanharPedidos() }

    TemaMesa {
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(Cor.fundo)
                // Captura qualquer toque SEM consumir (Initial pass): alimenta
                // o timer de inatividade sem atrapalhar botões/rolagem filhos.
                .pointerInput(Unit) {
                    awaitPointerEventScope {
                        while (true) {
                            awaitPointerEvent(PointerEventPass.Initial)
                            e.ultimoToque = SystemClock.uptimeMillis()
                        }
                    }
                },
        ) {
            // A square area counts as portrait, since only strictly greater width is landscape.
            val deitado = maxWidth > maxHeight
            when (e.tela) {
                Tela.Inicio -> TelaInicio(e, deitado)
                Tela.Cardapio -> TelaCardapio(e, deitado)
                Tela.Pin -> TelaPin(e, deitado)
                Tela.Config -> TelaConfig(e, deitado)
            }
            // Interações que sobrepõem a tela atual.
            e.gaveta?.let { PainelGaveta(e, it, deitado) }
            e.produtoAberto?.let { DetalheProduto(e, it, deitado) }
            // Drawing order sets stacking: the window covers the product detail, and the floating
            // notice stays above everything.
            e.janela?.let { PainelJanela(e, it) }
            AvisoFlutuante(e)
        }
    }
}
