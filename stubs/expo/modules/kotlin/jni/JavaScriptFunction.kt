// Stand-in for Expo's handle on a JS function (expo-modules-core is not served compiled): the host
// hands in what runs when native code calls it. ReturnType is what the JS function returns; this
// stand-in hands nothing back.
package expo.modules.kotlin.jni

class JavaScriptFunction<ReturnType>(private val call: (List<Any?>) -> Unit) {
    operator fun invoke(vararg args: Any?) = call(args.toList())
}
