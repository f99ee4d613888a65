/*
 * Manages the SDK lifecycle as a small state machine over State, driven by init and release, which
 * must be called on the main thread. init stores a fresh settable future in initFuture and starts
 * the private initialize chain only after releaseFuture completes. release stores its own future
 * and waits on initFuture before running releaseSdk, so an initialize chain and a release chain
 * never run at the same time. initialize is one RxJava chain on the io scheduler, and its
 * subscriber on the main thread publishes the licensed functionality set and the new state. The
 * static volatile fields hold shared SDK state: initialize fills them, releaseSdk resets them, and
 * other classes in the package read them.
 */
package com.renvivel.perfectlib;

import android.content.Context;
import android.net.http.HttpResponseCache;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.cyberlink.clgpuimage.GPUImageRenderer;
import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.guava.DefaultFutureCallback;
import com.renvivel.common.guava.FluentFuture;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.io.IO;
import com.renvivel.common.logger.LoggerConfig;
import com.renvivel.common.opengl.GLInfo;
import com.renvivel.common.reflect.Proxies;
import com.renvivel.common.rx.RxErrorHandler;
import com.renvivel.common.rx.Singles;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.core.ApplyEffectParams;
import com.renvivel.perfectlib.developermode.WatermarkBlender;
import com.renvivel.perfectlib.exceptions.AuthorizationFailedException;
import com.renvivel.perfectlib.exceptions.HttpCacheNotInstalledException;
import com.renvivel.perfectlib.internal.DebugConfig;
import com.renvivel.perfectlib.internal.InternalErrorRetriever;
import com.renvivel.perfectlib.internal.LogInitializer;
import com.renvivel.perfectlib.internal.MakeupDownloadHandles;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ymk.Globals;
import com.renvivel.perfectlib.ymk.SdkConfig;
import com.renvivel.perfectlib.ymk.clflurry.ActivationEvent;
import com.renvivel.perfectlib.ymk.clflurry.CLFlurryAgentHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.TestConfigHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.NetworkTaskManagerHolder;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.PreviewModeHelper;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.renvivel.perfectlib.ymk.utility.SettingHelper;
import com.renvivel.thirdparty.com.google.common.base.MoreObjects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableSet;
import com.renvivel.thirdparty.com.google.common.util.concurrent.Futures;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.plugins.RxJavaPlugins;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;
import com.renvivel.uma.countly.CountlyConfig;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.regex.Pattern;

public final class PerfectLib {
    /**
     * releaseSdk resets this flag to false on both the success and failure paths.
     */
    static volatile boolean isSkinEmulationEnabled;
    static volatile File watermarkOnPreviewOnlyImagePath;
    /**
     * Effect switches for the first parameter set. initialize fills them from PreferenceStore,
     * with each flag defaulting to true, and the license stage then turns off any flag whose
     * functionality was not granted. releaseSdk replaces the whole object with a new default
     * instance.
     */
    static volatile ApplyEffectParams effectParams = new ApplyEffectParams();
    /**
     * Second parameter set. It shares the face shaper, eye enlarger and teeth whitening
     * preferences with effectParams but reads its other flags from its own preference keys.
     */
    static volatile ApplyEffectParams photoMakeupParams = new ApplyEffectParams();
    static volatile HandFunctionalities handFunctionalities = new HandFunctionalities();
    public static volatile AccessoryFunctionalities accessoryFunctionalities = new AccessoryFunctionalities();
    /**
     * Immutable set produced by the license stage of initialize. It is empty before the first
     * successful init and again after every release.
     */
    static volatile Set<Functionality> enabledFunctionalities = Collections.emptySet();
    /**
     * Read from PreferenceStore each time init succeeds, and logged together with the
     * functionality set.
     */
    static volatile Set<String> enabledAiFaceConditions = Collections.emptySet();
    static volatile Set<String> skinEmulationEnabledFunctions = Collections.emptySet();
    /**
     * Holds the caller's Configuration only after init has succeeded; during the chain, initialize
     * works from its own parameter. releaseSdk puts it back to Configuration.DEFAULT.
     */
    static volatile Configuration configuration = Configuration.DEFAULT;
    /**
     * Neither init nor release changes this; only setDownloadCacheStrategy does.
     */
    static volatile DownloadCacheStrategy downloadCacheStrategy = DownloadCacheStrategy.CACHE_FIRST;
    /**
     * The release chain disposes this container and a successful init replaces it. Under RxJava
     * rules, anything added to a disposed CompositeDisposable is disposed at once, so tasks added
     * between a release and the next init do not survive.
     */
    static volatile CompositeDisposable taskDisposables = new CompositeDisposable();
    /**
     * Written on the main thread by init and release and by the main-thread subscribers of both
     * chains. It is volatile so getState and isSdkInitialized see the latest value from any
     * thread.
     */
    private static volatile State state = State.RELEASED;
    /**
     * Makes sure Globals setup and the RxJava error handler run once per process, however many
     * init and release cycles follow.
     */
    private static boolean globalsInitialized;
    /**
     * Starts as an already completed future with an empty set, so callbacks attached before any
     * real init receive an empty result at once.
     */
    private static ListenableFuture<Set<Functionality>> initFuture = Futures.immediateFuture(Collections.emptySet());
    /**
     * Starts completed, so the first init call proceeds to initialize without waiting.
     */
    private static ListenableFuture<Object> releaseFuture = Futures.immediateFuture("PerfectLib");
    /**
     * createReleaseCompletable replaces this with the future it hands to CacheCleaner.cleanUp.
     * init cancels it without interrupting, so a clean-up still running can see that a new init
     * has begun.
     */
    private static ListenableFuture<Object> cleanUpFuture = Futures.immediateFuture("PerfectLib");
    /**
     * Notified with onInitialized near the end of initialize and with onRelease inside the release
     * chain.
     */
    private static final MakeupDownloadHandles internalHelper = MakeupDownloadHandles.getInstance();

    /**
     * Only static members are used, so no instance is ever created.
     */
    private PerfectLib() {
    }

    /**
     * Builds the shared teardown chain, which is used both by releaseSdk and by initialize's error
     * rollback. Nothing runs until subscription, except that cleanUpFuture is replaced as soon as
     * this method is called. Every step that might fail logs its error and lets the chain
     * continue, and subscribeOn moves the whole sequence to the io scheduler.
     */
    private static Completable createReleaseCompletable() {
        // The bound method reference calls getInitDomainHandler() right away, but resetInitState
        // itself runs only on subscription, as the first step of the chain.
        final Completable resetInitState = Completable.fromRunnable(NetworkTaskManagerHolder.getInitDomainHandler()::resetInitState);
        Completable releaseHandlers = Completable.complete();
        // Handler classes are reached only by reflection, and only when
        // ModuleConfig.SUPPORT_PRODUCT_HANDLER is set. Otherwise releaseHandlers stays an empty
        // completed Completable.
        if (ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
            // Each release step logs its failure and lets the chain go on.
            Completable productHandlerCompletable = releaseHandlers
                    .andThen(Completable.fromAction(() -> Class.forName("com.renvivel.perfectlib.SkuHandler")
                            .getDeclaredMethod("release").invoke(null)))
                    .onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "skuHandler::release", t);
                        return Completable.complete();
                    })
                    .andThen(Completable.fromAction(() -> Class.forName("com.renvivel.perfectlib.LookHandler")
                            .getDeclaredMethod("release").invoke(null)))
                    .onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "lookHandler::release", t);
                        return Completable.complete();
                    });

            // The TutorialHandler release is appended only when tutorials are supported, after the
            // Sku and Look releases.
            if (ModuleConfig.SUPPORT_TUTORIAL) {
                productHandlerCompletable = productHandlerCompletable
                        .andThen(Completable.fromAction(() -> Class.forName("com.renvivel.perfectlib.TutorialHandler")
                                .getDeclaredMethod("release").invoke(null)))
                        .onErrorResumeNext(t -> {
                            Log.e("PerfectLib", "TutorialHandler::release", t);
                            return Completable.complete();
                        });
            }

            // A new future is made for each call and published as cleanUpFuture before
            // CacheCleaner ever sees it, so init can cancel whichever clean-up was started last.
            final SettableFuture<Object> future = SettableFuture.create();
            cleanUpFuture = future;
            // The defer postpones the reflective cleanUp call until subscription, so the maximum
            // cache size is read from PreferenceStore at that moment. The call must return a
            // Completable because its result is cast to one.
            releaseHandlers = productHandlerCompletable.andThen(Completable.defer(() -> (Completable) Class.forName("com.renvivel.perfectlib.CacheCleaner")
                    .getDeclaredMethod("cleanUp", int.class, Future.class)
                    .invoke(null, PreferenceStore.getInstance().getMaxCacheSizeInMb(), future))
                    .onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "cleanUp", t);
                        return Completable.complete();
                    }));
        }
        // Order: reset the init domain state, release the handlers and clean up the cache, dispose
        // the task disposables, then notify internalHelper and reset DebugConfig. The
        // onErrorResumeNext here covers both the handler chain and the dispose step, so a failure
        // in either still lets the final two steps run.
        return resetInitState
                .andThen(releaseHandlers.andThen(Completable.fromRunnable(taskDisposables::dispose))
                        .onErrorResumeNext(t -> {
                            Log.e("PerfectLib", "taskDisposables::dispose", t);
                            return Completable.complete();
                        }))
                .andThen(Completable.fromRunnable(internalHelper::onRelease))
                .andThen(Completable.fromRunnable(DebugConfig::reset))
                .subscribeOn(Schedulers.io());
    }

    /**
     * Attaches to whatever initFuture holds at the time of the call. A caller who arrives while
     * the SDK is INITIALIZED gets the stored result at once, and one who arrives while it is
     * INITIALIZING waits for the pending result. Both callback methods receive the errors map of
     * this wrapper, but only the wrapper of the call that started initialization is passed to the
     * preloader.
     */
    private static void addInitCallback(final InitialCallbackWrapper callbackWrapper) {
        MoreFutures.addCallback(initFuture, new DefaultFutureCallback<Set<Functionality>>() {
            @Override
            public void onFailure(Throwable t) {
                callbackWrapper.callback.onFailure(t, callbackWrapper.errors);
            }

            @Override
            public void onSuccess(Set<Functionality> result) {
                callbackWrapper.callback.onInitialized(result, callbackWrapper.errors);
            }
        });
    }

    /**
     * The callback gets onReleased whether the release future succeeded or failed, so release
     * callers never see a release error.
     */
    private static void addReleaseCallback(final ReleaseCallback releaseCallback) {
        MoreFutures.addCallback(releaseFuture, new DefaultFutureCallback<Object>() {
            @Override
            public void onFailure(Throwable t) {
                releaseCallback.onReleased();
            }

            @Override
            public void onSuccess(Object result) {
                releaseCallback.onReleased();
            }
        });
    }

    /**
     * Adds the functionality to result only when a license period exists and now lies within it;
     * when the period has not started yet, it is added only in developer mode. Both ends count as
     * valid, because the checks are strictly endDate < now and startDate > now. Example: with
     * start=1000, end=5000 and now=3000 it is added; with now=6000 it is expired; with now=500 it
     * is added only in developer mode. A null period is logged and skipped.
     */
    private static void checkLicense(final InitResponse.FeaturePeriod.DateRange period, final Collection<Functionality> result, final Functionality functionality, boolean isDeveloperMode) {
        if (period == null) {
            Log.w("PerfectLib", functionality + " has no license.");
        } else {
            final long now = System.currentTimeMillis();
            if (period.endDate < now) {
                Log.w("PerfectLib", functionality + " license has expired.");
            } else if (period.startDate > now) {
                if (isDeveloperMode) {
                    Log.d("PerfectLib", functionality + " license hasn't started yet but developer mode enabled.");
                    result.add(functionality);
                } else {
                    Log.w("PerfectLib", functionality + " license hasn't started yet.");
                }
            } else {
                Log.d("PerfectLib", functionality + " license is valid.");
                result.add(functionality);
            }
        }
    }

    /**
     * Runs the teardown chain and then CLFlurryAgentHelper.onStop, whose failure is logged and
     * dropped, and moves to the main thread for the final reset. The success and error handlers
     * reset the same static fields, so the SDK always ends in RELEASED with default parameters.
     * The future is completed either way, and an init waiting on releaseFuture starts initialize
     * after success or failure alike.
     */
    static void releaseSdk(final SettableFuture<Object> future) {
        createReleaseCompletable().andThen(
                Completable.fromRunnable(CLFlurryAgentHelper::onStop).onErrorResumeNext(t -> {
                    Log.e("PerfectLib", "CLFlurryAgentHelper::onStop", t);
                    return Completable.complete();
                })
        )
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                            // state changes first, so checks on the main thread see RELEASED
                            // before the parameters are replaced.
                            state = State.RELEASED;

                            effectParams = new ApplyEffectParams();
                            photoMakeupParams = new ApplyEffectParams();
                            handFunctionalities = new HandFunctionalities();
                            isSkinEmulationEnabled = false;
                            skinEmulationEnabledFunctions = Collections.emptySet();
                            configuration = Configuration.DEFAULT;
                            CLFlurryAgentHelper.userId = null;
                            GPUImageRenderer.isDeveloperMode = false;
                            WatermarkBlender.isDeveloperMode = false;
                            enabledFunctionalities = Collections.emptySet();
                            watermarkOnPreviewOnlyImagePath = null;

                            Log.d("PerfectLib", "SDK released.");
                            LoggerConfig.flush();

                            // The future is completed only after every field has been reset, so an
                            // init waiting on releaseFuture never sees leftovers from the previous
                            // session.
                            future.set("PerfectLib");
                        },
                        t -> {
                            state = State.RELEASED;

                            effectParams = new ApplyEffectParams();
                            photoMakeupParams = new ApplyEffectParams();
                            handFunctionalities = new HandFunctionalities();
                            isSkinEmulationEnabled = false;
                            skinEmulationEnabledFunctions = Collections.emptySet();
                            configuration = Configuration.DEFAULT;
                            CLFlurryAgentHelper.userId = null;
                            GPUImageRenderer.isDeveloperMode = false;
                            WatermarkBlender.isDeveloperMode = false;
                            enabledFunctionalities = Collections.emptySet();
                            watermarkOnPreviewOnlyImagePath = null;

                            Log.e("PerfectLib", "SDK release failed.", t);
                            LoggerConfig.flush();

                            // Even with an exception, addReleaseCallback reports onReleased, and a
                            // waiting init still proceeds.
                            future.setException(t);
                        });
    }

    /**
     * Runs the full start-up sequence on the io scheduler, in order: module check, debug logging,
     * SDK config, server authorization, effect flags, preview mode, product content, handler init
     * and license evaluation. A stage whose errors are not swallowed fails the chain; the rollback
     * then runs createReleaseCompletable and the main-thread error handler fails the future. The
     * wrapper reaches only the content preloader.
     */
    private static void initialize(final SettableFuture<Set<Functionality>> future, final Configuration configuration, final InitialCallbackWrapper wrapper) {
        // An error from checkModuleVersion is not caught here, so it fails the whole init.
        Completable.fromAction(ModuleConfig::checkModuleVersion).subscribeOn(Schedulers.io())
                .andThen(Completable.fromAction(() -> {
                    // Failures in DebugConfig loading or logger setup are logged and dropped, so
                    // debug settings can never block init.
                    DebugConfig.load();
                    DebugConfig debugConfig = DebugConfig.config;
                    if (debugConfig.logcat) {
                        LoggerConfig.setLogcatEnabled(true);
                        LoggerConfig.setLogcatLevel(2);
                    }
                    if (debugConfig.file) {
                        // Closes any open file logger before pointing logging at the app's
                        // external files folder at the lowest file log level.
                        LoggerConfig.closeFileLogger();
                        LoggerConfig.setLogFolder(PfCommons.getApplicationContext().getExternalFilesDir(null));
                        LoggerConfig.setFileLogLevel(2);
                    }
                    LogInitializer.init();
                }).onErrorResumeNext(t -> {
                    Log.e("PerfectLib", "DebugConfig::init.", t);
                    return Completable.complete();
                }))
                .doOnComplete(() -> {
                    // Exceptions thrown inside doOnComplete turn into chain errors. A
                    // configuration without required fields therefore fails init with an
                    // IOException.
                    if (configuration.configFile != null) {
                        SdkConfig.load(configuration.configFile.isAssets, configuration.configFile.path);
                    } else {
                        SdkConfig.loadDefault();
                    }
                    if (!SdkConfig.current.isComplete()) {
                        throw new IOException("No valid configuration file.");
                    }
                    SdkConfig.apply();
                    // The API key is deliberately masked as "***" when the configuration is
                    // logged.
                    Log.d("PerfectLib", MoreObjects.toStringHelper("SDK configurations")
                            .add("VERSION", getVersion())
                            .add("COUNTLY_ID", SdkConfig.current.countlyId)
                            .add("COUNTLY_DOMAIN", SdkConfig.current.countlyDomain)
                            .add("API_KEY", "***")
                            .add("PARAMETER_PLATFORM", SdkConfig.current.parameterPlatform)
                            .add("PARAMETER_PRODUCT", SdkConfig.current.parameterProduct)
                            .add("PARAMETER_VERSION", SdkConfig.current.parameterVersion)
                            .add("PARAMETER_VERSION_TYPE", SdkConfig.current.parameterVersionType)
                            .add("DOMAINS", SdkConfig.current.domains).toString());
                    Log.d("PerfectLib", "localeCode=" + SettingHelper.getLanguageLocaleCode());
                    Log.d("PerfectLib", "countryCode=" + SettingHelper.getCountryCode());
                    CLFlurryAgentHelper.init(PfCommons.getApplicationContext());
                })
                .andThen(Completable.defer(() -> {
                    // Developer mode is set on the init domain handler before the server init
                    // request starts, inside a defer so it happens only when this stage is
                    // reached.
                    NetworkTaskManagerHolder.getInitDomainHandler().setDeveloperMode(configuration.isDeveloperMode);
                    // Turns the ListenableFuture into a Single and saves the response in
                    // PreferenceStore, which later stages read through getSettings and
                    // getFeaturePeriod.
                    return Singles.fromListenableFuture(FluentFuture.from(NetworkTaskManagerHolder.get().init()), CallingThread.ANY)
                            .doOnSuccess(response -> PreferenceStore.getInstance().saveInitResponse((InitResponse) response))
                            .ignoreElement()
                            .onErrorResumeNext(t -> {
                                // An authorization failure stores the server status code under the
                                // same preference key that the next branch checks, and then fails
                                // init.
                                if (t instanceof AuthorizationFailedException) {
                                    int statusCode = ((AuthorizationFailedException) t).getStatusCode();
                                    PreferenceStore.getInstance().putInt("45619df4-1ce2-41cf-bc62-64d8c0fc00dc", statusCode);
                                    Log.e("PerfectLib", "[Authorization] server return error");
                                    return Completable.error(t);
                                }
                                // A previously successful authorization lets init go on without the latest response.
                                if (PreferenceStore.getInstance().getInt("45619df4-1ce2-41cf-bc62-64d8c0fc00dc", 0) == 200) {
                                    Log.d("PerfectLib", "[Authorization] get the latest init response failed, use the previous one", t);
                                    return Completable.complete();
                                }
                                // The throw and catch turn the Throwable returned by
                                // wrapNoNetworkExceptionIfNecessary into a Completable error
                                // without declaring it.
                                try {
                                    throw InternalErrorRetriever.wrapNoNetworkExceptionIfNecessary(t);
                                } catch (Throwable wrapped) {
                                    Log.e("PerfectLib", "[Authorization] network error");
                                    return Completable.error(wrapped);
                                }
                            });
                }))
                .doOnComplete(() -> {
                    // Every stored flag defaults to true when it has never been saved, so fresh
                    // installs start with all effects requested before licensing narrows them.
                    PerfectLib.effectParams.enableFaceShaper = PreferenceStore.getInstance().isFaceShaperEnabled();
                    PerfectLib.effectParams.enableEyeEnlarger = PreferenceStore.getInstance().isEyeEnlargerEnabled();
                    // Stays true when no settings were saved, so events are logged by default.
                    boolean needToLogEvents = true;
                    PerfectLib.effectParams.enableTeethWhitening = PreferenceStore.getInstance()
                            .getBoolean("c9d75858-7ec4-4e98-8fd6-088acae7658c", true);
                    PerfectLib.effectParams.enableMakeup = PreferenceStore.getInstance()
                            .getBoolean("8c533e4d-8dee-472b-88ae-23958087a236", true);
                    PerfectLib.effectParams.enableHairDye = PreferenceStore.getInstance()
                            .getBoolean("5392ce5e-fb36-4c65-864a-45e27399802f", true);
                    PerfectLib.effectParams.enableFunSticker = PreferenceStore.getInstance()
                            .getBoolean("770cb509-08c2-4004-ad1c-fe00050c5155", true);
                    PerfectLib.effectParams.enableDetailedReshape = PreferenceStore.getInstance()
                            .getBoolean("a5d92b49-599e-4647-94bb-0cb5c4b39b54", true);
                    PerfectLib.effectParams.enableCubeEyewear = PreferenceStore.getInstance()
                            .getBoolean("db6c20d6-9772-440a-83b5-7c7cd45c22d6", true);
                    PerfectLib.effectParams.enableReal3DEyewear = PreferenceStore.getInstance()
                            .getBoolean("b354a7ba-9828-44bb-b6b8-e529b1b1a2da", true);
                    PerfectLib.effectParams.enableEarrings = PreferenceStore.getInstance()
                            .getBoolean("05982a41-e607-43af-a1da-9c9ac30681f8", true);
                    PerfectLib.effectParams.enableBackground = PreferenceStore.getInstance()
                            .getBoolean("163a3804-45c7-49fa-8fb4-e12c2fe1f99f", true);
                    PerfectLib.effectParams.enableNecklace = PreferenceStore.getInstance()
                            .getBoolean("5ba67514-b41e-44ad-9f1b-ef4d16a4bef2", true);
                    photoMakeupParams.enableFaceShaper = PreferenceStore.getInstance().isFaceShaperEnabled();
                    photoMakeupParams.enableEyeEnlarger = PreferenceStore.getInstance().isEyeEnlargerEnabled();
                    photoMakeupParams.enableTeethWhitening = PreferenceStore.getInstance()
                            .getBoolean("c9d75858-7ec4-4e98-8fd6-088acae7658c", true);
                    photoMakeupParams.enableMakeup = PreferenceStore.getInstance()
                            .getBoolean("a04adc79-a0ab-4726-bee8-4dc857a8672e", true);
                    photoMakeupParams.enableHairDye = PreferenceStore.getInstance()
                            .getBoolean("089d2498-8bf1-411d-bc73-66cd9262897d", true);
                    photoMakeupParams.enableDetailedReshape = PreferenceStore.getInstance()
                            .getBoolean("8db48cd5-5537-44a2-9280-347994063ac1", true);
                    photoMakeupParams.enableCubeEyewear = PreferenceStore.getInstance()
                            .getBoolean("0e409f66-17cd-4bcd-99f9-f0faaf885790", true);
                    photoMakeupParams.enableReal3DEyewear = PreferenceStore.getInstance()
                            .getBoolean("f3162186-d3c4-465b-af95-4da31cb1851a", true);
                    photoMakeupParams.enableEarrings = PreferenceStore.getInstance()
                            .getBoolean("5d60e3a7-a146-4cef-bab8-6a00860c29de", true);
                    photoMakeupParams.enableBackground = PreferenceStore.getInstance()
                            .getBoolean("93b923b7-81da-4336-a0fb-3d5a1b7a00ba", true);
                    photoMakeupParams.enableNecklace = PreferenceStore.getInstance()
                            .getBoolean("fccc5881-4bd9-41cf-b821-42a70a38c352", true);
                    Log.d("PerfectLib", "effectParams=" + PerfectLib.effectParams);
                    Log.d("PerfectLib", "photoMakeupParams=" + photoMakeupParams);
                    // Hand and accessory functionality objects are rebuilt from stored preferences
                    // on every init.
                    handFunctionalities = new HandFunctionalities(PreferenceStore.getInstance());
                    Log.d("PerfectLib", "handFunctionalities=" + handFunctionalities);
                    accessoryFunctionalities = new AccessoryFunctionalities(PreferenceStore.getInstance());
                    Log.d("PerfectLib", "accessoryFunctionalities=" + accessoryFunctionalities);
                    InitResponse.Settings settings = PreferenceStore.getInstance().getSettings();
                    if (settings != null) {
                        // When collectData_consoleReport is "sendAfterUserConsent", logging needs
                        // both "consoleReport" in collectData and the user's consent from
                        // isEnableDataTracking; otherwise it follows "consoleReport" alone.
                        // Example: consoleReport present, consent mode set and tracking disabled
                        // gives needToLogEvents=false.
                        boolean consoleReportEnabled = settings.collectData != null && settings.collectData.contains("consoleReport");
                        // A non-positive queue size from the server becomes -1.
                        CountlyConfig.eventQueueSize = settings.countlyEventQueueSize > 0 ? settings.countlyEventQueueSize : -1;
                        boolean sendAfterUserConsent = "sendAfterUserConsent".equals(settings.collectData_consoleReport);
                        boolean userAccepted = configuration.isEnableDataTracking;
                        Log.d("PerfectLib", "user accept to log events=" + configuration.isEnableDataTracking);
                        if (sendAfterUserConsent) {
                            if (!consoleReportEnabled || !userAccepted) {
                                needToLogEvents = false;
                            }
                        } else {
                            needToLogEvents = consoleReportEnabled;
                        }
                        Log.d("PerfectLib", "countlyEventQueueSize=" + settings.countlyEventQueueSize);
                        CountlyConfig.eventQueueSize = settings.countlyEventQueueSize > 0 ? settings.countlyEventQueueSize : -1;
                    }
                    CLFlurryAgentHelper.needToLogEvents = needToLogEvents;
                    Log.d("PerfectLib", "needToLogEvents=" + needToLogEvents);
                })
                .andThen(Completable.defer(() -> {
                    // Captured once, so the comparison, the clearing and the final setPreviewMode
                    // call all use the same requested value.
                    boolean isPreviewMode = configuration.isPreviewMode;
                    Log.d("PerfectLib", "setPreviewMode start. isEnable=" + isPreviewMode);
                    // The stored flag defaults to false, so a first init that does not ask for
                    // preview mode skips clearing.
                    if (PreferenceStore.getInstance().getBoolean("ENABLE_PREVIEW_MODE", false) == isPreviewMode) {
                        Log.d("PerfectLib", "setPreviewMode (unchanged) end. isEnable=" + isPreviewMode);
                        return Completable.complete();
                    }
                    // A preview mode change clears all cached content first.
                    return Completable.defer(() -> {
                        // Clearing goes Sku, Look, NailLook, JewelryLook, then Tutorial. Each step
                        // logs and drops its own error, so one failing handler does not stop the
                        // later ones.
                        if (!ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                            return Completable.complete();
                        }
                        return (Completable) Class.forName("com.renvivel.perfectlib.SkuHandler")
                                .getDeclaredMethod("clearAllCompletable").invoke(null);
                    }).onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "SkuHandler::clearAllCompletable", t);
                        return Completable.complete();
                    }).andThen(Completable.defer(() -> {
                        Log.d("PerfectLib", "clear sku finish");
                        if (!ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                            return Completable.complete();
                        }
                        return (Completable) Class.forName("com.renvivel.perfectlib.LookHandler")
                                .getDeclaredMethod("clearAllCompletable").invoke(null);
                    })).onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "LookHandler::clearAllCompletable", t);
                        return Completable.complete();
                    }).andThen(Completable.defer(() -> {
                        Log.d("PerfectLib", "clear makeup look finish");
                        if (!ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                            return Completable.complete();
                        }
                        return (Completable) Class.forName("com.renvivel.perfectlib.NailLookHandler")
                                .getDeclaredMethod("clearAllCompletable").invoke(null);
                    })).onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "NailLookHandler::clearAllCompletable", t);
                        return Completable.complete();
                    }).andThen(Completable.defer(() -> {
                        Log.d("PerfectLib", "clear nail look finish");
                        if (!ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                            return Completable.complete();
                        }
                        return (Completable) Class.forName("com.renvivel.perfectlib.JewelryLookHandler")
                                .getDeclaredMethod("clearAllCompletable").invoke(null);
                    })).onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "JewelryLookHandler::clearAllCompletable", t);
                        return Completable.complete();
                    }).andThen(Completable.defer(() -> {
                        Log.d("PerfectLib", "clear jewelry look finish");
                        if (!ModuleConfig.SUPPORT_TUTORIAL) {
                            return Completable.complete();
                        }
                        return (Completable) Class.forName("com.renvivel.perfectlib.TutorialHandler")
                                .getDeclaredMethod("clearAllCompletable").invoke(null);
                    })).onErrorResumeNext(t -> {
                        Log.e("PerfectLib", "TutorialHandler::clearAllCompletable", t);
                        return Completable.complete();
                    }).andThen(Completable.fromAction(() -> {
                        Log.d("PerfectLib", "clear tutorial finish");
                        // The new preview mode is saved even if some clearing steps failed,
                        // because their errors were already swallowed.
                        PreviewModeHelper.setPreviewMode(isPreviewMode);
                    })).doOnTerminate(() -> Log.d("PerfectLib", "setPreviewMode end. isEnable=" + isPreviewMode));
                }))
                .andThen(Completable.defer(() -> {
                    // Product content requires an installed HttpResponseCache. Without one, init
                    // fails with HttpCacheNotInstalledException instead of continuing.
                    if (ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                        if (HttpResponseCache.getInstalled() == null) {
                            Log.e("PerfectLib",
                                    "HttpResponseCache doesn't be installed. Please refer to the doc of android.net.http.HttpResponseCache.");
                            throw new HttpCacheNotInstalledException("HttpResponseCache doesn't be installed, please check starting guide.");
                        }
                        try {
                            // A database init failure is logged and rethrown, which fails the init
                            // and triggers the rollback.
                            Class.forName("com.renvivel.perfectlib.hc.YMKDatabase").getDeclaredMethod("initDbAndCleanUp")
                                    .invoke(null);
                        } catch (Throwable t) {
                            Log.e("PerfectLib", "[initDbAndCleanUp] failed.", t);
                            throw t;
                        }
                        // The content updater's returned Completable must not be null;
                        // requireNonNull turns a null into a failure of init.
                        return Objects.requireNonNull((Completable) Class.forName("com.renvivel.perfectlib.CacheStrategyContentUpdater")
                                .getDeclaredMethod("updateCacheFirstThenUpdateContent", Configuration.ImageSource.class)
                                .invoke(null, configuration.imageSource)).andThen(Completable.fromAction(() -> {
                            // The stored quality defaults to SD. When it differs from the
                            // requested quality, cached looks are deleted first and only then is
                            // the new quality saved, so an interrupted change is retried on the
                            // next init. valueOf throws on an unknown stored name.
                            if (Configuration.FunStickerQuality.valueOf(PreferenceStore.getInstance()
                                    .getString("FUN_STICKER_QUALITY", Configuration.FunStickerQuality.SD.name()))
                                    != configuration.funStickerQuality) {
                                Log.d("PerfectLib", "fun sticker quality changed");
                                Class.forName("com.renvivel.perfectlib.LookHandler")
                                        .getDeclaredMethod("deleteLooksForFunStickerQualityChanged").invoke(null);
                                PreferenceStore.getInstance()
                                        .putString("FUN_STICKER_QUALITY", configuration.funStickerQuality.name());
                            }
                        })).andThen(Completable.defer(() -> {
                            // Preloading runs only for a non-empty path. The wrapper lets
                            // ContentPreloader record errors for the init callback, and a failed
                            // preload is logged without failing init.
                            Path preloadPath = configuration.preloadPath;
                            if (preloadPath != null && !TextUtils.isEmpty(preloadPath.path)) {
                                Class<?> preloaderClass = Class.forName("com.renvivel.perfectlib.ContentPreloader");
                                Constructor<?> constructor = preloaderClass.getDeclaredConstructor(Path.class,
                                        InitialCallbackWrapper.class, Configuration.ImageSource.class,
                                        Configuration.FunStickerQuality.class);
                                return Objects.requireNonNull((Completable) preloaderClass.getDeclaredMethod("preload")
                                        .invoke(constructor.newInstance(preloadPath, wrapper, configuration.imageSource,
                                                configuration.funStickerQuality))).onErrorResumeNext(preloadError -> {
                                    Log.e("PerfectLib", "preload failed.", preloadError);
                                    return Completable.complete();
                                });
                            }
                            Log.d("PerfectLib", "preloadPath is empty, ignore preload step");
                            return Completable.complete();
                        }));
                    }
                    return Completable.complete();
                }))
                .doOnComplete(() -> {
                    // The returned country code is discarded here.
                    QuickLaunchPreferenceHelper.getSettingCountryCode();
                    Globals.initFully();
                    Log.d("PerfectLib", "maxTextureSize=" + GLInfo.MAX_TEXTURE_SIZE);
                    if (TestConfigHelper.getInstance().isConfigExist()) {
                        Log.d("PerfectLib", "enable test config");
                    }
                    // Handlers are initialized by reflection in order: SkuHandler, then
                    // LookHandler with deleteLooksByServerResponse right after, then
                    // TutorialHandler. A failure in any of these fails init.
                    if (ModuleConfig.SUPPORT_PRODUCT_HANDLER) {
                        Class.forName("com.renvivel.perfectlib.SkuHandler")
                                .getDeclaredMethod("init", Configuration.ImageSource.class)
                                .invoke(null, configuration.imageSource);
                        Class<?> lookHandlerClass = Class.forName("com.renvivel.perfectlib.LookHandler");
                        lookHandlerClass.getDeclaredMethod("init", Configuration.ImageSource.class).invoke(null, configuration.imageSource);
                        lookHandlerClass.getDeclaredMethod("deleteLooksByServerResponse").invoke(null);
                        if (ModuleConfig.SUPPORT_TUTORIAL) {
                            Class.forName("com.renvivel.perfectlib.TutorialHandler").getDeclaredMethod("init").invoke(null);
                        }
                    }
                    // internalHelper is told about initialization only after every handler is
                    // ready.
                    internalHelper.onInitialized();
                })
                .andThen(Single.fromCallable(() -> {
                    // With saved license periods, each functionality is checked against its
                    // period. SHADE_FINDER is checked first because the MAKEUP fallback below
                    // depends on it.
                    InitResponse.FeaturePeriod featurePeriod = PreferenceStore.getInstance().getFeaturePeriod();
                    if (featurePeriod != null) {
                        boolean isDeveloperMode = configuration.isDeveloperMode;
                        Set<Functionality> functionalities = EnumSet.noneOf(Functionality.class);
                        if (ModuleConfig.SUPPORT_SHADE_FINDER) {
                            checkLicense(featurePeriod.shadeFinder, functionalities, Functionality.SHADE_FINDER, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_SKIN_CARE_3) {
                            checkLicense(featurePeriod.skincare, functionalities, Functionality.SKIN_CARE, isDeveloperMode);
                            checkLicense(featurePeriod.skincareHD, functionalities, Functionality.SKIN_CARE_HD, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_MAKEUP) {
                            // The makeup license is looked at only when either parameter set wants
                            // makeup. Without MAKEUP, face shaper, eye enlarger, teeth whitening
                            // and makeup are turned off in both sets. Example: shade finder valid
                            // and makeup expired gives {SHADE_FINDER, MAKEUP} with
                            // enableMakeup=false and enableFoundationOnly=true.
                            if (effectParams.enableMakeup || photoMakeupParams.enableMakeup) {
                                checkLicense(featurePeriod.makeup, functionalities, Functionality.MAKEUP, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.MAKEUP)) {
                                effectParams.enableFaceShaper = false;
                                effectParams.enableEyeEnlarger = false;
                                effectParams.enableTeethWhitening = false;
                                effectParams.enableMakeup = false;
                                photoMakeupParams.enableFaceShaper = false;
                                photoMakeupParams.enableEyeEnlarger = false;
                                photoMakeupParams.enableTeethWhitening = false;
                                photoMakeupParams.enableMakeup = false;
                                if (functionalities.contains(Functionality.SHADE_FINDER)) {
                                    addFoundationMakeup(functionalities);
                                }
                            }
                            if (effectParams.enableHairDye || photoMakeupParams.enableHairDye) {
                                checkLicense(featurePeriod.hairColor, functionalities, Functionality.HAIR_COLOR, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.HAIR_COLOR)) {
                                effectParams.enableHairDye = false;
                                photoMakeupParams.enableHairDye = false;
                            }
                            // From here on, only the effectParams flag decides whether a license
                            // is checked, while a missing license clears the flag in both sets
                            // where both exist. Fun sticker has no photoMakeupParams flag.
                            if (effectParams.enableFunSticker) {
                                checkLicense(featurePeriod.funSticker, functionalities, Functionality.FUN_STICKER, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.FUN_STICKER)) {
                                effectParams.enableFunSticker = false;
                            }
                            if (effectParams.enableDetailedReshape) {
                                checkLicense(featurePeriod.reshape, functionalities, Functionality.RESHAPE, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.RESHAPE)) {
                                effectParams.enableDetailedReshape = false;
                                photoMakeupParams.enableDetailedReshape = false;
                            }
                            if (effectParams.enableCubeEyewear) {
                                checkLicense(featurePeriod.eyewear, functionalities, Functionality.EYEWEAR, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.EYEWEAR)) {
                                effectParams.enableCubeEyewear = false;
                                photoMakeupParams.enableCubeEyewear = false;
                            }
                            if (effectParams.enableReal3DEyewear) {
                                checkLicense(featurePeriod.eyewear3D, functionalities, Functionality.EYEWEAR_3D, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.EYEWEAR_3D)) {
                                effectParams.enableReal3DEyewear = false;
                                photoMakeupParams.enableReal3DEyewear = false;
                            }
                            if (effectParams.enableEarrings) {
                                checkLicense(featurePeriod.earring, functionalities, Functionality.EARRINGS, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.EARRINGS)) {
                                effectParams.enableEarrings = false;
                                photoMakeupParams.enableEarrings = false;
                            }
                            if (effectParams.enableBackground) {
                                checkLicense(featurePeriod.background, functionalities, Functionality.BACKGROUND, isDeveloperMode);
                            }
                            if (!functionalities.contains(Functionality.BACKGROUND)) {
                                effectParams.enableBackground = false;
                                photoMakeupParams.enableBackground = false;
                            }
                        }
                        // These licenses are checked whenever their module is supported, and they
                        // do not change either parameter set.
                        if (ModuleConfig.SUPPORT_ACCESSORY) {
                            checkLicense(featurePeriod.necklace, functionalities, Functionality.NECKLACE, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_FACE_ATTRIBUTE) {
                            checkLicense(featurePeriod.aiFaceAnalyzer, functionalities, Functionality.FACE_ATTRIBUTE, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_HAND) {
                            checkLicense(featurePeriod.nail, functionalities, Functionality.NAIL, isDeveloperMode);
                            checkLicense(featurePeriod.ring, functionalities, Functionality.RING, isDeveloperMode);
                            checkLicense(featurePeriod.watch, functionalities, Functionality.WATCH, isDeveloperMode);
                            checkLicense(featurePeriod.bracelet, functionalities, Functionality.BRACELET, isDeveloperMode);
                            checkLicense(featurePeriod.stacking, functionalities, Functionality.JEWELRY, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_HAIR_STYLIST) {
                            checkLicense(featurePeriod.hairStyle, functionalities, Functionality.HAIR_STYLIST, isDeveloperMode);
                        }
                        if (ModuleConfig.SUPPORT_TUTORIAL) {
                            checkLicense(featurePeriod.tutorial, functionalities, Functionality.TUTORIAL, isDeveloperMode);
                        }
                        Log.d("PerfectLib", "[getAvailableFunctionalities] effectParams=" + effectParams);
                        Log.d("PerfectLib", "[getAvailableFunctionalities] photoMakeupParams=" + photoMakeupParams);
                        // Returns an immutable copy, so readers of enabledFunctionalities cannot
                        // change it.
                        return ImmutableSet.copyOf(functionalities);
                    }
                    // Without license information only the basic functionalities are offered.
                    Set<Functionality> functionalities = EnumSet.noneOf(Functionality.class);
                    if (ModuleConfig.SUPPORT_SHADE_FINDER) {
                        functionalities.add(Functionality.SHADE_FINDER);
                    }
                    if (ModuleConfig.SUPPORT_SKIN_CARE_3) {
                        functionalities.add(Functionality.SKIN_CARE);
                        functionalities.add(Functionality.SKIN_CARE_HD);
                    }
                    // With no license data, no dates are checked. MAKEUP follows the requests of
                    // either set and falls back to foundation-only through shade finder;
                    // HAIR_COLOR is added if either set wants it.
                    if (ModuleConfig.SUPPORT_MAKEUP) {
                        if (!effectParams.enableMakeup && !photoMakeupParams.enableMakeup) {
                            if (functionalities.contains(Functionality.SHADE_FINDER)) {
                                addFoundationMakeup(functionalities);
                            }
                        } else {
                            functionalities.add(Functionality.MAKEUP);
                        }
                        if (effectParams.enableHairDye || photoMakeupParams.enableHairDye) {
                            functionalities.add(Functionality.HAIR_COLOR);
                        }
                    }
                    return ImmutableSet.copyOf(functionalities);
                }))
                .doOnSuccess(functionalities -> CLFlurryAgentHelper.onStart())
                .onErrorResumeNext(t -> createReleaseCompletable().onErrorComplete().andThen(Single.error(t)))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(functionalities -> {
                    // State and configuration are published before the future completes, so init
                    // callbacks see a fully initialized SDK.
                    state = State.INITIALIZED;
                    effectParams.defaultOccluderFilePath = "";
                    PerfectLib.configuration = configuration;
                    CLFlurryAgentHelper.userId = configuration.userId;
                    PreferenceStore preferences = PreferenceStore.getInstance();
                    // The new-version event is sent only while the stored marker differs from the
                    // constant; the constant is then saved, so later inits send only the plain
                    // activation event.
                    if (preferences.getInt("ACTIVATION_EVENT_SENT_VERSION", 0) != 11900) {
                        ActivationEvent.newVersionEvent().sendNow();
                        preferences.putInt("ACTIVATION_EVENT_SENT_VERSION", 11900);
                    }
                    new ActivationEvent().send();
                    GPUImageRenderer.isDeveloperMode = configuration.isDeveloperMode;
                    WatermarkBlender.isDeveloperMode = configuration.isDeveloperMode;
                    // A fresh container replaces the one the previous release disposed.
                    taskDisposables = new CompositeDisposable();
                    PerfectLib.enabledFunctionalities = functionalities;
                    enabledAiFaceConditions = PreferenceStore.getInstance()
                            .getStringSet("f0a4e420-6682-45ec-abf2-79604f725e66", Collections.emptySet());
                    Log.d("PerfectLib",
                            "SDK initialized. availableFunctionalities=" + String.valueOf(functionalities)
                                    + ", enabledAiFaceConditions=" + enabledAiFaceConditions);
                    // The future completes last, after every field is set, so callbacks and a
                    // pending release observe the final state.
                    future.set(PerfectLib.enabledFunctionalities);
                }, t -> {
                    // Going back to RELEASED lets a later init start over. A release waiting on
                    // this future only completes its own future, because the rollback has already
                    // torn down.
                    state = State.RELEASED;
                    Log.e("PerfectLib", "SDK init failed.", t);
                    future.setException(t);
                });
    }

    /**
     * Grants MAKEUP to a shade-finder license but marks both parameter sets as foundation-only.
     */
    private static void addFoundationMakeup(Collection<Functionality> licencedFunctionalities) {
        Log.d("PerfectLib", "Add makeup functionality for shade finder. Only foundation can be used.");
        licencedFunctionalities.add(Functionality.MAKEUP);
        effectParams.enableFoundationOnly = true;
        photoMakeupParams.enableFoundationOnly = true;
    }

    /**
     * Throws unless the state is exactly INITIALIZED, so calls made during INITIALIZING or
     * RELEASING fail as well.
     */
    static void assertInitialized() {
        if (!isSdkInitialized()) {
            throw new IllegalStateException("Use SDK without initialized.");
        }
    }

    public static String getCountryCode() {
        assertInitialized();
        return SettingHelper.getCountryCode();
    }

    public static DownloadCacheStrategy getDownloadCacheStrategy() {
        return downloadCacheStrategy;
    }

    public static String getLocaleCode() {
        assertInitialized();
        return SettingHelper.getLanguageLocaleCode();
    }

    public static int getMaxCacheSize() {
        assertInitialized();
        return PreferenceStore.getInstance().getMaxCacheSizeInMb();
    }

    /**
     * Unlike the other getters, this one does not require an initialized SDK.
     */
    public static String getSkinCareFeatureList() {
        return PreferenceStore.getInstance().getSkinCareFeatureList();
    }

    public static State getState() {
        return state;
    }

    /**
     * The same constant appears in the configuration log during initialize.
     */
    public static String getVersion() {
        return "5.25.0.106231115";
    }

    /**
     * Must run on the main thread. The wrapper is built first, so a null callback fails before the
     * thread check. When the SDK is already INITIALIZED or INITIALIZING, the configuration passed
     * in is ignored and the callback is only attached to the current initFuture.
     */
    public static void init(Context context, final Configuration configuration, InitialCallback initialCallback) {
        final InitialCallbackWrapper wrapper = new InitialCallbackWrapper(initialCallback);
        Threads.assertMainThread();
        Objects.requireNonNull(context, "applicationContext can't be null");
        Objects.requireNonNull(configuration, "configuration can't be null");
        Log.d("PerfectLib", "SDK start init. configuration=" + configuration);
        if (state == State.INITIALIZED) {
            Log.d("PerfectLib", "SDK already initialized.");
        } else if (state == State.INITIALIZING) {
            Log.d("PerfectLib", "SDK is initializing.");
        } else {
            Log.d("PerfectLib", "SDK start initializing.");
            state = State.INITIALIZING;
            // Globals gets the application context, not the given context, and is created only
            // once per process.
            if (!globalsInitialized) {
                Context applicationContext = context.getApplicationContext();
                new Globals(applicationContext).onCreate();
                Log.d("PerfectLib", "isDebug=" + PfCommons.isDebug());
                RxJavaPlugins.setErrorHandler(new RxErrorHandler());
                globalsInitialized = true;
            }
            // Signals a still-running cache clean-up from an earlier release without interrupting
            // it.
            cleanUpFuture.cancel(false);
            final SettableFuture<Set<Functionality>> future = SettableFuture.create();
            // initFuture is replaced before initialize is scheduled, so any release called from
            // now on waits for this init.
            initFuture = future;
            // Initialization starts only after a pending release has finished.
            MoreFutures.addCallback(releaseFuture, new DefaultFutureCallback<Object>() {
                // initialize runs after either outcome of the previous release, started from the
                // AsyncTask thread pool; initialize then moves its work to the io scheduler.
                @Override
                public void onFailure(Throwable t) {
                    initialize(future, configuration, wrapper);
                }

                @Override
                public void onSuccess(Object result) {
                    initialize(future, configuration, wrapper);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
        }
        // Runs in every branch, so each caller gets exactly one result callback.
        addInitCallback(wrapper);
    }

    static boolean isSdkInitialized() {
        return state == State.INITIALIZED;
    }

    /**
     * Must run on the main thread. A RELEASED SDK posts onReleased and a RELEASING one attaches to
     * the pending release. Otherwise, whether INITIALIZED or INITIALIZING, it waits on initFuture:
     * a successful init leads to releaseSdk, while a failed init has already been rolled back, so
     * the future is simply completed.
     */
    public static void release(ReleaseCallback releaseCallback) {
        Threads.assertMainThread();
        Objects.requireNonNull(releaseCallback, "releaseCallback can't be null");
        final ReleaseCallback callbackProxy = Proxies.dispatchUncaughtException(ReleaseCallback.class, releaseCallback);
        if (state == State.RELEASED) {
            Log.d("PerfectLib", "SDK already released.");
            // Posted rather than called inline, so onReleased is never delivered during the
            // release call itself.
            PfCommons.post(callbackProxy::onReleased);
        } else if (state == State.RELEASING) {
            Log.d("PerfectLib", "SDK is releasing.");
            addReleaseCallback(callbackProxy);
        } else {
            Log.d("PerfectLib", "SDK start releasing.");
            state = State.RELEASING;
            // releaseFuture is replaced right away, so a later init waits for this release before
            // it initializes.
            final SettableFuture<Object> future = SettableFuture.create();
            releaseFuture = future;
            MoreFutures.addCallback(initFuture, new DefaultFutureCallback<Object>() {
                @Override
                public void onFailure(Throwable t) {
                    Log.i("PerfectLib", "Release task waits for init task but init task failed. So, it already released SDK", t);
                    future.set("PerfectLib");
                }

                @Override
                public void onSuccess(Object result) {
                    releaseSdk(future);
                }
            }, AsyncTask.THREAD_POOL_EXECUTOR);
            addReleaseCallback(callbackProxy);
        }
    }

    /**
     * Accepts exactly two ASCII letters, in either case. Example: "US" and "us" return true, while
     * "USA", "" and null return false without changing anything.
     */
    public static boolean setCountryCode(String countryCode) {
        assertInitialized();
        if (TextUtils.isEmpty(countryCode)) {
            Log.e("PerfectLib", "countryCode is empty string or null.");
            return false;
        } else if (Pattern.compile("^[a-zA-Z]{2}$").matcher(countryCode).matches()) {
            Log.i("PerfectLib", "Set countryCode=\"" + countryCode + "\" to SDK.");
            SettingHelper.setCountryCode(countryCode);
            return true;
        } else {
            Log.e("PerfectLib", "countryCode doesn't match the pattern /^[a-zA-Z]{2}$/.");
            return false;
        }
    }

    /**
     * Debug flags loaded from DebugConfig take precedence, so when a flag is on, the matching
     * setting passed here is ignored. This method does not require an initialized SDK.
     */
    public static void setDebugMode(DebugMode debugMode) {
        Objects.requireNonNull(debugMode, "debugMode can't be null");
        Log.d("PerfectLib", "[setDebugMode] debugMode=" + debugMode);
        if (DebugConfig.config.logcat) {
            Log.d("PerfectLib", "[setDebugMode] logcat debug flag on, skip config");
        } else if (debugMode.logcatEnabled) {
            LoggerConfig.setLogcatEnabled(true);
            LoggerConfig.setLogcatLevel(debugMode.logcatLevel);
        } else {
            LoggerConfig.setLogcatEnabled(false);
        }
        if (DebugConfig.config.file) {
            Log.d("PerfectLib", "[setDebugMode] file logger debug flag on, skip config");
        } else if (debugMode.fileEnabled) {
            LoggerConfig.setLogFolder(debugMode.filePath);
            LoggerConfig.setFileLogLevel(debugMode.fileLevel);
        } else {
            LoggerConfig.closeFileLogger();
        }
    }

    public static void setDownloadCacheStrategy(DownloadCacheStrategy cacheStrategy) {
        downloadCacheStrategy = Objects.requireNonNull(cacheStrategy, "downloadCacheStrategy can't be null");
    }

    /**
     * Needs two letters, an underscore and two letters. Example: "en_US" is accepted; "en-US" and
     * "en" return false.
     */
    public static boolean setLocaleCode(String localeCode) {
        assertInitialized();
        if (TextUtils.isEmpty(localeCode)) {
            Log.e("PerfectLib", "localeCode is empty string or null.");
            return false;
        } else if (Pattern.compile("^[a-zA-Z]{2}_[a-zA-Z]{2}$").matcher(localeCode).matches()) {
            Log.i("PerfectLib", "Set localeCode=\"" + localeCode + "\" to SDK.");
            SettingHelper.setLanguageLocaleCode(localeCode);
            return true;
        } else {
            Log.e("PerfectLib", "localeCode doesn't match the pattern /^[a-zA-Z]{2}_[a-zA-Z]{2}$.");
            return false;
        }
    }

    public static void setMaxCacheSize(int maxCacheSizeInMb) {
        assertInitialized();
        // Zero is accepted; only negative sizes throw.
        if (maxCacheSizeInMb < 0) {
            throw new IllegalArgumentException("maxCacheSizeInMb can't less than zero.");
        }
        PreferenceStore.getInstance().putInt("MAX_CACHE_SIZE_IN_MB", maxCacheSizeInMb);
        Log.d("PerfectLib", "setMaxCacheSize=" + maxCacheSizeInMb);
    }

    /**
     * Pairs the caller's callback with an error map that the content preloader can fill during
     * init, and both callback methods receive that map.
     */
    static class InitialCallbackWrapper {
        final InitialCallback callback;
        /**
         * A concurrent map, because entries are added from the background initialize chain.
         */
        final Map<String, Throwable> errors = new ConcurrentHashMap<>();

        InitialCallbackWrapper(InitialCallback initialCallback) {
            this.callback = Proxies.dispatchUncaughtException(InitialCallback.class,
                    Objects.requireNonNull(initialCallback, "initialCallback can't be null!"));
        }

        /**
         * Keeps the first error recorded for each key and ignores later ones for that key.
         */
        void put(String errorKey, Throwable error) {
            if (!this.errors.containsKey(errorKey)) {
                this.errors.put(errorKey, error);
            }
        }
    }

    /**
     * Points to model files either in assets or on the file system. The path is normalized with
     * IO.makeDirPrefix.
     */
    public static final class ModelPath {
        final boolean isAssets;
        final String path;

        private ModelPath(boolean isAssets, String path) {
            this.isAssets = isAssets;
            this.path = IO.makeDirPrefix(Objects.requireNonNull(path));
        }

        /**
         * assets fails with a message for a null path; file relies on the constructor's
         * requireNonNull, which gives no message.
         */
        public static ModelPath assets(String assetsPath) {
            return new ModelPath(true, Objects.requireNonNull(assetsPath, "path can't be null"));
        }

        public static ModelPath file(String filePath) {
            return new ModelPath(false, filePath);
        }

        @Override
        public final String toString() {
            return MoreObjects.toStringHelper("ModelPath").add("isAssets", this.isAssets).add("path", this.path).toString();
        }
    }

    /**
     * Both methods receive the errors map that the preloader collected for the call that started
     * initialization.
     */
    public interface InitialCallback {
        void onFailure(Throwable throwable, Map<String, Throwable> errors);

        void onInitialized(Set<Functionality> functionalities, Map<String, Throwable> errors);
    }

    public interface ReleaseCallback {
        void onReleased();
    }

    /**
     * init moves RELEASED to INITIALIZING, and then to INITIALIZED on success or back to RELEASED
     * on failure. release moves INITIALIZED or INITIALIZING to RELEASING, which ends in RELEASED.
     */
    public enum State {
        INITIALIZED,
        INITIALIZING,
        RELEASED,
        RELEASING
    }
}
