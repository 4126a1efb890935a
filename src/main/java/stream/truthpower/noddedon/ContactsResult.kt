/*
 * The outcome of loading contacts is either the loaded contact list or a network error.
 */
package stream.truthpower.noddedon

sealed interface ContactsResult {
    data class Loaded(val contacts: List<Contact>) : ContactsResult
    data object NetworkError : ContactsResult
}
