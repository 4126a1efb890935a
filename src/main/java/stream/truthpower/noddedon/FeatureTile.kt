package stream.truthpower.noddedon

/** A feature shown as a tile; marked "coming soon" unless told otherwise. */
private data class FeatureTile(
    val emoji: String,
    val title: String,
    val comingSoon: Boolean = true,
)
