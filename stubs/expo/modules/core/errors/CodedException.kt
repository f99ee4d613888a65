// Stand-in for Expo's core error type (expo-modules-core is not served compiled): an error with a
// code that JS reads.
package expo.modules.core.errors

open class CodedException(val code: String, message: String?, cause: Throwable? = null) : Exception(message, cause)
