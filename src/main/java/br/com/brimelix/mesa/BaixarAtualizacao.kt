/*
 * Downloads an update and installs it, mirroring busy state, error message and percentage into
 * caller-owned Compose state.
 */
package br.com.brimelix.mesa

import android.content.Context
import androidx.compose.runtime.MutableState
import java.util.concurrent.CancellationException

suspend fun baixarAtualizacao(
    ctx: Context,
    versao: Atualizador.Versao,
    baixando: MutableState<Boolean>,
    mensagem: MutableState<String>,
    progresso: MutableState<Int>
) {
    // Reset first so an earlier failure message or percentage does not linger.
    baixando.value = true
    mensagem.value = ""
    progresso.value = 0

    try {
        val arquivo = Atualizador.baixar(ctx, versao) { percentual ->
            progresso.value = percentual
        }
        Atualizador.instalar(ctx, arquivo)
    } catch (e: CancellationException) {
        // Cancelamento da corrotina segue adiante sem virar mensagem de erro
        throw e
    } catch (e: Exception) {
        // Falls back to a generic hint when the exception carries no message.
        mensagem.value = "Não foi possível baixar: ${e.message ?: "confira a internet"}."
    } finally {
        // Runs on success, failure and cancellation alike, so baixando never stays true.
        baixando.value = false
    }
}
