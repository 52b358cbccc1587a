/*
 * Lists the reasons a delivery failed, each with a stable id and display text, and resolves the
 * text to show from a stored id plus optional free text.
 */
package ar.valreren.cadete

/** Motivos del "no se pudo entregar". */
enum class Motivo(val id: String, val texto: String) {
    NADIE("nadie", "No había nadie"),
    DIRECCION("direccion", "No encontré la casa"),
    RECHAZO("rechazo", "No lo quiso o no pudo pagar"),
    OTRO("otro", "Otro motivo"),
    ;

    companion object {
        /** Usa el texto contado si lo hay; si no, el del motivo con ese id,
         *  o el texto genérico si el id no es conocido. */
        fun texto(id: String, contado: String?): String {
            // Blank text and the literal "null" count as absent, so texto("nadie", " ") gives "No
            // había nadie".
            if (!contado.isNullOrBlank() && contado != "null") return contado
            return entries.find { it.id == id }?.texto ?: "No se pudo entregar"
        }
    }
}
