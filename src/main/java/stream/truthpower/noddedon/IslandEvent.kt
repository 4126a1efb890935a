package stream.truthpower.noddedon

/**
 * One island event, as returned by /events/list.
 * startsAt is a nullable raw String; goingCount is stored apart from goingHandles.
 */
data class IslandEvent(
    val id: String,
    val kind: String,                  // "NOW" for a live event
    val startsAt: String?,             // ISO-8601, or null
    val whereKind: String,
    val whereValue: String,
    val note: String,
    val creatorHandle: String?,
    val cancelled: Boolean,
    val isCreator: Boolean,            // the viewer created it
    val goingCount: Int,
    val goingHandles: List<String>,    // who's going, by handle
    val going: Boolean,                // the viewer is going
)
