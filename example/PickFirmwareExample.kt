/*
 * Runs one pick by hand under Robolectric and prints how it ended. It starts pickFirmwareFile from
 * the host activity and answers the picker intent the plug-in recorded. It then reads the settled
 * promise through its Deferred and prints either the rejection message or the picked name and
 * saved path.
 */
package uts.sdk.modules.assetOpsFilePick

import android.app.Activity
import android.content.Intent
import android.net.Uri
import io.dcloud.uts.UniHostActivity
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The start: plays the uni-app runtime's part under Robolectric. It calls pickFirmwareFile(-DdestRoot)
 * from the stub host activity and answers the picker as the system would: RESULT_OK with the file
 * named by -Dfirmware, or RESULT_CANCELED without it.
 */
@RunWith(RobolectricTestRunner::class)
class PickFirmwareExample {
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun pick() {
        // setup() runs onCreate, which makes this activity UTSAndroid.uniActivity before the pick
        // needs it.
        val activity = Robolectric.buildActivity(UniHostActivity::class.java).setup().get()
        val result = pickFirmwareFile(System.getProperty("destRoot") ?: "").toDeferred()

        val firmware = System.getProperty("firmware")
        // Null when no picker was started, as with an empty root, whose promise has then already
        // rejected.
        shadowOf(activity).nextStartedActivityForResult?.let { started ->
            if (firmware == null) {
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null)
            } else {
                val data = Intent().setData(Uri.fromFile(File(firmware)))
                shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, data)
            }
        }

        // Both getters throw while the pick is still pending, so this relies on receiveResult
        // settling it synchronously.
        val error = result.getCompletionExceptionOrNull()
        if (error != null) {
            println("rejected: ${error.message}")
        } else {
            val picked = result.getCompleted()
            println("fileName=${picked.fileName} savedPath=${picked.savedPath}")
        }
    }
}
