/*
 * Keeps each value under its own key in one private preferences file. Messages and the user are
 * stored as JSON text through kotlinx.serialization, and the other values as plain strings. Every
 * writer uses apply, so the file is written in the background, and a read made right after a write
 * sees the new value in memory.
 */
package com.raldatro.androidchatsdk.internal.storage

import android.content.Context
import com.raldatro.androidchatsdk.models.User
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import java.util.UUID

/**
 * What the SDK keeps between launches, in its own shared preferences: the unread messages, the
 * user, this device's id and the push token.
 */
internal object Storage {
    private const val MESSAGES = "messages"
    private const val USER = "user"
    private const val DEVICE_ID = "deviceId"
    private const val PUSH_TOKEN = "pushToken"

    private fun preferences(context: Context) =
        context.getSharedPreferences("com.raldatro.androidchatsdk", Context.MODE_PRIVATE)

    fun addMessage(context: Context, message: Message) {
        // Reads the whole list, appends the message and rewrites the list, so the newest message
        // stays last and each call costs in proportion to the stored count.
        val messages = Messages(getMessages(context).messages + message)
        preferences(context).edit().putString(MESSAGES, Json.encodeToString(messages)).apply()
    }

    fun getMessages(context: Context): Messages =
        preferences(context).getString(MESSAGES, null)?.let { Json.decodeFromString<Messages>(it) } ?: Messages()

    fun clearMessages(context: Context) = preferences(context).edit().remove(MESSAGES).apply()

    fun getUser(context: Context): User? =
        preferences(context).getString(USER, null)?.let { Json.decodeFromString<User>(it) }

    fun setUser(context: Context, user: User?) =
        preferences(context).edit().putString(USER, user?.let { Json.encodeToString(it) }).apply()

    /** A random id made on first use and kept from then on. */
    fun getDeviceId(context: Context): String = preferences(context).getString(DEVICE_ID, null)
        ?: UUID.randomUUID().toString().also { preferences(context).edit().putString(DEVICE_ID, it).apply() }

    fun getPushToken(context: Context): String? = preferences(context).getString(PUSH_TOKEN, null)

    fun setPushToken(context: Context, token: String) =
        preferences(context).edit().putString(PUSH_TOKEN, token).apply()
}
