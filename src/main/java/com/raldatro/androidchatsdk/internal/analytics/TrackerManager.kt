package com.raldatro.androidchatsdk.internal.analytics

import android.content.Context
import android.util.Log
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsContext
import com.raldatro.androidchatsdk.internal.analytics.domain.AnalyticsSessionParameters
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowAppContext
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowEvent
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowRaldatroContext
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowSdkContext
import com.raldatro.androidchatsdk.internal.analytics.domain.SnowPlowStateContext
import com.snowplowanalytics.snowplow.tracker.DevicePlatforms
import com.snowplowanalytics.snowplow.tracker.Emitter
import com.snowplowanalytics.snowplow.tracker.Subject
import com.snowplowanalytics.snowplow.tracker.Tracker
import com.snowplowanalytics.snowplow.tracker.emitter.BufferOption
import com.snowplowanalytics.snowplow.tracker.emitter.HttpMethod
import com.snowplowanalytics.snowplow.tracker.emitter.RequestCallback
import com.snowplowanalytics.snowplow.tracker.emitter.RequestSecurity
import com.snowplowanalytics.snowplow.tracker.events.Event
import com.snowplowanalytics.snowplow.tracker.events.SelfDescribing
import com.snowplowanalytics.snowplow.tracker.payload.SelfDescribingJson
import java.util.concurrent.TimeUnit

/*
 * Why this file is so weird and overly complicated:
 * 1) Can't initialize a tracker statically without necessary params, which includes the entire chat url, raldatroOrg, etc.
 * 2) Events can happen before interface is done initializing. Without a Tracker instance, this would lead to crashes or
 * event dropping.
 *
 * Solution:
 * Any event that happens before we have an eventHost to instantiate a Tracker instance
 * will be held back, batched, and emptied when we do finally get it to initialize the tracker.*/

internal object TrackerManager : AnalyticsService {
    private const val TAG = "TrackerManager"
    private var trackerInitialized: Boolean = false
    /**
     * Holds events tracked before the tracker exists; they are drained in arrival order.
     */
    private val eventQueue = mutableListOf<EventSnapshot>()

    fun setDeviceId(deviceId: String) {
        this.deviceId = deviceId
        Log.d(TAG, "setDeviceId: $deviceId")
    }

    fun setSessionId(sessionId: String) {
        this.sessionId = sessionId
        Log.d(TAG, "setSessionId: $sessionId")
    }

    /**
     * Params known so far; the tracker is (re)initialized in [preInit] once an eventHost is known.
     */
    private var trackerConfig = TrackerConfig()
    /**
     * The host the live emitter points to; a different host rebuilds the emitter and tracker.
     */
    private var currEventHost: String = ""

    private fun preInit(context: Context, trackerConfig: TrackerConfig) {
        Log.d(TAG, "TrackerManager: preInit")
        // Merging rather than replacing lets the userId-only and host-only set calls arrive in
        // either order without losing each other's fields.
        this.trackerConfig = this.trackerConfig.combine(trackerConfig)

        val eventHost = this.trackerConfig.eventHost

        // A blank host counts as absent. Merged fields are kept, and events stay queued until a
        // later call supplies a host.
        if (eventHost.isNullOrBlank()) {
            Log.d(TAG, "No eventHost yet! Events Queued: ${eventQueue.count()}")
            return // Don't init anything if there's no eventHost
        }

        Log.d(TAG, "Initializing Tracker! pointing to eventHost: $eventHost")

        // Recreate the emitter and tracker only when the eventHost changes
        if (currEventHost != eventHost) {
            Log.d(TAG, "Emitter: eventHost changed! (Re)creating Emitter... $currEventHost -> $eventHost")
            // The emitter and tracker get the application context so they do not hold on to an
            // Activity.
            val emitter = Emitter.EmitterBuilder(eventHost, context.applicationContext)
                .method(HttpMethod.POST)
                .option(BufferOption.DefaultGroup)
                .security(RequestSecurity.HTTPS)
                .callback(object : RequestCallback {
                    override fun onSuccess(successCount: Int) {
                        Log.d(TAG, "Emitter: $eventHost: sent $successCount events")
                    }

                    override fun onFailure(successCount: Int, failureCount: Int) {
                        Log.d(TAG, "Emitter: $eventHost: sent $successCount events, failed $failureCount events")
                    }
                })
                .emitTimeout(300)
                .tick(15)
                .timeUnit(TimeUnit.SECONDS)
                .build()

            // Shutdown the old Tracker_SDK to ensure it won't crash
            Tracker.close()

            // This configures the tracker_sdk with the emitter we just built
            val config = Tracker.TrackerBuilder(
                emitter, "cf", "sidekick-android", context.applicationContext
            )
                .base64(false)
                .platform(DevicePlatforms.Mobile)
                .subject(Subject.SubjectBuilder().context(context.applicationContext).build())
                .installTracking(true)
                .sessionContext(true)
                .mobileContext(true)
                .applicationContext(true)
                .applicationCrash(true)
                .build()

            // The previous tracker was closed just above, so Tracker.instance() from here on
            // returns this one.
            Tracker.init(config)
            Log.d(TAG, "Emitter: emitter.emitterUri: ${emitter.emitterUri}")
            currEventHost = eventHost
        }

        // Configure and use an instance of Tracker
        val tracker = Tracker.instance()
        Log.d(TAG, "tracker: sessionId: ${tracker.session.firstId}")
        val subject = tracker.subject
        // This runs on every preInit with a host, even when the emitter is reused. It needs
        // setDeviceId to have been called first, or reading the lateinit property throws.
        subject.setDomainUserId(deviceId)

        // ** Configure global contexts in Snowplow
        val packageName = context.applicationContext.packageName
        val versionName: String =
            context.applicationContext.packageManager.getPackageInfo(packageName, 0).versionName!!

        // ** Set global contexts
        tracker.clearGlobalContexts() // Clear to avoid duplicates

        val sdkContext: SelfDescribingJson = SnowPlowSdkContext().selfDescribingJson()
        val appContext: SelfDescribingJson = SnowPlowAppContext(packageName, versionName).selfDescribingJson()

        // Global contexts go on every event; the clear above keeps repeated preInit calls from
        // stacking copies.
        tracker.addGlobalContexts(listOf(sdkContext, appContext))

        // Set before draining and never reset, so every later track() call sends directly and the
        // queue stays empty.
        trackerInitialized = true

        Log.d(TAG, "eventQueue: Emptying ${eventQueue.size} events!")
        // Queued events are built only now, so their device timestamp is the drain time and their
        // Raldatro context uses the config known now, not when they were tracked.
        eventQueue.forEach {
            val e = buildEventToSend(it.snowPlowEvent, it.analyticsContext)
            Log.d(TAG, "e: contexts:                  ${e.context.size}")
            Log.d(TAG, "e: trackerConfig.raldatroStage: ${trackerConfig.raldatroStage}")
            tracker.track(e)
        }
        // Cleared only after every queued event has been handed to the tracker.
        eventQueue.clear() // Empty the queue
    }

    override fun set(context: Context, userId: String?) {
        Log.d(TAG, "set: userId: $userId")
        preInit(
            context,
            TrackerConfig(userId = userId)
        )
    }

    override fun set(context: Context, orgId: String, raldatroSite: String, raldatroStage: String, eventHost: String) {
        Log.d(TAG, "set: eventHost: $eventHost orgId: $orgId raldatroSite: $raldatroSite raldatroStage: $raldatroStage")
        preInit(
            context,
            TrackerConfig(orgId = orgId, raldatroSite = raldatroSite, raldatroStage = raldatroStage, eventHost = eventHost)
        )
    }

    /**
     * Track a given [SnowPlowEvent] with the given [AnalyticsContext]. If tracker is not initialized, cache the
     * event to be sent later.
     */
    override fun track(
        context: Context,
        event: SnowPlowEvent,
        analyticsContext: AnalyticsContext
    ) {
        if (trackerInitialized) {
            val tracker = Tracker.instance()
            tracker.track(buildEventToSend(event, analyticsContext))
        } else {
            eventQueue.add(EventSnapshot(snowPlowEvent = event, analyticsContext = analyticsContext))
        }
    }

    /**
     * Each event carries two custom contexts: state from the caller's AnalyticsContext and session
     * fields from the current trackerConfig.
     */
    private fun buildEventToSend(snowPlowEvent: SnowPlowEvent, analyticsContext: AnalyticsContext): Event {
        val eventData = snowPlowEvent.selfDescribingJson()
        // Build and send Snowplow Event with proper data
        return SelfDescribing.builder()
            .eventData(eventData)
            .deviceCreatedTimestamp(System.currentTimeMillis())
            // Custom Contexts are used for Event-specific data
            .customContext(
                listOf(
                    getSnowPlowStateContext(analyticsContext).selfDescribingJson(),
                    getRaldatroContext().selfDescribingJson()
                )
            )
            .build()
    }

    private fun getSnowPlowStateContext(analyticsContext: AnalyticsContext): SnowPlowStateContext {
        return SnowPlowStateContext(
            appId = analyticsContext.appId,
            chatDisplay = analyticsContext.isChatVisible,
            pushNotification = analyticsContext.isPushNotificationEnabled,
            pushTokenRegistered = analyticsContext.isPushTokenRegistered
        )
    }

    /**
     * Missing org, site and stage become empty strings, while a null userId is passed through as
     * null.
     */
    private fun getRaldatroContext(): SnowPlowRaldatroContext {
        return SnowPlowRaldatroContext(
            AnalyticsSessionParameters(
                orgId = trackerConfig.orgId ?: "",
                raldatroSite = trackerConfig.raldatroSite ?: "",
                raldatroStage = trackerConfig.raldatroStage ?: "",
                userId = trackerConfig.userId,
                deviceId = deviceId,
                sessionId = sessionId
            )
        )
    }

    /**
     * Both must be set before any event is built or a tracker initialized; reading them earlier
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var deviceId: String
    private lateinit var sessionId: String

    /**
     * A simple data class to store a snapshot of the [snowPlowEvent] and the given [analyticsContext].
     */
    private data class EventSnapshot(val snowPlowEvent: SnowPlowEvent, val analyticsContext: AnalyticsContext)
}
