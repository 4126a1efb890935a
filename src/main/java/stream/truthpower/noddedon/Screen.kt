package stream.truthpower.noddedon

/** The screens of [MainActivityContent], one per branch of its `when`. */
enum class Screen {
    Welcome, Signup, Login, Home, Invite, Notices, Islands, FoundIsland, Island, Members, Profile,
    Events, Messages, Thread, Membership, EnterVoucher, Policy,
}
