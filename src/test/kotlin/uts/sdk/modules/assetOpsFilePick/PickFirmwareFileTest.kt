/*
 * Checks pickFirmwareFile under Robolectric by playing both the system and the user. Each test
 * starts a pick and then answers the picker intent it launched, delivers a raw activity result, or
 * pauses and resumes the host. The test then reads the promise through its Deferred. Documents are
 * content URIs backed by byte streams on the shadow resolver, and saved files are located under a
 * per-test temporary root.
 */
package uts.sdk.modules.assetOpsFilePick

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.fakes.RoboCursor
import java.io.File
import java.time.Duration

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class PickFirmwareFileTest {
    @get:Rule
    val tmp = TemporaryFolder()

    private lateinit var controller: ActivityController<UniHostActivity>
    private lateinit var activity: UniHostActivity
    private val firmware = byteArrayOf(1, 2, 3, 4)

    @Before
    fun startHost() {
        // setup() runs onCreate, which sets UTSAndroid.uniActivity; this also restores it after a
        // test has cleared it.
        controller = Robolectric.buildActivity(UniHostActivity::class.java).setup()
        activity = controller.get()
    }

    private fun pick(destRoot: String = tmp.root.path) = pickFirmwareFile(destRoot).toDeferred()

    /**
     * No cursor is registered here, so the reported name comes from the URI's last segment:
     * "tree/fw.bin" gives fw.bin.
     */
    private fun document(path: String, bytes: ByteArray = firmware): Intent {
        val uri = Uri.parse("content://docs/$path")
        shadowOf(activity.contentResolver).registerInputStreamSupplier(uri) { bytes.inputStream() }
        return Intent().setData(uri)
    }

    /** Answers the picker that the plug-in started, with the request code it used. */
    private fun answer(resultCode: Int, data: Intent?) {
        val started = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
    }

    /**
     * Unlike answer, this chooses the request code itself, so it can send codes the plug-in never
     * used.
     */
    private fun deliver(requestCode: Int, data: Intent?) =
        shadowOf(activity).callOnActivityResult(requestCode, Activity.RESULT_OK, data)

    /**
     * savedPath is "_doc/" plus a path under destRoot, e.g. _doc/ota-firmware/123-fw.bin maps to
     * <tmp>/ota-firmware/123-fw.bin.
     */
    private fun savedFile(result: FirmwarePickFileResult) =
        File(tmp.root, result.savedPath.removePrefix("_doc/"))

    private fun rejection(result: Deferred<*>) = result.getCompletionExceptionOrNull()?.message

    /**
     * Advances the paused main looper's clock, running only the delayed posts that fall due within
     * ms.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun pickFirmwareFileCopiesThePickedDocumentIntoDestRoot() {
        val result = pick()
        answer(Activity.RESULT_OK, document("tree/fw.bin"))

        val picked = result.getCompleted()
        assertEquals("fw.bin", picked.fileName)
        assertTrue(picked.savedPath, Regex("_doc/ota-firmware/\\d+-fw\\.bin").matches(picked.savedPath))
        assertArrayEquals(firmware, savedFile(picked).readBytes())
    }

    @Test
    fun pickFirmwareFileByJsGivesTheResultThroughItsDeferred() {
        // runBlocking returns once the call hands back its deferred; the picker is answered only
        // afterwards.
        val result = runBlocking { pickFirmwareFileByJs(tmp.root.path) }
        answer(Activity.RESULT_OK, document("fw.bin"))

        assertArrayEquals(firmware, savedFile(result.getCompleted()).readBytes())
    }

    @Test
    fun backingOutRejectsCancelled() {
        val closed = pick()
        answer(Activity.RESULT_CANCELED, null)
        assertEquals("cancelled", rejection(closed))

        val resumed = pick()
        // A resume with no result counts as backing out, but only after a 400 ms delay: still
        // pending at 399, rejected at 400.
        controller.pause().resume()
        idle(399)
        assertTrue(resumed.isActive)
        idle(1)
        assertEquals("cancelled", rejection(resumed))
    }

    @Test
    fun aResultThatArrivesBeforeTheDelayedCancelWins() {
        val result = pick()
        controller.pause().resume()
        // The result arrives while the delayed cancel is still queued, and idling past that cancel
        // must leave the resolved value in place.
        answer(Activity.RESULT_OK, document("fw.bin"))
        idle(400)

        assertEquals("fw.bin", result.getCompleted().fileName)
    }

    @Test
    fun aSecondPickCancelsThePendingOneAndGoesOn() {
        val first = pick()
        // Starting a second pick rejects the first at once; only the second is then waiting for an
        // answer.
        val second = pick()
        assertEquals("cancelled", rejection(first))
        assertTrue(second.isActive)

        answer(Activity.RESULT_OK, document("fw.bin"))
        assertEquals("fw.bin", second.getCompleted().fileName)
    }

    @Test
    fun onlyOurRequestCodeWithOrWithoutHighBitsIsTaken() {
        val result = pick()
        // Code 1 is not the plug-in's, so the pick stays pending; 75577, which has bit 16 set
        // (65536 + 10041), is still taken.
        deliver(1, document("other.bin"))
        assertTrue(result.isActive)

        deliver(75577, document("fw.bin"))
        assertEquals("fw.bin", result.getCompleted().fileName)
    }

    @Test
    fun aRootThatIsEmptyOrClimbsRejectsWithoutStartingAPick() {
        assertEquals("无法读取所选文件", rejection(pick("")))
        // Any ".." in the root rejects, even inside a name like a..b, and no picker intent is
        // recorded.
        assertEquals("无法读取所选文件", rejection(pick(File(tmp.root, "a..b").path)))
        assertNull(shadowOf(activity).nextStartedActivityForResult)
    }

    @Test
    fun aFileUriRootIsCopiedIntoItsPath() {
        // A file: URI root is reduced to its path, so the copy still lands under tmp.
        val result = pick(Uri.fromFile(tmp.root).toString())
        answer(Activity.RESULT_OK, document("fw.bin"))

        assertArrayEquals(firmware, savedFile(result.getCompleted()).readBytes())
    }

    @Test
    fun theProvidersDisplayNameIsPreferredAndSanitised() {
        // The URI's last segment is 42, so fw v1(2).bin can only come from the cursor's
        // DISPLAY_NAME.
        val data = document("document/42")
        shadowOf(activity.contentResolver).setCursor(data.data, RoboCursor().apply {
            setColumnNames(listOf(OpenableColumns.DISPLAY_NAME))
            setResults(arrayOf(arrayOf<Any>("fw v1(2).bin")))
        })
        val result = pick()
        answer(Activity.RESULT_OK, data)

        val picked = result.getCompleted()
        assertEquals("fw v1(2).bin", picked.fileName)
        // The reported name stays as given, while the saved name has the space and both
        // parentheses turned into underscores.
        assertTrue(picked.savedPath, picked.savedPath.endsWith("-fw_v1_2_.bin"))
    }

    @Test
    fun anEmptyDocumentOrNoActivityRejectsWithItsMessage() {
        val empty = pick()
        answer(Activity.RESULT_OK, document("empty.bin", ByteArray(0)))
        // A zero-byte document is picked and opened but rejects rather than resolving.
        assertEquals("读取固件失败", rejection(empty))

        // Clears the global host, which the next test's setup sets again; with no host activity
        // the pick rejects at once.
        UTSAndroid.uniActivity = null
        assertEquals("无法打开文件选择器", rejection(pick()))
    }
}
