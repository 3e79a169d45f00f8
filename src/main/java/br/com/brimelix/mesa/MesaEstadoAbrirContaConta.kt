/*
 * Suspending callback that returns the ContaMesa which Pdv.conta gives for estado.mesa with the
 * received credential.
 */
package br.com.brimelix.mesa

internal class MesaEstadoAbrirContaConta(
    private val estado: MesaEstado,
) : suspend (Credencial) -> ContaMesa {
    override suspend fun invoke(credencial: Credencial): ContaMesa =
        Pdv.conta(credencial, estado.mesa)
}
