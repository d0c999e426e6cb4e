/*
 * Holds polling cursor state; more pages remain only while next is non-null.
 */
package z9.drivers.dormakaba.evo

import java.util.Date
import z9.drivers.apisync.ApiSyncPollEvtsIterator

class DormakabaEvoPollEvtsIterator: ApiSyncPollEvtsIterator {
	var fromDate: Date? = null
	var windowToDate: Date? = null
	var next: String? = null

	override fun hasMore(): Boolean = (next != null)
}
