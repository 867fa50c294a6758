/*
 * Wraps one page name in a PageKey and runs a PageFetchBlock for it, with the given delay, inside
 * a database transaction.
 */
package unnamed

class FetchPageJob(
    private val pageName: String,
    private val store: PageStore,
    private val delayMillis: Long
) {
    suspend fun run() {
        val key = PageKey(pageName)
        DatabaseProvider.getInstance(store.context).runInTransaction(EditTransaction(PageFetchBlock(key, delayMillis)))
    }
}
