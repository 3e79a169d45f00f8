package br.com.brimelix.mesa

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.vector.ImageVector
import org.json.JSONObject

/**
 * Catálogo do app: o cardápio de exemplo ou o recebido do PDV.
 * Fotos de exemplo vêm de TheMealDB; bebidas vêm de TheCocktailDB.
 */
object Catalogo {

    /**
     * File names from the demo lists are appended directly to these bases, so each base must keep
     * its trailing slash.
     */
    private const val MEAL_IMAGE_BASE = "https://www.themealdb.com/images/media/meals/"
    private const val DRINK_IMAGE_BASE = "https://www.thecocktaildb.com/images/media/drink/"

    /**
     * Destaques is a virtual category. Its products are chosen by the destaque flag, not by
     * category id.
     */
    const val ID_DESTAQUES = "dest"

    // ────────────────────────────────────────────────────────────────
    // ESTADO REATIVO – o app observa isto. Como os campos são mutableStateOf,
    // o Compose recompõe sozinho quando o catálogo é trocado.
    // Começa no modo demo.
    // ────────────────────────────────────────────────────────────────
    /** `true` enquanto o app mostra o cardápio de exemplo (não pareado com PDV). */
    var demonstracao by mutableStateOf(true)
        /**
         * Only Catalogo writes these fields. Outside code switches catalogs through
         * usarDemonstracao or aplicarDoPdv.
         */
        private set

    /** Nome da loja exibido no topo. */
    var nomeLoja by mutableStateOf("Bistrô Exemplo")
        private set

    /** Imagem da capa do topo. */
    var capa by mutableStateOf(MEAL_IMAGE_BASE + "44bzep1761848278.jpg")
        private set

    /** Versão do catálogo em uso (vem do `version` do JSON do PDV). */
    var versao by mutableStateOf("")
        private set

    var categorias by mutableStateOf<List<Categoria>>(emptyList())
        private set

    var produtos by mutableStateOf<List<Produto>>(emptyList())
        private set

    /** Volta o app para o cardápio de exemplo. */
    fun usarDemonstracao() {
        // The demo data already includes a "dest" category, so Destaques is present in demo mode
        // without the featured logic in aplicarDoPdv.
        demonstracao = true
        nomeLoja = "Bistrô Exemplo"
        capa = MEAL_IMAGE_BASE + "44bzep1761848278.jpg" // hambúrguer
        versao = ""
        categorias = categoriasDemo
        produtos = produtosDemo
    }

    /** Primeira letra do nome da loja, em maiúscula ("M" se o nome estiver vazio). */
    val inicialLoja: String get() = nomeLoja.trim().firstOrNull()?.uppercaseChar()?.toString() ?: "M"

    /**
     * Substitui o catálogo pelo RECEBIDO DO PDV (pareamento).
     *  - os produtos em destaque (campo `featured`) formam a categoria "Destaques", se houver algum;
     *  - o nome da loja vem da credencial (fallback: "Cardápio");
     *  - cada produto ganha a foto do `image` dele;
     *  - a categoria sem `image` usa a foto do 1º produto dela que tiver foto;
     *  - a capa do topo é a foto do 1º destaque (ou a do 1º produto).
     *
     * Devolve true se aplicou; false (e mantém o atual) se o JSON vier inválido.
     */
    fun aplicarDoPdv(json: String, credencial: Credencial): Boolean {
        // Every state write comes after all parsing. A bad JSON, a missing array, or a throw
        // inside the map steps (getJSONObject, getInt) leaves the previous catalog fully in place.
        val r = runCatching { JSONObject(json) }.getOrNull() ?: return false
        val cats = r.optJSONArray("categories") ?: return false
        val prods = r.optJSONArray("products") ?: return false

        // 1º passo: os produtos, cada um com a foto do próprio `image`.
        val listaProdutos = (0 until prods.length()).map { idx ->
            val p = prods.getJSONObject(idx)
            // A missing "id" makes getInt throw. The optString fields become "" and featured
            // becomes false when absent.
            Produto(
                id = p.getInt("id"),
                categoria = p.optString("categoryId"),
                nome = p.optString("name"),
                // A descrição do produto não é lida do PDV.
                descricao = "",
                preco = p.optDouble("price"),
                foto = Pdv.urlImagem(credencial, p.optString("image")),
                destaque = p.optBoolean("featured"),
            )
        }

        // 2º passo: as categorias. Sem `image` no PDV, a foto é a do 1º produto da
        // categoria que tiver foto. Categoria sem produto fica de fora.
        val listaCategoriasTodas = (0 until cats.length()).map { idx ->
            val c = cats.getJSONObject(idx)
            val id = c.optString("id")
            val nome = c.optString("name")
            val fotoPdv = Pdv.urlImagem(credencial, c.optString("image"))
            // The fallback runs before the filter below, against all parsed products. A category
            // with no product of its own gets "" here and is then dropped anyway.
            val foto = if (fotoPdv.isNotBlank()) fotoPdv
            else listaProdutos.firstOrNull { it.categoria == id && it.foto.isNotBlank() }?.foto ?: ""
            Categoria(id, nome, iconePara(nome), "", foto)
        }
        // Categories keep the PDV order. Only those with at least one product whose categoryId
        // equals their id survive.
        val listaCategorias = listaCategoriasTodas.filter { c -> listaProdutos.any { it.categoria == c.id } }

        val destaques = listaProdutos.filter { it.destaque }
        // The first featured product with a photo wins, then the first product with a photo, then
        // "". The cover can therefore be empty.
        val fotoTopo = destaques.firstOrNull { it.foto.isNotBlank() }?.foto
            ?: listaProdutos.firstOrNull { it.foto.isNotBlank() }?.foto
            ?: ""

        demonstracao = false
        // If the credential has a blank store name, "Cardápio" is shown instead.
        nomeLoja = credencial.nomeLoja.ifBlank { "Cardápio" }
        capa = fotoTopo
        // optString yields "" when "version" is absent, the same value the demo mode uses.
        versao = r.optString("version")
        // Destaques só entra quando há produto em destaque, e vem no início da lista.
        categorias = (if (destaques.isNotEmpty()) listOf(
            Categoria(ID_DESTAQUES, "Destaques", Icones.estrela, "Os favoritos da casa", fotoTopo)
        ) else emptyList()) + listaCategorias
        produtos = listaProdutos
        return true
    }

    /** Ícone genérico pelo nome da categoria, escolhido por palavras-chave. */
    private fun iconePara(nome: String): ImageVector {
        // Matching is by substring on the lowercased name, and the first branch that matches wins.
        // "Refrigerantes" hits "refri". "Pizza doce" becomes lanche, because that list is checked
        // before the dessert list.
        val n = nome.lowercase()
        return when {
            listOf("bebida", "suco", "refri", "drink", "cerveja", "chopp", "vinho", "água", "agua", "café", "cafe")
                .any { it in n } -> Icones.copo
            listOf("lanche", "burger", "hamb", "sanduí", "sandui", "pizza", "pastel")
                .any { it in n } -> Icones.lanche
            listOf("porç", "porc", "petisco", "entrada", "frito")
                .any { it in n } -> Icones.porcao
            listOf("sobremesa", "doce", "bolo", "sorvete", "açaí", "acai", "torta")
                .any { it in n } -> Icones.bolo
            else -> Icones.prato
        }
    }

    /**
     * Observações rápidas oferecidas na tela de personalizar o item.
     * Dependem do ícone da CATEGORIA do produto.
     */
    fun observacoesRapidas(produto: Produto): List<String> =
        when (categorias.firstOrNull { it.id == produto.categoria }?.icone) {
            Icones.lanche -> listOf("Sem cebola", "Sem tomate", "Bem passado", "Molho à parte")
            Icones.porcao -> listOf("Bem crocante", "Molho à parte", "Pouco sal")
            Icones.copo -> listOf("Com gelo", "Sem gelo", "Com limão", "Sem açúcar")
            Icones.bolo -> listOf("Para viagem", "Servir junto com o prato")
            Icones.prato -> listOf("Sem cebola", "Molho à parte", "Mal passado", "Ao ponto", "Bem passado")
            else -> listOf("Sem cebola", "Molho à parte")
        }

    // ────────────────────────────────────────────────────────────────
    // Catálogo demonstração – só aparece quando o app NÃO está pareado.
    // ────────────────────────────────────────────────────────────────
    private val categoriasDemo = listOf(
        Categoria("dest", "Destaques", Icones.estrela, "Os mais pedidos da casa", MEAL_IMAGE_BASE + "urzj1d1587670726.jpg"),
        Categoria("lanches", "Lanches", Icones.lanche, "Hambúrgueres artesanais e sanduíches na chapa", MEAL_IMAGE_BASE + "44bzep1761848278.jpg"),
        Categoria("porcoes", "Porções", Icones.porcao, "Para dividir com a mesa", MEAL_IMAGE_BASE + "feh9k21784665694.jpg"),
        Categoria("pratos", "Pratos", Icones.prato, "Pratos completos, servidos na hora", MEAL_IMAGE_BASE + "xrxz7h1782592711.jpg"),
        Categoria("bebidas", "Bebidas", Icones.copo, "Sucos naturais, refrigerantes e drinks", DRINK_IMAGE_BASE + "jgvn7p1582484435.jpg"),
        Categoria("sobremesas", "Sobremesas", Icones.bolo, "Para fechar com chave de ouro", MEAL_IMAGE_BASE + "h68o161782679437.jpg"),
    )

    private val produtosDemo = listOf(
        // ── Lanches ──
        Produto(1, "lanches", "Burger da Casa", "Pão brioche, blend 160 g, queijo, alface, tomate e cebola roxa", 29.90, MEAL_IMAGE_BASE + "44bzep1761848278.jpg", destaque = true),
        Produto(2, "lanches", "Duplo Cheddar", "Dois blends, cheddar, picles e molho especial", 36.90, MEAL_IMAGE_BASE + "urzj1d1587670726.jpg", destaque = true, precoAntigo = 39.90),
        Produto(3, "lanches", "Burger de Frango", "Frango grelhado, queijo coalho, folhas e maionese verde", 27.90, MEAL_IMAGE_BASE + "vdwloy1713225718.jpg", destaque = false),
        Produto(4, "lanches", "Sanduíche de Filé", "Filé, presunto, queijo, ovo e salada", 34.90, MEAL_IMAGE_BASE + "j80gmw1764372176.jpg", destaque = false),
        // ── Porções ──
        Produto(5, "porcoes", "Asinhas Crocantes", "10 unidades com molho barbecue", 39.90, MEAL_IMAGE_BASE + "feh9k21784665694.jpg", destaque = true),
        Produto(6, "porcoes", "Frango Frito", "Sobrecoxa empanada e temperada", 42.90, MEAL_IMAGE_BASE + "40r49m1763197022.jpg", destaque = false),
        Produto(7, "porcoes", "Mandioca Frita", "Crocante por fora, macia por dentro", 24.90, MEAL_IMAGE_BASE + "j223gc1784579841.jpg", destaque = false),
        Produto(8, "porcoes", "Pão de Queijo", "Porção com 12 unidades", 19.90, MEAL_IMAGE_BASE + "sl7cr91782588539.jpg", destaque = false),
        Produto(9, "porcoes", "Palitos de Queijo", "Empanados, com geleia de pimenta", 29.90, MEAL_IMAGE_BASE + "7i6csk1780094394.jpg", destaque = false),
        // ── Pratos ──
        Produto(10, "pratos", "Feijoada", "Arroz, couve, farofa, torresmo e laranja", 54.90, MEAL_IMAGE_BASE + "xrxz7h1782592711.jpg", destaque = true),
        Produto(11, "pratos", "Lasanha à Bolonhesa", "Massa fresca, molho de carne e queijo gratinado", 42.90, MEAL_IMAGE_BASE + "wtsvxx1511296896.jpg", destaque = false),
        Produto(12, "pratos", "Espaguete Carbonara", "Bacon, ovos, parmesão e pimenta-do-reino", 39.90, MEAL_IMAGE_BASE + "llcbn01574260722.jpg", destaque = false),
        Produto(13, "pratos", "Assado na Brasa", "Carne assada, vinagrete e mandioca", 69.90, MEAL_IMAGE_BASE + "kgfh3q1763075438.jpg", destaque = false),
        Produto(14, "pratos", "Bife à Milanesa", "Com arroz, feijão e batata", 44.90, MEAL_IMAGE_BASE + "lmwaf61783805434.jpg", destaque = false),
        Produto(15, "pratos", "Salada Grega com Frango", "Quinoa, pepino, tomate, azeitona e feta", 34.90, MEAL_IMAGE_BASE + "k29viq1585565980.jpg", destaque = false),
        // ── Bebidas ──
        Produto(16, "bebidas", "Caipirinha", "Limão, cachaça e açúcar", 19.90, DRINK_IMAGE_BASE + "jgvn7p1582484435.jpg", destaque = true),
        Produto(17, "bebidas", "Limonada", "Limão espremido na hora · 400 ml", 11.90, DRINK_IMAGE_BASE + "5jdp5r1487603680.jpg", destaque = false),
        Produto(18, "bebidas", "Suco de Laranja", "Natural · 400 ml", 12.90, DRINK_IMAGE_BASE + "ytsxxw1441167732.jpg", destaque = false),
        Produto(19, "bebidas", "Limonada de Morango", "Morango, limão e hortelã · 400 ml", 14.90, DRINK_IMAGE_BASE + "spvvxp1468924425.jpg", destaque = false),
        Produto(20, "bebidas", "Café Gelado", "Espresso, leite e gelo", 13.90, DRINK_IMAGE_BASE + "ytprxy1454513855.jpg", destaque = false),
        // ── Sobremesas ──
        Produto(21, "sobremesas", "Brigadeiros", "4 unidades de brigadeiro gourmet", 14.90, MEAL_IMAGE_BASE + "dg7tad1782588053.jpg", destaque = true),
        Produto(22, "sobremesas", "Bolo de Cenoura", "Com cobertura de chocolate", 12.90, MEAL_IMAGE_BASE + "h68o161782679437.jpg", destaque = false),
        Produto(23, "sobremesas", "Arroz Doce", "Com canela", 11.90, MEAL_IMAGE_BASE + "jp09191782856005.jpg", destaque = false),
        Produto(24, "sobremesas", "Torta de Maçã", "Servida morna", 16.90, MEAL_IMAGE_BASE + "stnxzp1784835840.jpg", destaque = false),
    )

    /**
     * This block must stay below categoriasDemo and produtosDemo. Object properties are
     * initialized in source order, so placed earlier, usarDemonstracao would read those lists
     * before they are assigned.
     */
    init {
        // Aplica o catálogo demo assim que as listas acima estão prontas.
        usarDemonstracao()
    }

    // ────────────────────────────────────────────────────────────────
    // CONSULTAS – usadas pela tela, leem o estado reativo acima.
    // ────────────────────────────────────────────────────────────────
    val destaques: List<Produto> get() = produtos.filter { it.destaque }

    /** Produtos de uma categoria. "dest" (Destaques) é um FILTRO VIRTUAL: devolve todos
     *  os `featured` – não casa com nenhum category_id real. */
    fun daCategoria(id: String): List<Produto> =
        if (id == ID_DESTAQUES) destaques else produtos.filter { it.categoria == id }

    /**
     * The search checks name and description. For PDV products the description is always "", so
     * only the name can match.
     */
    fun buscar(texto: String): List<Produto> {
        // An empty or all-blank search term becomes "", which every string contains, so all
        // products are returned.
        val t = texto.trim().lowercase()
        return produtos.filter {
            it.nome.lowercase().contains(t) ||
                it.descricao.lowercase().contains(t)
        }
    }
}
