/*
 * Holds the three JavaScript callbacks for reporting a checkout's outcome.
 */
package expo.modules.mrafterpay

import expo.modules.kotlin.jni.JavaScriptFunction

class MrAfterpayCheckoutHandler(
  val onSuccess: JavaScriptFunction<String>,
  val onError: JavaScriptFunction<String>,
  val onCancel: JavaScriptFunction<String>,
)
