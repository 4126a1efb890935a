package stream.truthpower.noddedon

/** An island plus your role in it. */
data class IslandSummary(
    val id: String,
    val name: String,
    val type: String,
    val status: String,
    val role: String,
)
