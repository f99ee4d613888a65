// Stand-in for Expo's module errors (expo-modules-core is not served compiled): an error with a
// code that JS reads, the one for unexpected failures, and the conversion to it.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)

class UnexpectedException(message: String?, cause: Throwable? = null) : CodedException("ERR_UNEXPECTED", message, cause) {
    constructor(cause: Throwable) : this(cause.message, cause)
}

fun Throwable.toCodedException(): CodedException = this as? CodedException ?: UnexpectedException(this)
