package ar.valreren.cadete

// Estado que se dibuja.
data class EstadoUi(
    val clave: String? = null,
    val nombre: String = "",
    val comercio: String = "",
    val localLat: Double? = null,
    val localLng: Double? = null,
    val salidaActiva: Boolean = false,
    val envios: List<Envio> = emptyList(),
    val pendientes: List<Envio> = emptyList(),
    // Iniciadas pero no marcadas: aún son tu responsabilidad.
    val sinCerrar: List<Envio> = emptyList(),
    val espera: Boolean = false,
    val pos: Pos? = null,
    val pregunta: Envio? = null,
    // Pedido entregado/cancelado en el servidor pero no marcado en este celular.
    val sinMarcar: Envio? = null,
    val cerradaPorCelular: Boolean = false,
    val ubicacionApagada: Boolean = false,
    val guiaVista: Boolean = false,
    val comoVisto: Boolean = false,
    val pasosVistos: Boolean = true,
    val ayuda: Boolean = false,
    val reanudando: Boolean = false,
    val tema: String = "auto",
    // Desde cuándo estás quieto en una parada.
    val paradoDesdeMs: Long? = null,
    val misEntregas: MisEntregas? = null,
    // Los que iniciaste pero no completaste todavía.
    val deVuelta: List<String> = emptyList(),
    val error: String? = null,
    val cargando: Boolean = false,
)
