/*
 * Robolectric tests for the activity's share call: each test calls share with an argument map and
 * a callback that records every answer as a string. The tests then check the chooser intent that
 * was started and the recorded answers.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    /**
     * JUnit 4 creates a new instance for each test method, so every test gets its own set-up
     * activity and an empty answers list.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val answers = mutableListOf<String>()
    private val callback = object : ResultCallback {
        override fun success(result: Any?) {
            answers += "success"
        }

        override fun error(code: String, message: String?, details: Any?) {
            answers += "$code: $message"
        }
    }

    /** Runs the main looper until [read] gives a value, while the share works on other threads. */
    private fun <T> awaitMain(read: () -> T?): T? {
        // Gives up with null after at most 500 rounds of idling plus a 10 ms sleep, about five
        // seconds.
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            read()?.let { return it }
            Thread.sleep(10)
        }
        return null
    }

    @Test
    fun shareStartsAChooserAndAnswersOnItsResult() {
        activity.share.share(mapOf("text" to "hello", "subject" to "Hi"), callback)
        // The !! turns a timeout into a test failure.
        val started = awaitMain { shadowOf(activity).nextStartedActivityForResult }!!
        val inner = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_CHOOSER, started.intent.action)
        assertEquals("hello", inner.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("Hi", inner.getStringExtra(Intent.EXTRA_SUBJECT))
        // No answer may arrive before the chooser's result comes back.
        assertEquals(emptyList<String>(), answers)
        // Delivering RESULT_OK for the started intent should record success at once, so it is
        // checked without polling.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null)
        assertEquals(listOf("success"), answers)
    }

    @Test
    fun shareWithoutTextFailsAndStartsNothing() {
        activity.share.share(mapOf("subject" to "Hi"), callback)
        // ifEmpty maps an empty list to null, so polling continues until the first answer is
        // recorded.
        assertEquals(listOf("Share failed: Non-null value required for 'text'"), awaitMain { answers.ifEmpty { null } })
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }
}
