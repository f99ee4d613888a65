package com.obdevel.example

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import com.facebook.react.bridge.BaseActivityEventListener
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.FunctionDefinition
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionBuilder
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.kotlin.records.Field
import expo.modules.kotlin.records.Record

/**
 * The Expo host's part, as the app's host does it over React Native: one AppContext on the React
 * context, each module created with it (its OnCreate runs), its functions called and its events
 * observed by name with the JS values turned into the declared types, and the activity results
 * that the React context receives handed to each module's OnActivityResult.
 */
class ExpoHost(react: ReactHost) {
    val appContext = AppContext(react.context)
    private val modules = mutableMapOf<String, ModuleDefinitionBuilder>()

    init {
        react.context.addActivityEventListener(object : BaseActivityEventListener() {
            override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
                modules.values.forEach { m -> m.onActivityResult.forEach { it(activity, OnActivityResultPayload(requestCode, resultCode, data)) } }
        })
    }

    fun add(module: Module) {
        module.appContext = appContext
        val definition = module.definition()
        modules[definition.name] = definition
        definition.onCreate?.invoke()
    }

    /** Calls the function [name] of [module] as JS does: JS objects as maps, numbers as Double. */
    fun call(module: String, name: String, vararg args: Any?): Any? = invoke(modules.getValue(module).functions.getValue(name), args)

    /** The Expo host mounts a view of [module] (its first view) in [parent]. */
    fun createView(module: String, parent: ViewGroup): View =
        modules.getValue(module).views.first().viewClass.getConstructor(Context::class.java, AppContext::class.java)
            .newInstance(parent.context, appContext).also { parent.addView(it) }

    /** JS sets the prop [name] of [view] (a view of [module]). */
    fun setProp(module: String, view: View, name: String, value: Any?) =
        invoke(modules.getValue(module).views.first().props.getValue(name), arrayOf(view, value))

    /** JS calls the view function [name] on [view] (a view of [module]). */
    fun callView(module: String, view: View, name: String, vararg args: Any?): Any? =
        invoke(modules.getValue(module).views.first().functions.getValue(name), arrayOf(view, *args))

    /** JS adds the first listener of [event], or ([start] false) removes the last one. */
    fun observe(module: String, event: String, start: Boolean = true) =
        modules.getValue(module).run { if (start) onStartObserving else onStopObserving }[event]?.invoke()

    private fun invoke(f: FunctionDefinition, args: Array<out Any?>) =
        f.body(Array(f.argumentTypes.size) { convert(args.getOrNull(it), f.argumentTypes[it]) })

    private fun convert(value: Any?, type: Class<*>): Any? = when {
        value is Map<*, *> && Record::class.java.isAssignableFrom(type) -> type.getDeclaredConstructor().newInstance().also { record ->
            type.declaredFields.filter { it.isAnnotationPresent(Field::class.java) && value.containsKey(it.name) }
                .forEach { it.isAccessible = true; it.set(record, convert(value[it.name], it.type)) }
        }
        value is Number && (type == Int::class.javaObjectType || type == Int::class.javaPrimitiveType) -> value.toInt()
        else -> value
    }
}

/** A value as the Expo host hands it to JS: a record as an object of its @Field properties. */
fun toJs(value: Any?): Any? = when (value) {
    is Record -> value.javaClass.declaredFields.filter { it.isAnnotationPresent(Field::class.java) }
        .associate { it.isAccessible = true; it.name to toJs(it.get(value)) }
    is List<*> -> value.map(::toJs)
    else -> value
}
