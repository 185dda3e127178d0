// Stand-in for the uni-app runtime (UTS base module), which the app builder ships and no registry
// serves: only what the plug-in calls. The host activity hands its results and resumes on.
package io.dcloud.uts

import android.app.Activity
import android.content.Intent

object UTSAndroid {
    var uniActivity: Activity? = null

    internal val resultListeners = mutableListOf<(requestCode: Long, resultCode: Long, data: Intent?) -> Unit>()
    internal val resumeListeners = mutableListOf<() -> Unit>()

    fun onAppActivityResult(listener: (requestCode: Long, resultCode: Long, data: Intent?) -> Unit) {
        resultListeners.add(listener)
    }

    fun onAppActivityResume(listener: () -> Unit) {
        resumeListeners.add(listener)
    }
}
