/*
 * Declares a closed set of five constants, carrying no data or behavior.
 */
package ar.valreren.cadete

enum class Accion {
    NADA,
    PREGUNTAR,
    PARAR,
    CORTAR_LOCAL,
    CORTAR_QUIETO
}
