/*
 * Lets the user choose any openable document in the system picker and copies it into an
 * "ota-firmware" folder under a caller-given directory, reporting the display name and a
 * "_doc/ota-firmware/..." path. pickFile checks the root, stores the callbacks and root, registers
 * the result and resume listeners once, then launches the picker; the result listener copies the
 * file and finishes. The stored callbacks are the shared state: both null means idle, and
 * finishSuccess/finishFail clear them before invoking, so each pick reports at most once. A resume
 * with no result reports "cancelled" after 400 ms.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.OpenableColumns
import io.dcloud.uts.UTSAndroid
import java.io.File
import java.io.FileOutputStream

/**
 * 安卓平台文件拷贝器
 * 使用 Intent 调用系统文件管理器，选择文件后，将文件拷贝到指定路径
 * 
 * @description 通过系统 Intent 拉起文件管理器，用户选择文件后拷贝到沙盒目录，返回文件名和相对路径
 */
class AssetOpsFirmwarePicker {
    companion object {
        /**
         * pickFirmwareFile always goes through this instance, so every call shares the pending
         * state and the listeners that are registered once.
         */
        @JvmField
        val shared = AssetOpsFirmwarePicker()

        /**
         * isOurRequest also accepts a code whose low 16 bits equal this value.
         */
        private const val REQUEST_CODE = 10041
        /**
         * 页面恢复后若 400ms 内仍未收到选择结果，才判定为用户取消系统选择器。
         */
        private const val CANCEL_AFTER_RESUME_MS = 400L
    }

    /**
     * Set together with onFail by pickFile; every listener treats both being null as "nothing
     * pending" and ignores events.
     */
    private var onSuccess: ((String, String) -> Unit)? = null
    private var onFail: ((String) -> Unit)? = null
    /**
     * Only stored after destDir has accepted it, and read again when the copy runs.
     */
    private var destRoot: String? = null
    /**
     * Keeps ensureListener from registering its listeners more than once for the life of the
     * instance.
     */
    private var listening = false
    private val mainHandler = Handler(Looper.getMainLooper())

    /** 正在处理 onAppActivityResult（复制文件等）时，勿误判为取消 */
    private var handlingResult: Boolean = false

    /**
     * Posted on resume; it does nothing while a result is being copied or when no pick is pending.
     */
    private val cancelIfStillWaiting = Runnable {
        if (handlingResult) return@Runnable
        if (onSuccess == null && onFail == null) return@Runnable
        finishFail("cancelled")
    }

    fun pickFile(destRootPath: String, success: (String, String) -> Unit, fail: (String) -> Unit) {
        val activity = UTSAndroid.uniActivity
        if (activity == null) {
            fail("无法打开文件选择器")
            return
        }

        // 取消上一次尚未完成的选择
        if (onSuccess != null || onFail != null) {
            finishFail("cancelled")
        }

        // Called only to check or create the root early; on failure the caller's fail runs
        // directly and no state is stored.
        try {
            destDir(destRootPath)
        } catch (e: Exception) {
            fail("无法读取所选文件")
            return
        }

        destRoot = destRootPath
        onSuccess = success
        onFail = fail

        // Listeners are in place before the picker starts, so its result cannot arrive unheard.
        ensureListener()

        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = "*/*"
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }

        // If launching throws, the just-stored fail callback receives the error through
        // finishFail.
        activity.runOnUiThread {
            try {
                activity.startActivityForResult(intent, REQUEST_CODE)
            } catch (e: Exception) {
                finishFail("无法打开文件选择器")
            }
        }
    }

    private fun ensureListener() {
        if (listening) return
        listening = true

        UTSAndroid.onAppActivityResult { requestCode: Long, resultCode: Long, data: Intent? ->
            val reqCode = requestCode.toInt()
            val resCode = resultCode.toInt()
            if (onSuccess == null && onFail == null) {
                return@onAppActivityResult
            }

            val isOurRequest = isOurRequest(reqCode)
            // A successful result with another request code is ignored, but a non-OK result with
            // any code falls through and ends the pending pick as "cancelled".
            if (!isOurRequest && resCode == Activity.RESULT_OK) {
                return@onAppActivityResult
            }

            // A result arrived, so the resume timer must not also report a cancel.
            mainHandler.removeCallbacks(cancelIfStillWaiting)

            if (resCode != Activity.RESULT_OK || data == null) {
                finishFail("cancelled")
                return@onAppActivityResult
            }

            if (!isOurRequest) {
                return@onAppActivityResult
            }

            val uri = data.data
            if (uri == null) {
                finishFail("cancelled")
                return@onAppActivityResult
            }

            val activity = UTSAndroid.uniActivity
            if (activity == null) {
                finishFail("无法打开文件选择器")
                return@onAppActivityResult
            }

            // Blocks the resume listener and the delayed task from cancelling while the copy runs.
            handlingResult = true
            try {
                val root = destRoot ?: throw IllegalStateException("destRoot")
                val result = copyToSandbox(activity, uri, root)
                finishSuccess(result.first, result.second)
            } catch (e: Exception) {
                finishFail("读取固件失败")
            } finally {
                handlingResult = false
            }
        }

        // Each resume restarts the timer, so the 400 ms counts from the latest resume.
        UTSAndroid.onAppActivityResume {
            if (onFail == null && onSuccess == null) {
                return@onAppActivityResume
            }
            if (handlingResult) {
                return@onAppActivityResume
            }
            mainHandler.removeCallbacks(cancelIfStillWaiting)
            mainHandler.postDelayed(cancelIfStillWaiting, CANCEL_AFTER_RESUME_MS)
        }
    }

    /** @return display file name & sandbox-relative path */
    private fun copyToSandbox(activity: Activity, uri: Uri, destRoot: String): Pair<String, String> {
        val fileName = displayName(activity, uri)

        val input = activity.contentResolver.openInputStream(uri)
            ?: throw IllegalStateException("openInputStream")

        // destDir runs again, recreating the root if it vanished since pickFile.
        val dest = File(destDir(destRoot), "ota-firmware")
        if (!dest.exists() && !dest.mkdirs()) {
            throw IllegalStateException("destRoot")
        }

        val safeName = sanitize(fileName)
        // The millisecond prefix keeps repeated picks of one name apart, e.g. "<millis>-fw.bin".
        val outName = "${System.currentTimeMillis()}-$safeName"
        val out = File(dest, outName)

        input.use { inp ->
            FileOutputStream(out).use { outp ->
                inp.copyTo(outp)
            }
        }

        // A zero-length copy is treated as a failure and ends in "读取固件失败".
        if (!out.exists() || out.length() <= 0L) {
            throw IllegalStateException("empty")
        }

        // 拼接相对路径，统一为 _doc 开头
        val savedPath = "_doc/ota-firmware/$outName"

        return Pair(fileName, savedPath)
    }

    private fun destDir(destRoot: String): File {
        var path = destRoot.trim()
        if (path.startsWith("file:", ignoreCase = true)) {
            path = Uri.parse(path).path ?: path
        }
        path = path.trim()
        if (path.isEmpty() || path.contains("..")) {
            throw IllegalStateException("destRoot")
        }
        val dir = File(path)
        if (!dir.exists() && !dir.mkdirs()) {
            throw IllegalStateException("destRoot")
        }
        if (!dir.isDirectory) {
            throw IllegalStateException("destRoot")
        }
        return dir
    }

    /**
     * Falls back from the DISPLAY_NAME column to the text after the last '/' of the last path
     * segment, then to "firmware.bin".
     */
    private fun displayName(activity: Activity, uri: Uri): String {
        activity.contentResolver.query(
            uri,
            arrayOf(OpenableColumns.DISPLAY_NAME),
            null,
            null,
            null
        )?.use { cursor ->
            if (cursor.moveToFirst()) {
                val idx = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
                if (idx >= 0) {
                    val name = cursor.getString(idx)
                    if (!name.isNullOrBlank()) {
                        return name
                    }
                }
            }
        }
        val last = uri.lastPathSegment
        if (!last.isNullOrBlank()) {
            return last.substringAfterLast('/')
        }
        return "firmware.bin"
    }

    /**
     * Each character outside letters, digits, '.', '_' and '-' becomes '_', so "my fw (1).bin"
     * gives "my_fw__1_.bin"; only an empty name yields "firmware.bin".
     */
    private fun sanitize(name: String): String {
        val safe = name.map { c ->
            if (c.isLetterOrDigit() || c == '.' || c == '_' || c == '-') c else '_'
        }.joinToString("")
        return if (safe.isEmpty()) "firmware.bin" else safe
    }

    /**
     * State is cleared before the callback runs, so a callback that starts a new pick keeps its
     * new callbacks.
     */
    private fun finishSuccess(fileName: String, savedPath: String) {
        mainHandler.removeCallbacks(cancelIfStillWaiting)
        val ok = onSuccess
        clearCallbacks()
        ok?.invoke(fileName, savedPath)
    }

    /**
     * With no pick pending this only clears state and invokes nothing.
     */
    private fun finishFail(err: String) {
        mainHandler.removeCallbacks(cancelIfStillWaiting)
        val fail = onFail
        clearCallbacks()
        fail?.invoke(err)
    }

    private fun clearCallbacks() {
        destRoot = null
        onSuccess = null
        onFail = null
    }

    private fun isOurRequest(requestCode: Int): Boolean {
        // For example 75577 (0x10000 + 10041) matches because its low 16 bits are 10041.
        return requestCode == REQUEST_CODE || (requestCode and 0xFFFF) == REQUEST_CODE
    }

}
