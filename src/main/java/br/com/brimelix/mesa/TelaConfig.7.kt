/*
 * Draws the connection box of the settings screen: a pairing form while no credential exists, and
 * a management panel once the tablet is paired. All view state lives in MutableState holders
 * passed in by the caller, so it survives recomposition. That state covers code or QR mode, IP
 * editing, the undo confirmation and the typed code, IP and port. Button actions pass these
 * holders to parearComCodigo, parearComIp and desfazerPareamento, or launch work on the given
 * scope. MesaEstado supplies flags such as pareando and conexao, which relabel and disable
 * buttons.
 */
package br.com.brimelix.mesa

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver means this is placed inside a Column. Whether credencial is null alone
 * decides which branch is drawn, so pairing or unpairing swaps the whole box on the next
 * recomposition.
 */
@Composable
private fun ColumnScope.caixaConexaoConteudo(
    credencial: Credencial?,
    e: MesaEstado,
    escopo: CoroutineScope,
    leitorQr: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    concluir: (Credencial) -> Unit,
    trocandoIp: MutableState<Boolean>,
    ip: MutableState<String>,
    porta: MutableState<String>,
    confirmarDesfazer: MutableState<Boolean>,
    porQr: MutableState<Boolean>,
    codigo: MutableState<String>,
) {
    // Ainda sem pareamento: pareia por código ou por QR Code.
    if (credencial == null) {
        FaixaAviso(
            "Ainda não pareado · modo demonstração",
        )

        // Alterna entre digitar o código e ler o QR Code.
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Cor.fundo)
                .padding(4.dp),
            horizontalArrangement = Arrangement.spacedBy(4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The selected segment is derived from porQr. Tapping only writes porQr, and the form
            // below switches on that value.
            Segmento(
                "Por código",
                Icones.teclado,
                !porQr.value,
                Modifier.weight(1f),
            ) { porQr.value = false }
            Segmento(
                "Por QR Code",
                Icones.qr,
                porQr.value,
                Modifier.weight(1f),
            ) { porQr.value = true }
        }

        if (porQr.value) {
            // The QR path is offered only when e.temCamera is true. Without a camera, a button
            // flips porQr back so the user is not stuck on a dead option.
            if (e.temCamera) {
                Text(
                    "No PDV, abra Configurações → Controle de Mesa → App Pedido na Mesa → Parear aparelho e aponte a câmera para o QR Code.",
                    color = Cor.suave,
                    fontSize = 14.5.sp,
                    lineHeight = 20.sp,
                )
                // While e.pareando is true the button is relabelled and disabled, so a second scan
                // cannot start during a pairing attempt. The scan result goes to leitorQr's
                // callback, which the caller owns. The options restrict scanning to QR codes, turn
                // off the beep and leave orientation free.
                Botao(
                    if (e.pareando) "Pareando…" else "Ler QR Code",
                    onClick = {
                        leitorQr.launch(
                            ScanOptions()
                                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                                .setPrompt("Aponte para o QR Code do PDV")
                                .setBeepEnabled(false)
                                .setOrientationLocked(false),
                        )
                    },
                    Modifier.fillMaxWidth(),
                    icon = Icones.qr,
                    primario = true,
                    ativo = !e.pareando,
                )
            } else {
                // sem câmera: oferece o código.
                FaixaAviso(
                    "Este aparelho não tem câmera. Use a opção “Por código”.",
                )
                Botao(
                    "Usar código",
                    onClick = { porQr.value = false },
                    Modifier.fillMaxWidth(),
                    icon = Icones.teclado,
                    estilo = EstiloBotao.Secundario,
                )
            }
        } else {
            Text(
                "No PDV, abra Configurações → Controle de Mesa → App Pedido na Mesa → Parear aparelho. Digite o código de 6 números. O IP só é necessário se o tablet não achar o PDV sozinho.",
                color = Cor.suave,
                fontSize = 14.5.sp,
                lineHeight = 20.sp,
            )
            // Input is cleaned on every change: non-digits are dropped and only the first six
            // digits are kept. For example, typing "12a3456789" stores "123456".
            CampoTexto(
                codigo.value,
                { codigo.value = it.filter(Char::isDigit).take(6) },
                Modifier.fillMaxWidth(),
                label = "Código de pareamento",
                placeholder = "000000",
                teclado = KeyboardType.Number,
                destaque = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CampoTexto(
                    ip.value, { ip.value = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
                    Modifier.weight(2f), label = "IP do PDV (opcional)", placeholder = "automático",
                    teclado = KeyboardType.Decimal,
                )
                CampoTexto(
                    porta.value, { porta.value = it.filter(Char::isDigit).take(5) },
                    Modifier.weight(1f), label = "Porta", teclado = KeyboardType.Number,
                )
            }
            // parearComCodigo receives the state holders themselves rather than their current
            // values, along with concluir, which is the caller's completion callback for a new
            // Credencial.
            Botao(
                if (e.pareando) "Procurando o PDV…" else "Parear com o PDV",
                onClick = { parearComCodigo(e, escopo, porta, codigo, ip, concluir) },
                Modifier.fillMaxWidth(),
                primario = true,
                ativo = !e.pareando,
            )
        }
    } else {
        // A blank nomeLoja falls back to "o PDV". The banner shows the ok style and check icon
        // only when the connection is Online; otherwise it shows the info icon.
        FaixaAviso(
            "Pareado com ${credencial.nomeLoja.ifBlank { "o PDV" }} · ${credencial.ip}",
            ok = e.conexao == Conexao.Online,
            icone = if (e.conexao == Conexao.Online) Icones.check else Icones.info,
        )
        LinhaInfo("Situação", e.conexao.texto)

        Text(
            "Se o PDV mudar de IP, o tablet procura sozinho na mesma rede. Se o computador estiver no cabo e o tablet no Wi-Fi (faixas diferentes), informe o IP mostrado no PDV abaixo.",
            color = Cor.suave,
            fontSize = 14.sp,
            lineHeight = 20.sp,
        )

        Botao(
            "Atualizar cardápio agora",
            onClick = {
                escopo.launch {
                    // e.buscando is raised before the download and cleared after it. The message
                    // is chosen between those two steps.
                    e.buscando = true
                    // A menu with more than one item counts as success. With 0 or 1 items the text
                    // from e.mensagemCardapio is shown instead.
                    e.msg(
                        if ((baixarCardapio(e, apertado = true).size) > 1) "Cardápio atualizado."
                        else e.mensagemCardapio,
                    )
                    e.buscando = false
                }
            },
            Modifier.fillMaxWidth(), estilo = EstiloBotao.Secundario,
        )

        // Informar o IP do PDV à mão, partindo do endereço salvo.
        if (!trocandoIp.value) {
            // Pre-fills the edit fields from the saved credential before opening them, so the user
            // starts from the stored address. The port is an Int, so it is turned back into text.
            Botao(
                "Informar IP do PDV",
                onClick = {
                    ip.value = credencial.ip
                    porta.value = credencial.porta.toString()
                    trocandoIp.value = true
                },
                Modifier.fillMaxWidth(), estilo = EstiloBotao.Secundario,
            )
        } else {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // These are the same ip and porta holders used by the unpaired form, with the same
                // filters.
                CampoTexto(
                    ip.value, { ip.value = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
                    Modifier.weight(2f), label = "IP do PDV", placeholder = "ex.: 10.253.97.85",
                    teclado = KeyboardType.Decimal,
                )
                CampoTexto(
                    porta.value, { porta.value = it.filter(Char::isDigit).take(5) },
                    Modifier.weight(1f), label = "Porta", teclado = KeyboardType.Number,
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // Cancel only closes edit mode; the typed values stay in the holders until the
                // next "Informar IP do PDV" press overwrites them.
                Botao(
                    "Cancelar",
                    onClick = { trocandoIp.value = false },
                    Modifier.weight(1f), estilo = EstiloBotao.Secundario,
                )
                // parearComIp is given trocandoIp as well as the fields, so the edit form's open
                // state is handed over along with the typed address.
                Botao(
                    if (e.pareando) "Testando…" else "Testar e salvar",
                    onClick = { parearComIp(e, escopo, porta, ip, trocandoIp) },
                    Modifier.weight(1f), ativo = !e.pareando,
                )
            }
        }

        // Undoing takes two steps: the first press only sets confirmarDesfazer, which swaps in a
        // warning plus Cancelar and Desfazer buttons.
        if (!confirmarDesfazer.value) {
            Botao(
                "Desfazer pareamento",
                onClick = { confirmarDesfazer.value = true },
                Modifier.fillMaxWidth(), estilo = EstiloBotao.Secundario,
            )
        } else {
            FaixaAviso(
                "O tablet volta ao modo demonstração e precisa de um novo código do PDV.",
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                Botao(
                    "Cancelar",
                    onClick = { confirmarDesfazer.value = false },
                    Modifier.weight(1f), estilo = EstiloBotao.Secundario,
                )
                // desfazerPareamento also receives confirmarDesfazer, so the confirmation state is
                // handed over along with the undo.
                Botao(
                    "Desfazer",
                    onClick = { desfazerPareamento(e, confirmarDesfazer) },
                    Modifier.weight(1f),
                )
            }
        }
    }
}
