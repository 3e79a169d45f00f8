/*
 * Shows a four-digit PIN screen that guards the configuration area. Keypad taps feed a local digit
 * string, and at four digits it is checked with MesaEstado.conferirPin: a match goes to
 * Tela.Config, a mismatch sets an error flag, and the string is cleared either way. The PIN
 * indicator and the keypad are built as two composable lambdas, placed side by side when deitado
 * is true and stacked otherwise.
 */

package br.com.brimelix.mesa

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanIntentResult
import com.journeyapps.barcodescanner.ScanOptions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun TelaPin(e: MesaEstado, deitado: Boolean) {
    // Both values are held with remember, so they survive recomposition but start over when the
    // screen leaves composition.
    var pin by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf(false) }

    fun digitar(tecla: String) {
        // Deleting from an empty pin leaves it empty, because dropLast(1) on an empty string
        // returns an empty string; any key also clears the error.
        if (tecla == "apagar") { pin = pin.dropLast(1); erro = false; return }
        if (pin.length >= 4) return
        pin += tecla; erro = false
        // Example: typing 1, 2, 3, 4 checks "1234". A wrong PIN sets erro and empties the dots,
        // and the next digit clears erro again.
        if (pin.length == 4) {
            if (e.conferirPin(pin)) e.irPara(Tela.Config) else erro = true
            pin = ""
        }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // The back action returns to Tela.Inicio without checking the PIN.
        BarraTitulo("Área do responsável") { e.irPara(Tela.Inicio) }

        // Cabeçalho (PIN + dots + erro) e teclado — em ROW no deitado, COLUMN na vertical.
        val blocoPin: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(14.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Digite o PIN", fontSize = 24.sp, fontWeight = FontWeight.Black)
                Text("Para configurar este aparelho", color = Cor.suave, fontSize = 14.5.sp)
                Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.Top) {
                    // A dot is filled when its index is below pin.length, so "12" fills dots 0 and
                    // 1 and outlines dots 2 and 3.
                    for (i in 0 until 4) Box(
                        Modifier
                            .size(18.dp)
                            .clip(CircleShape)
                            .background(if (i < pin.length) Cor.texto else Color.Transparent)
                            .border(2.dp, if (i < pin.length) Cor.texto else Color(0xFF55555E), CircleShape)
                    )
                }
                // The single space keeps this line's height when there is no error, so the layout
                // does not jump when the message appears.
                Text(if (erro) "PIN incorreto" else " ", color = Cor.erro, fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
            }
        }
        // Landscape keys are smaller: four rows take 4×72 + 3×12 = 324dp, against 372dp at 84dp.
        val tamanhoTecla = if (deitado) 72.dp else 84.dp
        val teclado: @Composable () -> Unit = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
                // The empty entry becomes a spacer that keeps 0 under 8, and "apagar" is the token
                // that digitar treats as delete.
                val linhas = listOf(listOf("1", "2", "3"), listOf("4", "5", "6"), listOf("7", "8", "9"), listOf("", "0", "apagar"))
                for (linha in linhas) Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    for (c in linha) when (c) {
                        "" -> Spacer(Modifier.size(tamanhoTecla))
                        else -> Box(
                            Modifier.size(tamanhoTecla).clip(RoundedCornerShape(16.dp)).background(Cor.cartao).clickable { digitar(c) },
                            contentAlignment = Alignment.Center
                        ) {
                            if (c == "apagar") Icon(Icones.apagar, contentDescription = "Apagar", modifier = Modifier.size(26.dp))
                            else Text(c, fontSize = if (deitado) 24.sp else 28.sp, fontWeight = FontWeight.ExtraBold)
                        }
                    }
                }
            }
        }

        // weight(1f) gives this box all the height left below the title bar, and the keypad group
        // is centred in it.
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (deitado) Row(horizontalArrangement = Arrangement.spacedBy(80.dp), verticalAlignment = Alignment.CenterVertically) {
                blocoPin(); teclado()
            } else Column(verticalArrangement = Arrangement.spacedBy(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                blocoPin(); teclado()
            }
        }
    }
}

/*
 * Lays out the configuration screen from one shared MesaEstado and picks a two-column or a
 * single-column arrangement from the deitado flag. Every box gets the same state object. The title
 * bar's callback and the exit button both call e.irPara(Tela.Inicio), so either control leads to
 * the same screen.
 */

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
                    Botao("Sair da configuração", { e.irPara(Tela.Inicio) }, Modifier.fillMaxWidth(), estilo = EstiloBotao.Secundario)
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
                Botao("Sair da configuração", { e.irPara(Tela.Inicio) }, Modifier.fillMaxWidth(), estilo = EstiloBotao.Secundario)
            }
        }
    }
}

/*
 * Builds Compose panels for a settings screen: a bordered card with an icon and title header, and
 * a panel for editing this device's table number. The table panel keeps the typed text in local
 * state and hands the field's holder to CaixaMesaConteudo, which saves each valid number through
 * MesaEstado.definirMesa as it is typed.
 */

// Rounded, bordered panel with an icon and title row above the given content.
@Composable
private fun Caixa(
    titulo: String,
    icone: ImageVector,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // Clip and border use the same 16dp rounded shape, so the background fills exactly the
    // bordered outline. Padding comes last, so it sits inside the border.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(Cor.painel)
            .border(1.dp, Cor.linha, RoundedCornerShape(16.dp))
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(icone, null, Modifier.size(22.dp), tint = Cor.marca2)
            Spacer(Modifier.width(8.dp))
            Text(titulo, fontSize = 17.sp, fontWeight = FontWeight.Black)
        }
        // The content runs inside this same Column, so the 12dp spacing also separates its
        // children from the header row and from one another.
        conteudo()
    }
}

@Composable
private fun CaixaMesa(e: MesaEstado) {
    // `remember` has no key, so the text is taken from e.mesa only on first composition. Later
    // changes to e.mesa while this stays composed do not reset the field.
    val numero = remember { mutableStateOf(e.mesa.toString()) }
    Caixa("Mesa deste aparelho", Icones.mesa) {
        CaixaMesaConteudo(numero.value.toIntOrNull(), e, numero)
    }
}

/*
 * Renders two settings panels: one for typing a table number, one listing device facts from
 * MesaEstado plus an app-update widget. Typed text is kept in `numero`, apart from the table
 * committed through `definirMesa`, so the field can show empty text while the state keeps its last
 * number.
 */

@Composable
private fun ColumnScope.CaixaMesaConteudo(
    mesa: Int?,
    e: MesaEstado,
    numero: MutableState<String>,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the label take whatever width the fixed 130 dp field leaves.
        Text(
            "Número que aparece no pedido e no chamado",
            color = Cor.suave, fontSize = 14.5.sp, modifier = Modifier.weight(1f)
        )
        Spacer(Modifier.width(12.dp))
        CampoTexto(
            valor = numero.value,
            onValor = { novo -> aoAlterarMesa(e, numero, novo) },
            rotulo = "Nº",
            teclado = KeyboardType.Number,
            umaLinha = true,
            modifier = Modifier.width(130.dp),
        )
    }
    // Aviso só enquanto o número digitado não for uma mesa válida.
    if (mesa == null || mesa !in 1..999) {
        Text(
            "Digite um número de mesa entre 1 e 999.",
            color = Cor.erro, fontSize = 14.sp, fontWeight = FontWeight.Bold
        )
    }
}

// Mantém só os dígitos (no máximo 3) e atualiza a mesa quando o texto forma um número.
private fun aoAlterarMesa(e: MesaEstado, numero: MutableState<String>, novo: String) {
    // Non-digits are dropped before the cut to three, so "12a34" becomes "123" and no value above
    // 999 can pass.
    val digitos = novo.filter { c -> c.isDigit() }.take(3)
    numero.value = digitos
    // Empty text parses to null and leaves the table unchanged, while "0" or "000" still reach
    // `definirMesa` as 0.
    digitos.toIntOrNull()?.let { n -> e.definirMesa(n) }
}

@Composable
private fun CaixaAparelho(e: MesaEstado) {
    Caixa("Aparelho", Icones.aparelho) {
        // Only the camera line depends on the state; orientation and idle time are fixed labels.
        LinhaInfo("Câmera", if (e.temCamera) "Disponível" else "Não possui")
        LinhaInfo("Orientação da tela", "Automática")
        LinhaInfo("Voltar ao início sem uso", "60 s")
        LinhaInfo("Versão", e.versao)
        AtualizacaoApp()
    }
}

/*
 * Shows the app-update section. On first composition it asks Atualizador.consultar once for a
 * newer version. While nothing is found it shows the up-to-date text, but only after the query has
 * answered. When a version exists it shows the name, notes, any error and an Atualizar button.
 * Tapping the button first checks the install permission, then starts baixarAtualizacao, which
 * reports back through the state holders of this screen.
 */

@Composable
private fun AtualizacaoApp() {
    val ctx = LocalContext.current
    val escopo = rememberCoroutineScope()
    var nova by remember { mutableStateOf<Atualizador.Versao?>(null) }
    var consultado by remember { mutableStateOf(false) }
    val baixandoEstado = remember { mutableStateOf(false) }
    val baixando by baixandoEstado
    val progressoEstado = remember { mutableStateOf(0) }
    val progresso by progressoEstado
    val mensagemEstado = remember { mutableStateOf("") }
    var mensagem by mensagemEstado

    // The Unit key runs the query only once per entry into composition. The consultado flag
    // separates "still asking" from "no new version", so nothing appears while the query is
    // pending.
    LaunchedEffect(Unit) {
        nova = Atualizador.consultar(ctx)
        consultado = true
    }

    // The value is copied to a local so the null check smart-casts v for the lines below.
    val v = nova
    if (v == null) {
        if (consultado) Text("Este aparelho está na versão mais recente.", color = Cor.suave, fontSize = 14.sp)
        return
    }

    Divisor()
    Text("Nova versão disponível: ${v.nome}", color = Cor.marca2, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
    Text(
        v.notas.ifBlank { "Toque em Atualizar: o app baixa a versão nova e o Android pede para confirmar a instalação. Mesa e pareamento são mantidos." },
        color = Cor.suave, fontSize = 14.sp,
    )
    if (mensagem.isNotEmpty()) Text(mensagem, color = Cor.erro, fontSize = 14.sp, fontWeight = FontWeight.Bold)

    Botao(
        when {
            // A negative progresso while downloading drops the percentage. For example, -1 gives
            // "Baixando…" and 42 gives "Baixando… 42%".
            baixando && progresso >= 0 -> "Baixando… $progresso%"
            baixando -> "Baixando…"
            else -> "Atualizar"
        },
        onClick = {
            if (!Atualizador.podeInstalar(ctx)) {
                // Primeira vez neste aparelho: o Android exige liberar a instalação uma vez.
                mensagem = "Na tela que abrir, ligue “Permitir desta fonte”, volte e toque em Atualizar de novo."
                // Any exception from opening the settings screen is discarded. The instruction
                // message is already set either way.
                runCatching { Atualizador.abrirPermissao(ctx) }
            } else if (!baixando) escopo.launch {
                baixarAtualizacao(ctx, v, baixandoEstado, mensagemEstado, progressoEstado)
            }
        },
        modifier = Modifier.fillMaxWidth(),
        habilitado = !baixando,
    )
}

/*
 * Renders the tablet's PDV connection panel in Compose: a two-column info row and a box that shows
 * the pairing state held in MesaEstado. It also starts QR-based pairing. Scanned QR content is
 * passed, inside a coroutine from the composable's scope, to parearPorQrCaixa along with the
 * concluir callback, which reports success or error through MesaEstado. Local UI flags live in
 * remember state, so they survive recomposition but reset when the box leaves composition.
 */

@Composable
private fun LinhaInfo(rotulo: String, valor: String) {
    // The label takes the leftover width via weight(1f) and the value keeps its natural width on
    // the right; Top alignment keeps a wrapped label level with the value's first line.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Text(rotulo, Modifier.weight(1f), color = Color(0xFFC9C9CF), fontSize = 15.sp)
        Text(valor, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold)
    }
}

@Composable
private fun CaixaConexao(e: MesaEstado) {
    val porQr = remember { mutableStateOf(false) }
    val ip = remember { mutableStateOf("") }
    val porta = remember { mutableStateOf(Preferencias.PORTA_PADRAO.toString()) }
    val codigo = remember { mutableStateOf("") }
    val confirmarDesfazer = remember { mutableStateOf(false) }
    val trocandoIp = remember { mutableStateOf(false) }
    // The scope is tied to this composable, so coroutines launched from it are cancelled when the
    // box leaves composition.
    val escopo = rememberCoroutineScope()
    val credencial = e.credencial
    // A null error means success: the typed code is cleared and a success notice is shown. Any
    // non-null string goes to avisarErro.
    val concluir: (String?) -> Unit = { erro ->
        if (erro == null) {
            codigo.value = ""
            e.avisar("Tablet pareado com o PDV")
        } else e.avisarErro(erro)
    }
    val leitorQr = rememberLauncherForActivityResult(ScanContract()) { resultado ->
        // Leitura cancelada: nada a fazer
        val conteudo = resultado.contents ?: return@rememberLauncherForActivityResult
        // The call runs inside escopo.launch, so it finishes after the scanner callback returns,
        // and its outcome reaches the user only through concluir.
        escopo.launch { parearPorQrCaixa(concluir, e, conteudo) }
    }
    Caixa("Conexão com o PDV", Icones.wifi) {
        CaixaConexaoConteudo(credencial, e, escopo, leitorQr, concluir, trocandoIp, ip, porta, confirmarDesfazer, porQr, codigo)
    }
}

/*
 * Draws the connection box of the settings screen: a pairing form while no credential exists, and
 * a management panel once the tablet is paired. All view state lives in MutableState holders
 * passed in by the caller, so it survives recomposition. That state covers code or QR mode, IP
 * editing, the undo confirmation and the typed code, IP and port. Button actions pass these
 * holders to aoParear, aoTrocarIp and aoConfirmarDesfazer, or launch work on the given
 * scope. MesaEstado supplies flags such as pareando and conexao, which relabel and disable
 * buttons.
 */

/**
 * The ColumnScope receiver means this is placed inside a Column. Whether credencial is null alone
 * decides which branch is drawn, so pairing or unpairing swaps the whole box on the next
 * recomposition.
 */
@Composable
private fun ColumnScope.CaixaConexaoConteudo(
    credencial: Credencial?,
    e: MesaEstado,
    escopo: CoroutineScope,
    leitorQr: ManagedActivityResultLauncher<ScanOptions, ScanIntentResult>,
    concluir: (String?) -> Unit,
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
                    icone = Icones.qr,
                    estilo = EstiloBotao.Primario,
                    habilitado = !e.pareando,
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
                    icone = Icones.teclado,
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
                rotulo = "Código de pareamento",
                dica = "000000",
                teclado = KeyboardType.Number,
                grande = true,
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                CampoTexto(
                    ip.value, { ip.value = it.filter { c -> c.isDigit() || c == '.' }.take(15) },
                    Modifier.weight(2f), rotulo = "IP do PDV (opcional)", dica = "automático",
                    teclado = KeyboardType.Decimal,
                )
                CampoTexto(
                    porta.value, { porta.value = it.filter(Char::isDigit).take(5) },
                    Modifier.weight(1f), rotulo = "Porta", teclado = KeyboardType.Number,
                )
            }
            // aoParear receives the state holders themselves rather than their current
            // values, along with concluir, which receives the pairing result (null on success).
            Botao(
                if (e.pareando) "Procurando o PDV…" else "Parear com o PDV",
                onClick = { aoParear(e, escopo, porta, codigo, ip, concluir) },
                Modifier.fillMaxWidth(),
                estilo = EstiloBotao.Primario,
                habilitado = !e.pareando,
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
            onClick = { aoTestarConexao(escopo, e) },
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
                    Modifier.weight(2f), rotulo = "IP do PDV", dica = "ex.: 10.253.97.85",
                    teclado = KeyboardType.Decimal,
                )
                CampoTexto(
                    porta.value, { porta.value = it.filter(Char::isDigit).take(5) },
                    Modifier.weight(1f), rotulo = "Porta", teclado = KeyboardType.Number,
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
                // aoTrocarIp is given trocandoIp as well as the fields, so the edit form's open
                // state is handed over along with the typed address.
                Botao(
                    if (e.pareando) "Testando…" else "Testar e salvar",
                    onClick = { aoTrocarIp(e, escopo, porta, ip, trocandoIp) },
                    Modifier.weight(1f), habilitado = !e.pareando,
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
                // aoConfirmarDesfazer also receives confirmarDesfazer, so the confirmation state is
                // handed over along with the undo.
                Botao(
                    "Desfazer",
                    onClick = { aoConfirmarDesfazer(e, confirmarDesfazer) },
                    Modifier.weight(1f),
                )
            }
        }
    }
}

/*
 * Holds the configuration screen's input handlers and one segment control. Each handler checks the
 * values the user typed, held in MutableState fields, and shows an error through MesaEstado on the
 * first check that fails. When every check passes, it starts the suspend work, such as testing the
 * connection, changing the address or pairing, in the caller's CoroutineScope and returns without
 * waiting for it.
 */

/**
 * Returns at once without waiting, so the test's outcome can only reach the user through whatever
 * atualizarCardapioCaixa does with e.
 */
private fun aoTestarConexao(
    escopo: CoroutineScope,
    e: MesaEstado
) {
    escopo.launch { atualizarCardapioCaixa(e) }
}

// Validates the PDV address and port before switching to it.
private fun aoTrocarIp(
    e: MesaEstado,
    escopo: CoroutineScope,
    porta: MutableState<String>,
    ip: MutableState<String>,
    trocandoIp: MutableState<Boolean>
) {
    // Text that is not a number becomes null, and the port check below rejects it; 8080 passes,
    // while 80 and 65535 fail the 1024..65534 range.
    val p = porta.value.toIntOrNull()
    // The address is checked before the port, so when both are wrong only the address error
    // appears.
    if (!Pdv.ipLocal(ip.value)) {
        e.avisarErro("Confira o IP do PDV (rede da loja)")
    } else {
        if (p == null || p !in 1024..65534) {
            e.avisarErro("Confira a porta")
        } else {
            escopo.launch { trocarIpCaixa(e, p, ip, trocandoIp) }
        }
    }
}

private fun aoConfirmarDesfazer(
    e: MesaEstado,
    confirmarDesfazer: MutableState<Boolean>
) {
    // The confirmation flag is cleared before the pairing is undone, so the dialog closes whatever
    // desfazerPareamento does.
    confirmarDesfazer.value = false
    e.desfazerPareamento()
}

// Validates the pairing code, the optional PDV address and the port before pairing.
private fun aoParear(
    e: MesaEstado,
    escopo: CoroutineScope,
    porta: MutableState<String>,
    codigo: MutableState<String>,
    ip: MutableState<String>,
    concluir: (String?) -> Unit
) {
    val p = porta.value.toIntOrNull()
    if (codigo.value.length != 6) {
        e.avisarErro("Digite os 6 números do código")
    } else {
        // A blank address skips this check, so pairing can go ahead with no IP typed; only a
        // non-blank address has to pass Pdv.ipLocal.
        if (ip.value.isNotBlank() && !Pdv.ipLocal(ip.value)) {
            e.avisarErro("Confira o IP do PDV (rede da loja)")
        } else {
            if (p == null || p !in 1024..65534) {
                e.avisarErro("Confira a porta")
            } else {
                escopo.launch { parearCaixa(concluir, e, p, ip, codigo) }
            }
        }
    }
}

@Composable
private fun Segmento(texto: String, icone: ImageVector, ativo: Boolean, modifier: Modifier, onClick: () -> Unit) {
    // The whole row is the click target; an active segment gets the cartao2 background and texto
    // colour, and an inactive one is transparent with suave.
    Row(
        modifier.height(50.dp).clip(RoundedCornerShape(9.dp)).background(if (ativo) Cor.cartao2 else Color.Transparent).clickable(onClick = onClick),
        horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically,
    ) {
        val cor = if (ativo) Cor.texto else Cor.suave
        Icon(icone, contentDescription = null, tint = cor, modifier = Modifier.size(20.dp)); Spacer(Modifier.width(8.dp))
        Text(texto, color = cor, fontSize = 15.sp, fontWeight = FontWeight.ExtraBold, textAlign = TextAlign.Center)
    }
}
