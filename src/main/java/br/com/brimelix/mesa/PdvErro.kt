package br.com.brimelix.mesa

// Erro de comunicação com o PDV; a mensagem é mostrada na tela.
class PdvErro(mensagem: String, val semAcesso: Boolean = false) : Exception(mensagem)
