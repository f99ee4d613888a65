// Stand-in for Expo's Promise (expo-modules-core is not served compiled): what an async function
// settles; the host hands it in.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
    fun resolve(value: Any? = null)
    fun reject(exception: CodedException)
}
