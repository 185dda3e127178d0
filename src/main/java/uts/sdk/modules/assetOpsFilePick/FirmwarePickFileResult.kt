/*
 * Result returned to script code: the chosen file's display name and its saved relative path, both
 * required.
 */
package uts.sdk.modules.assetOpsFilePick

import io.dcloud.uts.JsonNotNull
import io.dcloud.uts.UTSObject

open class FirmwarePickFileResult(
    @JsonNotNull
    open var fileName: String,
    @JsonNotNull
    open var savedPath: String
) : UTSObject()
