package unnamed

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.coroutines.Continuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

data class PageKey(val name: String)

/** What a transaction runs; the transaction sets [database] before it runs the task. */
abstract class SuspendTask {
    @JvmField
    var database: DatabaseProvider? = null

    abstract suspend fun run(): Any?

    companion object {
        fun execute(task: SuspendTask, completion: Continuation<Any?>?): Any? = CoroutineUtils.startCall(completion) { task.run() }
    }
}

/** Waits [delayMillis], then records the page as fetched now. */
class PageFetchBlock(private val key: PageKey, private val delayMillis: Long) : SuspendTask() {
    override suspend fun run(): Any? {
        delay(delayMillis)
        database!!.record(key)
        return Unit
    }
}

/** Name -> fetch time of the stored pages among [keys]. */
class PageLoadBlock(private val keys: List<PageKey>) : SuspendTask() {
    override suspend fun run(): Any? = database!!.load(keys)
}

class EditTransaction(@JvmField val task: SuspendTask)

/** The process's database of pages and the time each was last fetched. */
class DatabaseProvider private constructor(private val application: Context) :
    SQLiteOpenHelper(application, "pages.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL("CREATE TABLE pages (name TEXT PRIMARY KEY, fetched INTEGER NOT NULL)")
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    fun record(key: PageKey) {
        writableDatabase.execSQL("INSERT OR REPLACE INTO pages (name, fetched) VALUES (?, ?)", arrayOf<Any>(key.name, System.currentTimeMillis()))
    }

    fun load(keys: List<PageKey>): Map<String, Long> = keys.mapNotNull { key ->
        readableDatabase.rawQuery("SELECT fetched FROM pages WHERE name = ?", arrayOf(key.name)).use {
            if (it.moveToFirst()) key.name to it.getLong(0) else null
        }
    }.toMap()

    /** Runs the transaction's task inside one database transaction, on one thread from begin to end. */
    suspend fun runInTransaction(transaction: EditTransaction): Any? = withContext(Dispatchers.IO) {
        val database = writableDatabase
        transaction.task.database = this@DatabaseProvider
        database.beginTransaction()
        try {
            val result = runBlocking {
                CoroutineUtils.suspendCall { DataStoreSuspendLambda(3, null).invoke(transaction.task, null, it) }
            }
            database.setTransactionSuccessful()
            result
        } finally {
            database.endTransaction()
        }
    }

    companion object {
        private var instance: DatabaseProvider? = null

        /** The database of the context's application: one per process. */
        fun getInstance(context: Context): DatabaseProvider = synchronized(this) {
            instance?.takeIf { it.application === context.applicationContext }
                ?: DatabaseProvider(context.applicationContext).also { instance = it }
        }
    }
}

class PageStore(@JvmField val context: Context) {
    /** Records each page as fetched now, then returns name -> fetch time for them. */
    suspend fun fetchPages(keys: List<PageKey>): Any? = withContext(Dispatchers.IO) {
        val database = DatabaseProvider.getInstance(context)
        keys.forEach { database.record(it) }
        database.load(keys)
    }
}
