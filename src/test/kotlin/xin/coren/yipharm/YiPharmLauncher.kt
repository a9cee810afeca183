/*
 * Launches MainActivity once against local PortalStub and CloudGatewayStub servers and records
 * what the first screen shows. The order in start matters. KeystoreStub is installed first. Then
 * the base URLs of SclpaApiClient and AppUpdater and the persisted cloud address are set, all
 * before the activity launches. Once the composition is idle, start walks the unmerged semantics
 * tree for its texts. It then draws the decor view into a bitmap inside onActivity, and finally
 * closes the scenario and both servers.
 */
package xin.coren.yipharm

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xin.coren.yipharm.network.AppUpdater
import xin.coren.yipharm.network.SclpaApiClient
import xin.coren.yipharm.stubs.CloudGatewayStub
import xin.coren.yipharm.stubs.KeystoreStub
import xin.coren.yipharm.stubs.PortalStub

/**
 * The start (README): not a test, run only when named (`-Dtest=YiPharmLauncher`). Starts the stand-ins on
 * 127.0.0.1, points the app at them, launches MainActivity in Robolectric's Android, lets the first screen
 * settle, prints its texts and saves a screenshot to target/yipharm-start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class YiPharmLauncher {
    /**
     * An empty compose rule sets no content of its own; it finds the composition of the activity
     * that ActivityScenario launches.
     */
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        KeystoreStub.install()
        val portal = PortalStub().start()
        portal.addAccount(PortalStub.Account("510100199001011234", "demo123", "演示学员", "13800000000", listOf("2026", "2025")))
        val gateway = CloudGatewayStub()
        SclpaApiClient.baseUrl = portal.baseUrl
        AppUpdater.baseUrl = gateway.baseUrl
        val app = ApplicationProvider.getApplicationContext<YiPharmApp>()
        // The cloud address is a persisted setting rather than a static field, so it is written
        // through preferences and waited for with runBlocking before the launch.
        runBlocking { app.preferences.update { it.copy(cloudBaseUrl = gateway.baseUrl) } }

        val scenario = ActivityScenario.launch(MainActivity::class.java)
        compose.waitForIdle()
        println("=== 易药师: first screen ===")
        // Collects texts depth first: a node's own Text entries come before those of its children,
        // so the printed order follows the tree.
        fun texts(node: SemanticsNode): List<String> =
            node.config.getOrElse(SemanticsProperties.Text) { emptyList() }.map { it.text } + node.children.flatMap(::texts)
        // useUnmergedTree keeps each text node separate instead of folding the texts of children
        // into a merged parent.
        compose.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().flatMap(::texts).forEach(::println)
        val file = File("target/yipharm-start.png").absoluteFile.also { it.parentFile.mkdirs() }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size; the configured qualifiers describe
            // a 360 by 640 dp screen at xhdpi, so 720 by 1280 pixels.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // PNG is lossless, and the quality argument of 100 is ignored for it.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("=== screenshot: $file ===")
        // Teardown runs in reverse order of setup, closing the activity before the servers it was
        // pointed at.
        scenario.close()
        gateway.close()
        portal.stop()
    }
}
