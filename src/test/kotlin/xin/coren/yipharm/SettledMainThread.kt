package xin.coren.yipharm

import android.content.pm.ProviderInfo
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.rules.TestRule
import org.junit.runner.Description
import org.junit.runners.model.Statement
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import xin.coren.yipharm.data.dataStore

/**
 * The outermost rule of each test that starts MainActivity. Robolectric empties the main looper between
 * tests, while Compose's main dispatcher and the preferences DataStore live on for the whole JVM: a hand-off
 * to the main thread that work of a closed activity posts late would be dropped and stall both for the
 * tests after it. So after the test the main looper runs until no settings edit is pending and it stays quiet.
 */
class SettledMainThread : TestRule {
    override fun apply(base: Statement, description: Description) = object : Statement() {
        override fun evaluate() = try {
            // FileProvider keeps its paths, taken from the first test's app, for the whole JVM: attaching it again drops them.
            Robolectric.buildContentProvider(FileProvider::class.java)
                .create(ProviderInfo().apply { authority = "xin.coren.yipharm.fileprovider"; grantUriPermissions = true })
            base.evaluate()
        } finally { settle() }
    }

    private fun settle() {
        val app = ApplicationProvider.getApplicationContext<YiPharmApp>()
        val edit = CoroutineScope(Dispatchers.IO).async { app.dataStore.edit {} }
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 10_000
        var quiet = 0
        while ((edit.isActive || quiet < 20) && System.currentTimeMillis() < end) {
            quiet = if (looper.isIdle) quiet + 1 else 0
            looper.idle()
            Thread.sleep(10)
        }
    }
}
