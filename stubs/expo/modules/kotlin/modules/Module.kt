// Stand-in for Expo's module API (expo-modules-core is served only as source that needs its native
// JSI build): a module, and the ModuleDefinition DSL, which keeps each declaration so that the host
// can create the module, run OnCreate and call its functions, views, props and events by name.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.view.View
import com.facebook.react.modules.core.DeviceEventManagerModule
import expo.modules.kotlin.AppContext
import kotlin.reflect.KClass

abstract class Module {
    /** Handed in by the host before it asks for the definition. */
    lateinit var appContext: AppContext

    abstract fun definition(): ModuleDefinitionBuilder

    /** Sends an event to JS, through the React context's device event emitter. */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.reactContext?.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)?.emit(name, body)
    }
}

fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

/** A function that JS calls by name: the types of its arguments, and its body. */
class FunctionDefinition(val argumentTypes: List<Class<*>>, val body: (Array<Any?>) -> Any?)

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
    val functions = mutableMapOf<String, FunctionDefinition>()

    fun define(name: String, vararg types: Class<*>, body: (Array<Any?>) -> Any?) {
        functions[name] = FunctionDefinition(types.toList(), body)
    }

    inline fun <reified R> Function(name: String, crossinline body: () -> R) = define(name) { body() }

    inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) =
        define(name, P0::class.java) { body(it[0] as P0) }

    inline fun <reified R, reified P0, reified P1, reified P2, reified P3> Function(
        name: String,
        crossinline body: (P0, P1, P2, P3) -> R,
    ) = define(name, P0::class.java, P1::class.java, P2::class.java, P3::class.java) {
        body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3)
    }

    /** The host hands a Promise in as the last argument where the body takes one. */
    inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) = Function(name, body)

    inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) =
        define(name, P0::class.java, P1::class.java) { body(it[0] as P0, it[1] as P1) }
}

@Suppress("FunctionName", "UNCHECKED_CAST")
class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
    var name = ""
    var onCreate: (() -> Unit)? = null
    val views = mutableListOf<ViewDefinitionBuilder<*>>()
    val events = mutableListOf<String>()
    val onStartObserving = mutableMapOf<String, () -> Unit>()
    val onStopObserving = mutableMapOf<String, () -> Unit>()
    val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

    fun Name(name: String) {
        this.name = name
    }

    fun OnCreate(body: () -> Unit) {
        onCreate = body
    }

    fun Events(vararg names: String) {
        events += names
    }

    fun OnStartObserving(eventName: String, body: () -> Unit) {
        onStartObserving[eventName] = body
    }

    fun OnStopObserving(eventName: String, body: () -> Unit) {
        onStopObserving[eventName] = body
    }

    fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
        onActivityResult += body
    }

    fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
        views += ViewDefinitionBuilder(viewClass.java).apply(body)
    }
}

/** A view's declarations; its functions take the view as their first argument. */
@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(val viewClass: Class<T>) : ObjectDefinitionBuilder() {
    val props = mutableMapOf<String, FunctionDefinition>()

    inline fun <reified P> Prop(name: String, crossinline body: (T, P) -> Unit) {
        props[name] = FunctionDefinition(listOf(viewClass, P::class.java)) { body(it[0] as T, it[1] as P) }
    }
}
