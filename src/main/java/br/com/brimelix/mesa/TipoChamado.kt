package br.com.brimelix.mesa

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Opções que o cliente escolhe:
 * garçom (WAITER), conta (BILL) e outros (OTHER).
 */
enum class TipoChamado(
    val titulo: String,
    val detalhe: String,
    val confirmacao: String,
    val icone: ImageVector,
    val codigo: String,
) {
    /**
     * Declaration order fixes each option's ordinal and its place in entries, so reordering these
     * lines changes both.
     */
    Garcom("Chamar garçom", "Um garçom vem até a sua mesa", "Garçom a caminho", Icones.sino, "WAITER"),
    Conta("Pedir a conta", "Levamos a conta até a mesa", "Conta solicitada", Icones.recibo, "BILL"),
    Outros("Outros", "Talheres, guardanapo ou ajuda", "Equipe avisada", Icones.ajuda, "OTHER"),
}
