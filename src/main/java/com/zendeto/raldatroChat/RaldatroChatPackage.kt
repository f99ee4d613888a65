/*
 * Hands React Native one native module, RaldatroChatModule, which is built anew on the given
 * context at each call. It returns no view managers, so the package adds no native views.
 */
package com.zendeto.raldatroChat

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class RaldatroChatPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf(
        RaldatroChatModule(reactContext)
    )
}
