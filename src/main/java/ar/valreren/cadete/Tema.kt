/*
 * Immutable value pairing an id, group and title with two string lists and an off-by-default flag.
 */
package ar.valreren.cadete

data class Tema(
    val id: String,
    val grupo: String,
    val titulo: String,
    val pasos: List<String>,
    val frases: List<String>,
    val datos: Boolean = false,
)
