package stream.truthpower.noddedon

/**
 * The result of a purchase attempt. [Granted.expiresAt] may be `null`.
 */
sealed interface PurchaseOutcome {
  data class Granted(
      val productId: String,
      val code: String,
      val expiresAt: String?,
  ) : PurchaseOutcome

  /**
   * A singleton, so it is matched without is.
   */
  data object Cancelled : PurchaseOutcome

  data class Failed(val message: String) : PurchaseOutcome
}
