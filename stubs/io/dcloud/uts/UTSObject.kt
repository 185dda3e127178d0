// Stand-in for the uni-app runtime's base types: only what the plug-in uses.
package io.dcloud.uts

@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class JsonNotNull

open class UTSObject

class UTSError(message: String) : Exception(message)
