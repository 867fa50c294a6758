/*
 * Builds the activity's page store, settings store, share handler and window tracker when it is
 * created. It passes the share chooser's result code back to the waiting share, and closes the
 * settings store by cancelling its scope when destroyed.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel

class MainActivity : Activity() {
    lateinit var pages: PageStore
    lateinit var settings: StoreImpl
    lateinit var share: ShareHandler
    lateinit var windows: WindowTracker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pages = PageStore(this)
        settings = StoreImpl(File(filesDir, "settings"), CoroutineScope(SupervisorJob() + Dispatchers.IO))
        share = ShareHandler(this, CoroutineScope(SupervisorJob() + mainExecutor.asCoroutineDispatcher()))
        windows = WindowTracker(ActivityWindowBackend())
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only the share request's result is passed on, as its raw result code, and ShareState
        // drops it unless a share is waiting.
        if (requestCode == ShareHandler.REQUEST_CODE) (share.state.target as ShareState).answer(resultCode)
    }

    override fun onDestroy() {
        settings.scope.cancel()
        super.onDestroy()
    }
}
