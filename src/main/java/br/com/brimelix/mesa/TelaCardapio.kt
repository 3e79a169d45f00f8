/*
 * Builds the table's menu screen in Compose from one shared MesaEstado. The screen has a top bar,
 * a category rail beside a product grid, and in portrait a cart bar at the bottom. Every child
 * reads and writes the same state: search text, selected category, open drawer and opened product.
 * A tap in one part, such as picking a category or typing a search, changes what the grid shows on
 * the next recomposition. The deitado flag picks the layout. In landscape the bill and cart
 * buttons sit in the top bar. In portrait the bill shortcut moves to the rail and the cart moves
 * to the bottom bar.
 */
package br.com.brimelix.mesa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.sizeIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Cardápio: barra do topo, trilho de categorias ao lado da grade e, em pé, a barra do carrinho. */
@Composable
fun TelaCardapio(e: MesaEstado, deitado: Boolean) {
    // The middle Row takes weight 1f, so the rail and grid get whatever height is left after the
    // top bar and the optional cart bar.
    Column(Modifier.fillMaxSize()) {
        BarraTopo(e, deitado)
        Row(Modifier.weight(1f)) {
            Trilho(e, deitado)
            ListaProdutos(e, deitado, Modifier.weight(1f))
        }
        // The bottom cart bar appears only in portrait and only with at least one item. In
        // landscape the cart button lives in the top bar instead.
        if (!deitado && e.totalItens > 0) BarraCarrinho(e)
    }
}

// Top bar of the table screen: logo, search field, table number and call, bill and cart buttons.
@Composable
private fun BarraTopo(e: MesaEstado, deitado: Boolean) {
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Cor.painel)
                .padding(horizontal = 16.dp, vertical = if (deitado) 10.dp else 12.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Of the controls built in this file, only the logo, through the segurar modifier,
            // leads to Tela.Pin.
            LogoLoja(46.dp, Modifier.segurar { e.irPara(Tela.Pin) })
            // Writing e.busca here drives both the rail highlight and the grid contents. Weight 1f
            // lets the field take all the width the fixed-size items leave free.
            CampoBusca(e.busca, { e.busca = it }, Modifier.weight(1f))
            Row(
                Modifier
                    .height(if (deitado) 56.dp else 52.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Cor.cartao)
                    .padding(horizontal = 18.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("MESA ", color = Cor.suave, fontWeight = FontWeight.Bold, fontSize = 18.sp, letterSpacing = 1.sp)
                Text(e.mesa.toString(), fontWeight = FontWeight.Black, fontSize = 30.sp, lineHeight = 32.sp)
            }
            // Landscape shows three labelled buttons. The cart label switches from "Carrinho" to
            // the formatted total once any item is present, and its badge shows the item count.
            // Portrait keeps only an unlabelled call button.
            if (deitado) {
                BotaoTopo(Icones.sino, "Chamar garçom") { e.abrirChamar() }
                BotaoTopo(Icones.recibo, "Minha conta") { e.abrirConta() }
                BotaoTopo(Icones.sacola, if (e.totalItens > 0) reais(e.total) else "Carrinho",
                    destaque = true, contador = e.totalItens) { e.gaveta = Gaveta.Carrinho }
            } else {
                // Passing null as the label gives an icon-only button. BotaoTopo then falls back
                // to the "Chamar garçom" description for accessibility.
                BotaoTopo(Icones.sino, null) { e.abrirChamar() }
            }
        }
        Divisor()
    }
}

// Search field of the menu screen: text input with search icon, placeholder and clear button.
@Composable
private fun CampoBusca(valor: String, onValor: (String) -> Unit, modifier: Modifier) {
    // The field holds no text of its own. It shows valor from the caller and sends each keystroke
    // to onValor, so the caller's state is the only source of the text.
    BasicTextField(
        value = valor,
        onValueChange = onValor,
        modifier = modifier,
        textStyle = TextStyle(color = Cor.texto, fontSize = 15.sp, fontWeight = FontWeight.SemiBold),
        singleLine = true,
        cursorBrush = SolidColor(Cor.marca),
        decorationBox = { campo ->
            Row(
                Modifier
                    .height(46.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Cor.cartao)
                    .padding(horizontal = 14.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(Icones.busca, null, modifier = Modifier.size(19.dp), tint = Cor.suave)
                Spacer(Modifier.width(9.dp))
                // The placeholder and the inner field share one Box. The placeholder is drawn
                // first so the real field sits on top, and it appears only while the value is
                // empty.
                Box(Modifier.weight(1f)) {
                    if (valor.isEmpty()) {
                        Text("Buscar no cardápio", color = Cor.suave, fontSize = 15.sp, maxLines = 1)
                    }
                    campo()
                }
                // The clear icon calls onValor with an empty string. Through BarraTopo this
                // empties e.busca, which ends search mode and returns the grid to the selected
                // category.
                if (valor.isNotEmpty()) {
                    Icon(
                        Icones.fechar, "Limpar busca",
                        modifier = Modifier.size(20.dp).clickable { onValor("") },
                        tint = Cor.suave,
                    )
                }
            }
        },
    )
}

// Top-bar button: a rounded surface with an icon and an optional label,
// plus a round badge with the counter when contador is greater than zero.
@Composable
private fun BotaoTopo(
    icone: ImageVector,
    texto: String?,
    destaque: Boolean = false,
    contador: Int = 0,
    onClick: () -> Unit
) {
    // TopStart alignment on the outer Box lets the badge below align itself to TopEnd and overhang
    // the button's corner.
    Box(contentAlignment = Alignment.TopStart) {
        val corFundo = if (destaque) Cor.marca else Cor.cartao
        val corConteudo = if (destaque) Color.White else Cor.texto
        Surface(
            onClick = onClick,
            shape = RoundedCornerShape(10.dp),
            color = corFundo,
            contentColor = corConteudo
        ) {
            Row(
                modifier = Modifier
                    .height(46.dp)
                    .padding(horizontal = if (texto == null) 12.dp else 14.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The fallback description is used whenever texto is null. In this file only the
                // portrait call button passes null.
                Icon(icone, contentDescription = texto ?: "Chamar garçom", modifier = Modifier.size(20.dp))
                if (texto != null) {
                    Spacer(Modifier.width(8.dp))
                    Text(texto, fontWeight = FontWeight.ExtraBold, fontSize = 14.5.sp, maxLines = 1)
                }
            }
        }
        // The badge is offset 6dp right and 6dp up so it straddles the button's top-right corner.
        // With a zero or negative count it is not drawn.
        if (contador > 0) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 6.dp, y = (-6).dp)
                    .size(22.dp)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center
            ) {
                Text(
                    contador.toString(),
                    color = Color(0xFF17171C),
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
    }
}

/** Trilho lateral de categorias, com os atalhos fixos "Minha conta" e "Início". */
@Composable
private fun Trilho(e: MesaEstado, deitado: Boolean) {
    // The rail is 104dp wide in landscape and 96dp in portrait. The category Column inside takes
    // weight 1f, which pins the fixed shortcuts at the bottom.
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
            // A category is highlighted only when the search is blank. While a search is running,
            // no category looks selected, even though e.categoria keeps its value.
            Catalogo.categorias.forEach { cat ->
                val selecionado = e.busca.isBlank() && cat.id == e.categoria
                // The click lambda is remembered per state and category, so recompositions hand
                // ItemTrilho the same instance.
                ItemTrilho(cat.icone, cat.nome, selecionado, remember(e, cat) {
                    {
                        // The search must be cleared before switching. Otherwise a non-blank
                        // search would keep the grid on search results and the chosen category
                        // would never show.
                        e.busca = ""
                        e.categoria = cat.id
                    }
                })
            }
        }

        // In portrait the bill shortcut lives here. In landscape the top bar already has a "Minha
        // conta" button.
        if (!deitado) {
            ItemTrilho(Icones.recibo, "Minha conta", false, remember(e) { { e.abrirConta() } })
        }
        // "Início" sits outside the scrolling column, so it stays visible however many categories
        // there are.
        ItemTrilho(Icones.voltar, "Início", false, remember(e) { { e.irPara(Tela.Inicio) } })
    }
}

// Item do trilho de categorias
@Composable
private fun ItemTrilho(icone: ImageVector, texto: String, ativo: Boolean, onClick: () -> Unit) {
    // One colour serves both the icon and the label: white on the brand background when active,
    // the muted colour otherwise.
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
    // isNotBlank means a search made only of spaces counts as no search, which matches the rail's
    // isBlank check.
    val buscando = e.busca.isNotBlank()
    // The category is looked up even while searching, and it feeds the banner. first throws if
    // e.categoria matches no id in Catalogo.categorias.
    val categoria = Catalogo.categorias.first { it.id == e.categoria }
    val produtos = if (buscando) Catalogo.buscar(e.busca) else Catalogo.daCategoria(e.categoria)

    BoxWithConstraints(modifier = modifier.fillMaxHeight()) {
        // Grid: de 3 a 5 colunas deitado, de 2 a 4 em pé, conforme a largura
        val largura = maxWidth.value
        // The column count is the width divided by a target card width, then clamped. For example,
        // landscape at 900dp gives 900/210 = 4.28, so 4 columns. Landscape at 500dp gives 2, which
        // is raised to 3. Portrait at 400dp gives 400/165 = 2.42, so 2 columns.
        val colunas = if (deitado) {
            (largura / 210).toInt().coerceIn(3, 5)
        } else {
            (largura / 165).toInt().coerceIn(2, 4)
        }
        // A chave por categoria e busca recria a lista (e seu estado de rolagem) ao trocar
        key(e.categoria, buscando) {
            // The grid state is created inside key, so it starts fresh each time the category or
            // search mode changes. Typing more letters in an ongoing search keeps buscando true,
            // so the scroll position is kept.
            val state = rememberLazyGridState()
            // The content lambda is rebuilt only when one of these keys changes. A new produtos
            // list that compares equal to the old one reuses the same lambda.
            val conteudo: LazyGridScope.() -> Unit = remember(buscando, produtos, e, categoria, deitado) {
                {
                    gradeProdutos(produtos, buscando, e, categoria, deitado)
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

/**
 * The grid gets one full-width header item, then one item per product. Products are keyed by id,
 * so two products with the same id in the list would make the lazy grid throw.
 */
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
        // The search text is trimmed only for display. The title says nothing was found when the
        // result list is empty, and lists the results otherwise.
        if (buscando) Text(if (produtos.isEmpty()) "Nada encontrado para “${e.busca.trim()}”" else "Resultados para “${e.busca.trim()}”", fontSize = 22.sp, fontWeight = FontWeight.Black, modifier = Modifier.padding(horizontal = 0.dp, vertical = 6.dp))
        else Banner(categoria, if (deitado) 120.dp else 150.dp)
    }
    // Each card reads its own cart quantity from e. A tap on the card opens the product through
    // produtoAberto, while the plus button calls adicionar.
    items(produtos, key = { p -> p.id }) { p ->
        CartaoProduto(p, e.quantidadeNoCarrinho(p), if (deitado) 120.dp else 140.dp, { e.produtoAberto = p }, { e.adicionar(p) })
    }
}

/**
 * The category banner has three layers: the photo, a left-to-right fade of the background colour,
 * and the name and description at the bottom left.
 */
@Composable
private fun Banner(c: Categoria, altura: Dp) {
    Box(Modifier.fillMaxWidth().height(altura).clip(RoundedCornerShape(14.dp))) {
        Foto(c.foto, Modifier.fillMaxSize())
        // Degradê por cima da foto para o texto ficar legível à esquerda.
        Box(Modifier.fillMaxSize().background(Brush.horizontalGradient(0f to Cor.fundo.copy(alpha = .9f), .55f to Cor.fundo.copy(alpha = .55f), 1f to Cor.fundo.copy(alpha = .10f))))
        // The text is limited to 70% of the width. That keeps it over the darker left part of the
        // gradient, which runs from 0.9 alpha on the left to 0.1 on the right.
        Column(Modifier.align(Alignment.BottomStart).fillMaxWidth(.7f).padding(horizontal = 20.dp, vertical = 18.dp)) {
            Text(c.nome, fontSize = 28.sp, fontWeight = FontWeight.Black)
            Text(c.descricao, color = Cor.claro, fontSize = 14.sp)
        }
    }
}

// Product card: photo with quantity badge, name, description, prices and the add button.
@Composable
private fun CartaoProduto(
    produto: Produto,
    quantidade: Int,
    alturaFoto: Dp,
    onAbrir: () -> Unit,
    onAdicionar: () -> Unit
) {
    // The whole card opens the product. The plus button has its own clickable inside, so a tap
    // there adds the item instead of opening it.
    Column(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(Cor.cartao)
            .clickable(onClick = onAbrir),
    ) {
        Box {
            Foto(produto.foto, Modifier.fillMaxWidth().height(alturaFoto))
            // The quantity badge is drawn only when the product is already in the cart. sizeIn
            // with horizontal padding keeps it a 28dp circle for one digit and lets it widen for
            // larger counts.
            if (quantidade > 0) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(8.dp)
                        .sizeIn(minWidth = 28.dp, minHeight = 28.dp)
                        .clip(CircleShape)
                        .background(Cor.marca),
                    contentAlignment = Alignment.Center
                ) {
                    Text(
                        quantidade.toString(),
                        color = Color.White,
                        fontWeight = FontWeight.Black,
                        fontSize = 13.sp,
                        modifier = Modifier.padding(horizontal = 7.dp)
                    )
                }
            }
        }
        Column(Modifier.padding(start = 12.dp, top = 10.dp, end = 12.dp)) {
            // With minLines and maxLines both set to 2, every name takes two lines of height, so
            // cards in the same row line up.
            Text(
                produto.nome,
                fontWeight = FontWeight.ExtraBold,
                fontSize = 15.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 18.sp
            )
            Spacer(Modifier.height(4.dp))
            // The description follows the same two-line rule, so short and long descriptions take
            // the same height.
            Text(
                produto.descricao,
                color = Cor.suave,
                fontSize = 12.5.sp,
                maxLines = 2,
                minLines = 2,
                overflow = TextOverflow.Ellipsis,
                lineHeight = 16.sp
            )
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 8.dp, top = 6.dp, bottom = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Weight 1f on the price column pushes the 42dp add button to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                // Always rendered (empty when there is no old price) so the layout stays aligned.
                Text(
                    produto.precoAntigo?.let { reais(it) } ?: "",
                    fontSize = 11.5.sp,
                    fontWeight = FontWeight.Bold,
                    color = Cor.suave,
                    textDecoration = TextDecoration.LineThrough
                )
                Text(reais(produto.preco), fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
            }
            // onClickLabel gives screen readers an action label that names the product being
            // added.
            Box(
                modifier = Modifier
                    .size(42.dp)
                    .clip(RoundedCornerShape(10.dp))
                    .background(Cor.marca)
                    .clickable(onClick = onAdicionar, onClickLabel = "Adicionar ${produto.nome}"),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icones.mais, null, tint = Color.White, modifier = Modifier.size(20.dp))
            }
        }
    }
}

@Composable
private fun Rodape(nomeLoja: String) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 18.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            nomeLoja.ifBlank { "Cardapix" },
            fontSize = 13.sp, fontWeight = FontWeight.ExtraBold, color = Cor.texto
        )
        Text(
            "Cardápio feito com Cardapix",
            fontSize = 16.sp, lineHeight = 20.sp,
            color = Cor.texto, fontWeight = FontWeight.Bold
        )
    }
}

// Cart bar at the bottom of the menu screen, with its item count, total and open action.

@Composable
private fun BarraCarrinho(e: MesaEstado) {
    Row(
        Modifier
            .fillMaxWidth()
            .height(84.dp)
            .background(Cor.marca)
            .padding(start = 22.dp, end = 16.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(Icones.sacola, null, tint = Color.White, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        // The label uses "item" only for exactly one. For example, 3 gives "3 itens". The bar is
        // shown only when the count is above zero, so zero never reaches it.
        val totalItens = e.totalItens
        Text(
            "$totalItens " + if (totalItens == 1) "item" else "itens",
            modifier = Modifier.weight(1f),
            color = Color.White,
            fontSize = 18.sp,
            fontWeight = FontWeight.ExtraBold
        )
        // Opening the cart sets the same drawer state, Gaveta.Carrinho, as the landscape cart
        // button in the top bar.
        Surface(
            onClick = { e.gaveta = Gaveta.Carrinho },
            shape = RoundedCornerShape(12.dp),
            color = Color.White,
            contentColor = Color(0xFF17171C)
        ) {
            Row(
                Modifier
                    .height(56.dp)
                    .padding(horizontal = 22.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("VER CARRINHO", fontWeight = FontWeight.Black, fontSize = 16.sp)
                Spacer(Modifier.width(10.dp))
                Text(reais(e.total), fontWeight = FontWeight.ExtraBold, fontSize = 16.sp)
            }
        }
    }
}
