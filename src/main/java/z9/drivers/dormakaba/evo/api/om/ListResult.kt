package z9.drivers.dormakaba.evo.api.om

/**
 * One page of a list:
 *  - [items] — the page's entries.
 *  - [next] — the reference to the following page, or `null`.
 */
data class ListResult<T>(
    val items: List<T>,
    val next: String?
)
