/*
 * Loads a list of pages either inside a database transaction or directly through the store,
 * depending on kind.
 */
package unnamed

class FetchPagesJob(
    private val kind: Int,
    private val store: PageStore,
    private val pages: List<PageKey>,
) {
    suspend fun run(): Any? {
        return when (kind) {
            // Only kind 0 uses the transaction path; every other value, including negatives, goes
            // to store.fetchPages.
            0 -> {
                DatabaseProvider.getInstance(store.context).runInTransaction(EditTransaction(PageLoadBlock(pages)))
            }
            else -> {
                store.fetchPages(pages)
            }
        }
    }
}
