package br.com.brimelix.mesa

/** Uma linha do carrinho: produto, quantidade e observação. */
data class LinhaCarrinho(val produto: Produto, val quantidade: Int, val observacao: String)
