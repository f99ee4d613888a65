/*
 * Registers the authentication native module with React Native and exposes no view managers. Each
 * createNativeModules call builds a new AuthenticationModule bound to the supplied context.
 */
package com.zendeto.authentication

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager

class AuthenticationPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> = mutableListOf()

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf(
    AuthenticationModule(reactContext)
  )
}
