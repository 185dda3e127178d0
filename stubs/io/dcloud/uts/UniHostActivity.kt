// Stand-in for the uni-app app's own activity, the host that loads the plug-in: it becomes
// UTSAndroid.uniActivity and hands each activity result and each resume to the registered listeners.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class UniHostActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        UTSAndroid.uniActivity = this
    }

    override fun onResume() {
        super.onResume()
        UTSAndroid.resumeListeners.toList().forEach { it() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        UTSAndroid.resultListeners.toList().forEach { it(requestCode.toLong(), resultCode.toLong(), data) }
    }
}
