package ar.valreren.cadete

/** Estado de la actualización de la app. */
data class EstadoActualizacion(
    val version: VersionApp? = null,       // null = no se encontró nada
    val despues: Boolean = false,          // "Después" ya tocado
    val bajando: Boolean = false,
    val avance: Float = 0f,
    val lista: Boolean = false,            // APK descargado
    val error: String? = null,             // fallo de bajada
)
