/*
 * Exposes the picker to script code: pickFirmwareFile wraps the shared picker's two callbacks in a
 * promise, resolving with a FirmwarePickFileResult or rejecting with a UTSError that carries the
 * failure text, such as "cancelled". pickFirmwareFileByJs turns that promise into a Deferred.
 */
package uts.sdk.modules.assetOpsFilePick

import io.dcloud.uts.UTSError
import io.dcloud.uts.UTSPromise
import io.dcloud.uts.toDeferred
import kotlinx.coroutines.Deferred
import unnamed.AssetOpsFirmwarePicker

val pickFirmwareFile: (destRoot: String) -> UTSPromise<FirmwarePickFileResult> = { destRoot ->
    UTSPromise<FirmwarePickFileResult> { resolve, reject ->
        AssetOpsFirmwarePicker.shared.pickFile(
            destRoot,
            { fileName, savedPath ->
                resolve(FirmwarePickFileResult(fileName, savedPath))
            },
            { err -> reject(UTSError(err)) }
        )
    }
}

suspend fun pickFirmwareFileByJs(destRoot: String): Deferred<FirmwarePickFileResult> {
    return pickFirmwareFile(destRoot).toDeferred()
}
