package com.obdevel.example

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.BridgeReactContext
import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.touch.JSResponderHandler
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManager
import com.facebook.react.uimanager.annotations.ReactProp
import java.lang.reflect.Proxy

/**
 * The React Native host's part, as the app's host does it: one React context (react-android's
 * BridgeReactContext) whose JS modules record what native code sends to JS (the JS runtime
 * itself can't run here), the packages' modules created from that context, and their
 * @ReactMethod methods called by name, as JavaScript calls them; their views made, given props and
 * sent commands as the UI manager does.
 */
class ReactHost(app: Context) {
    /** Every call that native code made into a JS module: module, method, arguments. */
    val jsCalls = mutableListOf<Triple<String, String, List<Any?>>>()
    val context: BridgeReactContext = object : BridgeReactContext(app) {
        override fun <T : JavaScriptModule> getJSModule(type: Class<T>): T = jsModule(type)
        override fun hasActiveReactInstance() = true
    }
    private val modules = mutableMapOf<String, NativeModule>()
    private val viewManagers = mutableMapOf<String, ViewManager<View, *>>()
    private val views = mutableMapOf<Int, Pair<ViewManager<View, *>, View>>()

    @Suppress("UNCHECKED_CAST")
    fun add(pkg: ReactPackage) {
        pkg.createNativeModules(context).forEach { it.initialize(); modules[it.name] = it }
        pkg.createViewManagers(context).forEach { viewManagers[it.name] = it as ViewManager<View, *> }
    }

    /** The UI manager's part: a view of the manager [name] with the React tag [tag], put in [parent]. */
    fun createView(name: String, tag: Int, parent: ViewGroup): View {
        val manager = viewManagers[name] ?: error("no view manager $name")
        val themed = ThemedReactContext(context, parent.context)
        return manager.createView(tag, themed, null, null, JSResponderHandler()).also {
            parent.addView(it)
            views[tag] = manager to it
        }
    }

    /** JS sets the prop [name] of the view [tag]: the UI manager calls the manager's setter of that @ReactProp. */
    fun setProp(tag: Int, name: String, value: Any?) = views.getValue(tag).let { (manager, view) ->
        manager.javaClass.methods.single { it.getAnnotation(ReactProp::class.java)?.name == name }.invoke(manager, view, value)
    }

    /** JS dispatches the command [name] to the view [tag]: its id from the commands map, as a decimal string. */
    fun command(tag: Int, name: String, vararg args: Any?) = views.getValue(tag).let { (manager, view) ->
        manager.receiveCommand(view, manager.commandsMap!!.getValue(name).toString(), JavaOnlyArray.of(*args))
    }

    /** Events sent to JS views through RCTEventEmitter.receiveEvent, as (tag, name, data). */
    fun viewEvents() = jsCalls.filter { it.second == "receiveEvent" }.map { Triple(it.third[0], it.third[1], it.third[2]) }

    fun resume(activity: Activity) = context.onHostResume(activity)

    /** Calls [method] of the module named [module] as JS does; returns what its promise settled with. */
    fun call(module: String, method: String, vararg jsArgs: Any?): JsPromise {
        val target = modules[module] ?: error("no native module $module")
        val m = target.javaClass.methods.single { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val promise = JsPromise()
        val args = m.parameterTypes.mapIndexed { i, type ->
            when {
                type == Promise::class.java -> promise.promise
                i < jsArgs.size -> convert(jsArgs[i], type)
                else -> null
            }
        }
        m.invoke(target, *args.toTypedArray())
        return promise
    }

    /** Events sent to JS through RCTDeviceEventEmitter.emit, as (name, data). */
    fun deviceEvents() = jsCalls.filter { it.second == "emit" }.map { it.third[0] as String to it.third[1] }

    private fun <T> jsModule(type: Class<T>): T = proxy(type) { name, args ->
        jsCalls += Triple(type.simpleName, name, args?.toList() ?: emptyList()); null
    }

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value !is String -> value
        type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType -> value.toInt()
        type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType -> value.toDouble()
        type == Boolean::class.javaPrimitiveType || type == Boolean::class.javaObjectType -> value.toBoolean()
        type == ReadableMap::class.java -> JavaOnlyMap().apply {
            value.split(',').filter { it.isNotBlank() }.forEach { val (k, v) = it.split('=', limit = 2); putString(k, v) }
        }
        else -> value
    }
}

/** A JS promise: what native code resolved or rejected it with. */
class JsPromise {
    var settled = false
    var value: Any? = null
    var rejectCode: String? = null
    var rejectMessage: String? = null
    val promise: Promise = proxy(Promise::class.java) { name, args ->
        settled = true
        if (name == "resolve") value = args!![0] else {
            val texts = args!!.filterIsInstance<String>()
            rejectCode = texts.getOrNull(0) ?: ""
            rejectMessage = texts.getOrNull(1) ?: args.filterIsInstance<Throwable>().firstOrNull()?.message
        }
        null
    }

    override fun toString() = if (rejectCode != null) "rejected $rejectCode: $rejectMessage" else "resolved $value"
}

@Suppress("UNCHECKED_CAST")
fun <T> proxy(type: Class<T>, handler: (String, Array<Any?>?) -> Any?): T =
    Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { self, m, args ->
        when (m.name) {
            "toString" -> type.simpleName
            "hashCode" -> System.identityHashCode(self)
            "equals" -> self === args!![0]
            else -> handler(m.name, args) ?: when (m.returnType) {
                Boolean::class.javaPrimitiveType -> false
                Int::class.javaPrimitiveType, Long::class.javaPrimitiveType -> 0
                else -> null
            }
        }
    } as T
