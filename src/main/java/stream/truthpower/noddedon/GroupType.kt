/*
 * Lists the group types a user can pick, each with a display label, an optional short description
 * and a flag marking which need the platform owner's approval.
 */
package stream.truthpower.noddedon

/**
 * The group types; [FAN_CLUB] and [OTHER] are gated behind the platform owner's approval.
 */
internal enum class GroupType(
    val label: String,
    val blurb: String?,
    /** true = needs the platform owner's approval. */
    val gated: Boolean = false,
) {
    /**
     * These nine leave gated out, so it defaults to false.
     */
    HOBBY_INTEREST("Hobby & Interest", "Shared pastimes and passions"),
    SPORTS_ACTIVITY("Sports & Activity", "e.g. walking, swimming, jogging clubs"),
    FAITH_SPIRITUAL("Faith & Spiritual", "Worship, study and reflection"),
    SUPPORT_WELLBEING("Support & Wellbeing", "Mutual support and wellbeing"),
    SOCIAL_FRIENDSHIP("Social & Friendship", "e.g. a coffee club"),
    PROFESSIONAL_NETWORKING("Professional & Networking", "Work, trade and contacts"),
    LEARNING_SKILLS("Learning & Skills", "Learn or teach a skill together"),
    FAMILY_PARENTING("Family & Parenting", "Family life and parenting"),
    CREATIVE_ARTS("Creative & Arts", "Making, performing and the arts"),
    FAN_CLUB("Fan Club", "Celebrity-based — needs the platform owner's approval", gated = true),
    OTHER("Other", "Request a new type — needs the platform owner's approval", gated = true);

    companion object {
        /**
         * Returns every type in declaration order, so the two gated types come last and are not
         * filtered out.
         */
        val menu: List<GroupType>
            get() = entries
    }
}
