// Stand-in for the Z9 daemon (the host, not rebuilt here): only the members this driver uses.
package z9.drivers.apisync

interface ApiSyncPollEvtsIterator {
    fun hasMore(): Boolean
}
