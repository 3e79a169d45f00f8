package br.com.brimelix.mesa

/** Estado da conexão com o PDV. */
enum class Conexao(val texto: String) {
    /**
     * Each connection state carries its own status text in texto.
     */
    Demonstracao("Modo demonstração"),
    Conectando("Conectando ao PDV…"),
    Online("Conectado ao PDV"),
    Offline("Sem conexão com o PDV"),
}
