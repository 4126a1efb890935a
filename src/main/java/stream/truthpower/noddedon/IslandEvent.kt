package stream.truthpower.noddedon

/**
 * startsAt is a nullable raw String; goingCount is stored apart from goingHandles.
 */
data class IslandEvent(
    val id: String,
    val kind: String,
    val startsAt: String?,
    val whereKind: String,
    val whereValue: String,
    val note: String,
    val creatorHandle: String?,
    val cancelled: Boolean,
    val isCreator: Boolean,
    val goingCount: Int,
    val goingHandles: List<String>,
    val going: Boolean,
)
