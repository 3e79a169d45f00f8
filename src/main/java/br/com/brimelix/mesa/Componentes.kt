/*
 * Shared Compose building blocks for the table app's screens: a dark theme wrapper, an image
 * loader, buttons, a quantity stepper, a text field, a full-screen overlay, a title bar, a divider
 * and a notice strip. Every color comes from Cor and every icon from Icones, so visual changes go
 * through those objects. TemaMesa must wrap the other components so the Material color roles and
 * the default content color match the palette they assume. Sobreposicao relies on engolirToques to
 * block taps when it cannot be dismissed, and segurar is a standalone press-and-hold detector.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage

/**
 * Componentes compartilhados entre as telas do app da mesa.
 */

@Composable
fun TemaMesa(conteudo: @Composable () -> Unit) {
    // Only these roles are mapped onto the app palette; every other role in the scheme keeps the
    // dark defaults.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cor.marca,
            onPrimary = Color.White,
            background = Cor.fundo,
            onBackground = Cor.texto,
            surface = Cor.painel,
            onSurface = Cor.texto,
        ),
    ) {
        // MaterialTheme does not set LocalContentColor, and its default is black. Without this
        // provider, a Text or Icon placed outside any Surface would render black on the dark
        // background.
        CompositionLocalProvider(LocalContentColor provides Cor.texto, content = conteudo)
    }
}

/**
 * Coil loads the url asynchronously. Clip runs before background, so the Cor.cartao2 fill takes
 * the given shape and shows while the image loads or if it fails. Crop fills the bounds and trims
 * the overflow, and the image has no accessibility description.
 */
@Composable
fun Foto(url: String, modifier: Modifier = Modifier, forma: Shape = RectangleShape) {
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = modifier.clip(forma).background(Cor.cartao2),
        contentScale = ContentScale.Crop,
    )
}

/**
 * Botão grande do app da mesa: ícones nas pontas opcionais, altura
 * mínima de 52dp (62dp no modo `grande`) e cantos bem arredondados.
 */
@Composable
fun Botao(
    texto: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icone: ImageVector? = null,
    iconeFim: ImageVector? = null,
    estilo: EstiloBotao = EstiloBotao.Primario,
    grande: Boolean = false,
    habilitado: Boolean = true,
) {
    // The disabled check comes first, so a disabled button of any style gets the cartao2 and suave
    // pair. The else branch covers every remaining style, such as Contorno, with a transparent
    // fill and white content.
    val (fundo, frente) = when {
        !habilitado -> Cor.cartao2 to Cor.suave
        estilo == EstiloBotao.Primario -> Cor.marca to Color.White
        estilo == EstiloBotao.Secundario -> Cor.cartao2 to Cor.texto
        else -> Color.Transparent to Color.White
    }
    val forma = RoundedCornerShape(if (grande) 14.dp else 12.dp)
    // The border depends only on the style, so a disabled Contorno button keeps its white outline
    // over the cartao2 fill.
    val borda = if (estilo == EstiloBotao.Contorno) {
        BorderStroke(1.5.dp, Color.White.copy(alpha = 0.6f))
    } else {
        null
    }
    // Passing contentColor lets the Icon and Text below inherit frente without their own color.
    // With enabled = false, Surface ignores onClick.
    Surface(
        onClick = onClick,
        modifier = modifier,
        enabled = habilitado,
        shape = forma,
        color = fundo,
        contentColor = frente,
        border = borda,
    ) {
        // Only a minimum height is set, so content taller than 52dp or 62dp can still grow the
        // button.
        Row(
            modifier = Modifier
                .heightIn(min = if (grande) 62.dp else 52.dp)
                .padding(horizontal = 20.dp),
            horizontalArrangement = Arrangement.Center,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Each spacer is added only with its icon, so an icon-less label stays exactly
            // centered.
            if (icone != null) {
                Icon(icone, null, Modifier.size(22.dp))
                Spacer(Modifier.width(9.dp))
            }
            // maxLines = 1 with the default overflow means long labels are cut off instead of
            // wrapping.
            Text(
                texto,
                fontSize = (if (grande) 18 else 16).sp,
                fontWeight = FontWeight.ExtraBold,
                maxLines = 1,
            )
            if (iconeFim != null) {
                Spacer(Modifier.width(9.dp))
                Icon(iconeFim, null, Modifier.size(22.dp))
            }
        }
    }
}

@Composable
fun BotaoIcone(
    icone: ImageVector,
    descricao: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    tamanho: Dp = 44.dp,
) {
    // clip comes before clickable, so the press ripple is drawn inside the circle. descricao
    // serves as both the click label and the icon's content description.
    Box(
        modifier = modifier
            .size(tamanho)
            .clip(CircleShape)
            .background(Cor.cartao)
            .clickable(onClickLabel = descricao, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icone, descricao, Modifier.size(22.dp))
    }
}

/** Logo quadrado da loja: inicial sobre fundo na cor da marca. */
@Composable
fun LogoLoja(tamanho: Dp, modifier: Modifier = Modifier) {
    // The corner radius and font size both scale with tamanho. For example, 48dp gives about 11dp
    // corners and a 24sp initial, and the sp value still follows the user's font scale.
    Box(
        modifier = modifier
            .size(tamanho)
            .clip(RoundedCornerShape(tamanho * 0.23f))
            .background(Cor.marca),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            Catalogo.inicialLoja,
            color = Color.White,
            fontSize = (tamanho.value * 0.5f).sp,
            fontWeight = FontWeight.Black,
        )
    }
}

/**
 * Controles de quantidade `−`/`+`. Em `pequeno` ficam compactos
 * (botões de 38x40dp). Com `lixeiraNoUm`, o − vira lixeira quando a
 * quantidade é 1 (remover o item).
 */
@Composable
fun Contador(
    valor: Int,
    onMenos: () -> Unit,
    onMais: () -> Unit,
    modifier: Modifier = Modifier,
    pequeno: Boolean = false,
    lixeiraNoUm: Boolean = false,
    tamanhoValor: Int = if (pequeno) 15 else 19,
) {
    // In compact mode each tap target is 38x40dp, otherwise 48x52dp. The − and + boxes share these
    // sizes.
    val largura = if (pequeno) 38.dp else 48.dp
    val altura = if (pequeno) 40.dp else 52.dp
    Row(
        modifier = modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Cor.cartao),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .size(largura, altura)
                .clickable(onClickLabel = "Diminuir", onClick = onMenos),
            contentAlignment = Alignment.Center,
        ) {
            // Only the icon changes. Tapping still calls onMenos, so the caller decides whether
            // quantity 1 means removal. Contador never clamps or changes valor itself.
            if (lixeiraNoUm && valor == 1) {
                Icon(Icones.lixeira, "Remover", Modifier.size(17.dp))
            } else {
                Text("−", fontSize = (if (pequeno) 18 else 22).sp, fontWeight = FontWeight.ExtraBold)
            }
        }
        // The minimum width keeps the row steady across one-digit values, and longer numbers widen
        // it. The default tamanhoValor is derived from pequeno (15 or 19).
        Text(
            valor.toString(),
            modifier = Modifier.widthIn(min = if (pequeno) 22.dp else 30.dp),
            fontSize = tamanhoValor.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
        )
        Box(
            Modifier
                .size(largura, altura)
                .clickable(onClickLabel = "Aumentar", onClick = onMais),
            contentAlignment = Alignment.Center,
        ) {
            Text("+", fontSize = (if (pequeno) 18 else 22).sp, fontWeight = FontWeight.ExtraBold)
        }
    }
}

/** Campo de texto 16sp sobre fundo `cartao` com borda suave. */
@Composable
fun CampoTexto(
    valor: String,
    onValor: (String) -> Unit,
    modifier: Modifier = Modifier,
    rotulo: String? = null,
    dica: String = "",
    teclado: KeyboardType = KeyboardType.Text,
    umaLinha: Boolean = true,
    alturaMinima: Dp = 50.dp,
    grande: Boolean = false,
) {
    // The grande variant is centered, 30sp and spaced 12sp per character. The hint reuses this
    // style through copy, so it lines up with the typed text.
    val estilo = TextStyle(
        color = Cor.texto,
        fontSize = if (grande) 30.sp else 16.sp,
        fontWeight = if (grande) FontWeight.Black else FontWeight.SemiBold,
        textAlign = if (grande) TextAlign.Center else TextAlign.Start,
        letterSpacing = if (grande) 12.sp else 0.sp,
    )
    Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        if (rotulo != null) {
            Text(rotulo, fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
            Spacer(Modifier.size(6.dp))
        }
        // BasicTextField draws no frame of its own. The decorationBox supplies the rounded box,
        // border and padding, and it must call campo() exactly once to place the editable text.
        BasicTextField(
            value = valor,
            onValueChange = onValor,
            singleLine = umaLinha,
            textStyle = estilo,
            keyboardOptions = KeyboardOptions(keyboardType = teclado),
            cursorBrush = SolidColor(Cor.marca),
            decorationBox = { campo ->
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = alturaMinima)
                        .clip(RoundedCornerShape(12.dp))
                        .background(Cor.cartao)
                        .border(1.dp, Cor.linha, RoundedCornerShape(12.dp))
                        .padding(horizontal = 14.dp, vertical = 13.dp),
                    contentAlignment = when {
                        // grande centers the text both ways. A single-line field centers it
                        // vertically at the start, and a multi-line field anchors it at the top so
                        // lines grow downward.
                        grande -> Alignment.Center
                        umaLinha -> Alignment.CenterStart
                        else -> Alignment.TopStart
                    },
                ) {
                    // The hint is composed before campo() in the same Box, so the editable text
                    // sits on top of it. It disappears as soon as valor has any character.
                    if (valor.isEmpty()) {
                        Text(
                            dica,
                            modifier = Modifier.fillMaxWidth(),
                            style = estilo.copy(color = Color(0xFF6E6E77)),
                        )
                    }
                    campo()
                }
            },
        )
    }
}

/** Cobre a tela com fundo escurecido; tocar no fundo chama `onFechar`.
 *  Com `onFechar = null`, a sobreposição não fecha ao tocar o fundo
 *  (o toque no fundo é engolido). */
@Composable
fun Sobreposicao(
    onFechar: (() -> Unit)?,
    alinhamento: Alignment = Alignment.Center,
    conteudo: @Composable BoxWithConstraintsScope.() -> Unit,
) {
    // BoxWithConstraints exposes the available size to conteudo for sizing panels. imePadding
    // comes after background and the tap handler, so the dim layer and tap area still cover the
    // whole screen while the content shifts above the keyboard.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .background(Cor.escurecer)
            .then(
                if (onFechar != null) {
                    // A null indication avoids a full-screen ripple when the backdrop is tapped to
                    // close.
                    Modifier.clickable(interactionSource = null, indication = null, onClick = onFechar)
                } else {
                    // With no onFechar, the backdrop still consumes taps, so nothing underneath
                    // the overlay reacts.
                    Modifier.engolirToques()
                },
            )
            .imePadding(),
        contentAlignment = alinhamento,
        content = conteudo,
    )
}

/**
 * Executa `acao` quando o dedo continua pressionado por `milis`
 * (padrão 2s).
 */
fun Modifier.segurar(milis: Long = 2000, acao: () -> Unit): Modifier = pointerInput(Unit) {
    // Each iteration handles one gesture. requireUnconsumed = false lets the hold start even if a
    // child already consumed the down. The pointerInput key is Unit, so the detector is not
    // restarted when milis or acao change, and the values from the first composition stay in use.
    awaitEachGesture {
        awaitFirstDown(requireUnconsumed = false)
        var soltou = false
        // If the finger lifts or the gesture is cancelled within milis, soltou becomes true.
        // Otherwise the timeout ends the block while the finger is still down. For example, with
        // 2000, lifting at 1500ms does nothing, while holding fires acao at 2000ms, before any
        // lift.
        withTimeoutOrNull(milis) {
            waitForUpOrCancellation()
            soltou = true
        }
        // Fires at most once per gesture, because awaitEachGesture waits for all pointers to lift
        // before starting the next one, so holding longer does not repeat acao.
        if (!soltou) acao()
    }
}

/** Engole cada toque antes que alcance as camadas de baixo. */
fun Modifier.engolirToques(): Modifier = pointerInput(Unit, EngolirToques)

@Composable
fun BarraTitulo(titulo: String, onVoltar: () -> Unit) {
    // The Divisor sits under the bar row, so the line spans the full width below the panel
    // background.
    Column {
        Row(
            Modifier
                .fillMaxWidth()
                .background(Cor.painel)
                .padding(horizontal = 20.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The back button is a 46dp rounded square with its own click label, separate from the
            // title text.
            Box(
                Modifier
                    .size(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Cor.cartao)
                    .clickable(onClickLabel = "Voltar", onClick = onVoltar),
                contentAlignment = Alignment.Center,
            ) {
                Icon(Icones.voltar, "Voltar", Modifier.size(22.dp))
            }
            Spacer(Modifier.width(12.dp))
            Text(titulo, fontSize = 22.sp, fontWeight = FontWeight.Black)
        }
        Divisor()
    }
}

@Composable
fun Divisor(modifier: Modifier = Modifier) {
    // A full-width 1dp line in Cor.linha. Any modifier passed in is applied before the fixed
    // width, height and color.
    Box(modifier.fillMaxWidth().height(1.dp).background(Cor.linha))
}

@Composable
fun FaixaAviso(texto: String, modifier: Modifier = Modifier, ok: Boolean = false, icone: ImageVector = Icones.info) {
    // ok switches both palettes together: okFundo/okTexto for confirmations, avisoFundo/avisoTexto
    // otherwise. The icon tint always matches the text color.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(if (ok) Cor.okFundo else Cor.avisoFundo)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(
            icone,
            null,
            Modifier.size(20.dp),
            tint = if (ok) Cor.okTexto else Cor.avisoTexto,
        )
        Spacer(Modifier.width(10.dp))
        Text(
            texto,
            color = if (ok) Cor.okTexto else Cor.avisoTexto,
            fontSize = 14.5.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
