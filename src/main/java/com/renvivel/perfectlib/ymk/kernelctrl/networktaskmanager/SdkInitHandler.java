/*
 * Runs SDK initialization once and shares its result. requestInit hands every caller the same
 * future, creating it with double-checked locking. startInit sends one init request per configured
 * domain in parallel through InitTask and InitRequest. The first domain to answer wins, and its
 * response code decides between success, IOException and AuthorizationFailedException. On success
 * the returned domains are stored in PreferenceStore and applied to NetworkManager before the
 * future completes. LOCK is shared with InitFutureCallback, which clears initFuture after a
 * failure so the next request retries.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager;

import android.util.Pair;

import com.renvivel.common.concurrent.CallingThread;
import com.renvivel.common.guava.MoreFutures;
import com.renvivel.common.network.ItemResponse;
import com.renvivel.common.network.NetworkTaskManager;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.rx.Singles;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.exceptions.AuthorizationFailedException;
import com.renvivel.perfectlib.ymk.SdkConfigLoader;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.requests.InitRequests;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.thirdparty.com.google.common.util.concurrent.ListenableFuture;
import com.renvivel.thirdparty.com.google.common.util.concurrent.SettableFuture;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.disposables.CompositeDisposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.exceptions.CompositeException;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class SdkInitHandler implements ItemResponse<InitResponse> {

    static final String TAG = "SDKInitHandler";
    /**
     * Guards writes to initFuture and the paired preference/NetworkManager domain updates, so
     * updateDomain and updateDomainByResponse never interleave. InitFutureCallback also takes it.
     */
    static final Object LOCK = new Object();
    /**
     * Read once when this class initializes; later changes to SdkConfigLoader.current are not seen
     * here.
     */
    private static final List<String> INIT_DOMAINS = SdkConfigLoader.current.domains;
    /**
     * Read only when requestInit creates a new future; changing it has no effect on an init
     * already cached until initFuture is cleared.
     */
    private volatile boolean previewMode;
    private volatile boolean developerMode;
    /**
     * Null when no init has started, the last one failed, or resetInitState ran; otherwise a
     * pending or successful init shared by all callers. It is package-private so
     * InitFutureCallback can clear it.
     */
    volatile ListenableFuture<InitResponse> initFuture;

    /**
     * Persists the mode flag and points NetworkManager at the stored testbed or production domain.
     * If no init response has been stored yet, the null default is what gets passed on.
     */
    public static void updateDomain(boolean previewMode) {
        Log.d(TAG, "[updateDomain] start");

        synchronized (LOCK) {
            Log.d(TAG, "[updateDomain] enter critical section");
            PreferenceStore.getInstance().putBoolean("ENABLE_PREVIEW_MODE", previewMode);

            final PreferenceStore preferenceStore = PreferenceStore.getInstance();
            final String uriDomainKey = previewMode ? "TESTBED_DOMAIN" : "PRODUCTION_DOMAIN";
            final String uriDomain = preferenceStore.getString(uriDomainKey, null);
            NetworkManager.updateUriDomain(uriDomain);
            Log.d(TAG, "[updateDomain] Update domain finished. current domain=" + NetworkManager.getUriDomain());
            Log.d(TAG, "[updateDomain] exit critical section");
        }

        Log.d(TAG, "[updateDomain] end");
    }

    @Override
    public final ListenableFuture<InitResponse> requestInit(NetworkTaskManager.InitRequestHandler handler) {
        Log.d(TAG, "[requestInit] start");

        // check first
        ListenableFuture<InitResponse> future = initFuture;
        Log.d(TAG, "[requestInit] check local future (1)");

        if (future == null) {
            Log.d(TAG, "[requestInit] local future (1) is null");

            synchronized (LOCK) {
                Log.d(TAG, "[requestInit] enter critical section");

                future = initFuture;
                Log.d(TAG, "[requestInit] check local future (2)");

                if (future == null) {
                    Log.d(TAG, "[requestInit] local future (2) is null");

                    // The field is assigned before the callback is attached, so an init that fails
                    // very quickly still has a non-null field for the callback to clear. Java
                    // monitors are reentrant, so a callback that runs on this thread while LOCK is
                    // held does not block.
                    future = initFuture = startInit(INIT_DOMAINS, previewMode, handler);
                    Log.d(TAG, "[requestInit] future created");

                    MoreFutures.addCallback(future, new InitFutureCallback(this), CallingThread.ANY);
                    Log.d(TAG, "[requestInit] future callback added");
                } else {
                    Log.d(TAG, "[requestInit] local future (2) isn't null");
                }

                Log.d(TAG, "[requestInit] exit critical section");
            }

        } else {
            Log.d(TAG, "[requestInit] local future (1) isn't null");
        }
        Log.d(TAG, "[requestInit] return local future");
        return future;
    }

    /**
     * Only drops the cached reference so the next requestInit starts over, even after a success; a
     * running init is not cancelled.
     */
    public final void resetInitState() {
        Log.d(TAG, "[resetInitState] start");
        synchronized (LOCK) {
            Log.d(TAG, "[resetInitState] enter critical section");
            initFuture = null;
            Log.d(TAG, "[resetInitState] exit critical section");
        }
        Log.d(TAG, "[resetInitState] end");
    }

    private static ListenableFuture<InitResponse> startInit(Collection<String> initDomains, boolean previewMode, NetworkTaskManager.InitRequestHandler handler) {
        Log.d(TAG, "[startInit] start");

        // Bridges the Rx chain into the ListenableFuture handed to callers. subscribe is called
        // before returning, so the network work begins now rather than when the future is read.
        SettableFuture<InitResponse> result = SettableFuture.create();
        Single
                .defer(() -> new SdkInitHandler.InitTask(initDomains, previewMode).init(handler))
                .map(respPair -> {
                    final int code = respPair.second.getResponseCode();
                    // Codes 400 to 599 become an IOException, codes below 400 yield the parsed
                    // response, and 600 or above becomes AuthorizationFailedException. For
                    // example, 503 gives IOException, 200 gives the response and 601 gives an
                    // authorization failure. A 4xx/5xx reply still counts as the winning domain in
                    // InitTask, so it can end the race here as a failure.
                    if (code >= 400 && code >= 400 && code < 600) {
                        throw Unchecked.of(new IOException("Init SDK with server failed. responseCode=" + code));

                    } else if (code < 400) {
                        // A missing result for a sub-400 code fails the chain with
                        // NullPointerException, which reaches callers as the future's exception.
                        final Pair<String, InitResponse> pair = Pair.create(respPair.first, Objects.requireNonNull(respPair.second.getResult(), "InitResponse is null"));
                        Log.d(TAG, "[startInit] Init response. domain=" + pair.first + ", response=" + pair.second.getContent());
                        return pair.second;

                    } else {
                        throw new AuthorizationFailedException(code);
                    }
                })
                .map(response -> {
                    Log.d(TAG, "[startInit] update setting by response start");
                    // Runs before the subscriber sets the future, so callers whose future resolves
                    // already find the new domains stored and applied.
                    updateDomainByResponse(response);
                    Log.d(TAG, "[startInit] update setting by response end");
                    return response;
                })
                .subscribe(
                        response -> {
                            Log.d(TAG, "[startInit] Init end.");
                            result.set(response);
                        },
                        error -> {
                            Log.e(TAG, "[startInit] Init failed.", error);
                            // Failing the future triggers InitFutureCallback, which clears
                            // initFuture so a later requestInit retries.
                            result.setException(error);
                        });
        Log.d(TAG, "[startInit] end");
        return result;
    }

    /**
     * All three domains are written and NetworkManager updated inside one LOCK section, so
     * updateDomain cannot read a half-written set.
     */
    private static void updateDomainByResponse(InitResponse response) {
        Log.d(TAG, "[updateDomainByResponse] start");

        synchronized (LOCK) {
            Log.d(TAG, "[updateDomainByResponse] enter critical section");
            PreferenceStore.getInstance().putString("TESTBED_DOMAIN", response.getTestbedDomain());
            PreferenceStore.getInstance().putString("PRODUCTION_DOMAIN", response.getProductionDomain());
            PreferenceStore.getInstance().putString("HE_SERVER_DOMAIN", response.getHeServerDomain());
            NetworkManager.updateUriDomain(response);
            Log.d(TAG, "[updateDomainByResponse] Update domain finished. current domain=" + NetworkManager.getUriDomain());
            Log.d(TAG, "[updateDomainByResponse] exit critical section");
        }

        Log.d(TAG, "[updateDomainByResponse] end");
    }

    public final void setPreviewMode(boolean previewMode) {
        // Takes effect at the next future creation in requestInit, not on one already cached.
        this.previewMode = previewMode;
    }

    /**
     * Set by PerfectLib's init before the init request; the request is the same in both modes.
     */
    public final void setDeveloperMode(boolean developerMode) {
        this.developerMode = developerMode;
    }

    // Requests every domain at once; the first success wins, and it fails only when all requests fail.
    private static final class InitTask {

        private final Collection<String> initDomains;
        /**
         * Handed to each InitRequest as its cacheEnabled argument.
         */
        private final boolean previewMode;

        private InitTask(Collection<String> initDomains, boolean previewMode) {
            this.initDomains = initDomains;
            this.previewMode = previewMode;
        }

        final Single<Pair<String, RequestTask.Response<InitResponse>>> init(NetworkTaskManager.InitRequestHandler handler) {
            Log.d(TAG, "[initParallelly] start. initDomains=" + initDomains);

            // defer gives every subscription its own success flag, error counter, disposable set
            // and error list.
            return Single.defer(() -> {
                // The domain list must not be empty: with zero domains the loop starts no request
                // and the Single never signals.
                final int size = initDomains.size();
                final AtomicBoolean ab = new AtomicBoolean();
                final AtomicInteger integer = new AtomicInteger();
                final CompositeDisposable disposable = new CompositeDisposable();
                final List<Throwable> list = Collections.synchronizedList(new ArrayList<>());
                Log.d(TAG, "[initParallelly] create single");

                Single<Pair<String, RequestTask.Response<InitResponse>>> single = Single.create(emitter -> {
                    Log.d(TAG, "[initParallelly] got emitter");

                    for (String domain : initDomains) {
                        Log.d(TAG, "[initParallelly] start init request. domain=" + domain);
                        Disposable initRequest = new InitRequest(domain, previewMode).request(handler).subscribe(
                                response -> {
                                    Log.d(TAG, "[initParallelly] onSuccess. domain=" + response.first + ", successFlag=" + ab.get());

                                    // compareAndSet lets only the first successful domain emit;
                                    // later successes are dropped.
                                    if (ab.compareAndSet(false, true)) {
                                        Log.d(TAG, "[initParallelly] emit success");
                                        emitter.onSuccess(response);
                                    }
                                },
                                error -> {
                                    Log.e(TAG, "[initParallelly] onError", error);
                                    list.add(error);
                                    final int cnt = integer.incrementAndGet();
                                    Log.e(TAG, "[initParallelly] onError. errorCount=" + cnt + ", totalCount=" + size);

                                    // Only when every request has failed does the error count
                                    // equal size. With three domains, errors count 1, 2, 3, and
                                    // only the third emits a CompositeException holding all three.
                                    // A single success means the count can never reach size.
                                    if (cnt == size) {
                                        Log.e(TAG, "[initParallelly] emit error");
                                        emitter.onError(new CompositeException(list));
                                    }
                                });

                        Log.d(TAG, "[initParallelly] add init request disposable");
                        disposable.add(initRequest);
                    }

                    Log.d(TAG, "[initParallelly] exit loop");
                });
                // Disposing the returned Single disposes every in-flight domain request collected
                // above.
                single = single.doOnDispose(disposable::dispose);
                Log.d(TAG, "[initParallelly] end");
                return single;
            });
        }
    }

    static final class InitRequest {

        private final String domain;
        private final boolean cacheEnabled;

        private InitRequest(String domain, boolean cacheEnabled){
            // A null domain fails at construction with NullPointerException instead of later
            // inside the request.
            this.domain = Objects.requireNonNull(domain);
            this.cacheEnabled = cacheEnabled;
        }

        final Single<Pair<String, RequestTask.Response<InitResponse>>> request(NetworkTaskManager.InitRequestHandler handler) {
            Log.d(TAG, "[InitRequest][init] start. domain=" + domain);

            // The builder is made once per InitRequest, while build() inside defer creates a new
            // RequestTask for each subscription.
            final RequestTask.Builder<InitResponse> builder = InitRequests.initRequestBuilder(domain, cacheEnabled);
            // Asks any HTTP cache to revalidate with the server instead of serving a stored init
            // reply.
            builder.addRequestProperty("Cache-Control", "max-age=0, must-revalidate");
            Log.d(TAG, "[InitRequest][init] create single. domain=" + domain);
            Single<Pair<String, RequestTask.Response<InitResponse>>> single = Single.defer(() -> {
                Log.d(TAG, "[InitRequest][init] create init request task. domain=" + domain);
                RequestTask<InitResponse> task = builder.build();
                Log.d(TAG, "[InitRequest][init] create init future. domain=" + domain);
                // The task goes to the handler, and its future is adapted into a Single.
                ListenableFuture<RequestTask.Response<InitResponse>> initFuture = handler.initFuture(task);
                Log.d(TAG, "[InitRequest][init] create init single. domain=" + domain);
                Single<RequestTask.Response<InitResponse>> initSingle = Singles.fromListenableFuture(initFuture, CallingThread.ANY);
                Log.d(TAG, "[InitRequest][init] return init future single. domain=" + domain);
                return initSingle;
            })
                    .observeOn(Schedulers.single())
                    .map(response -> {
                        // For codes below 400 the parsed result must exist and carry OK status, or
                        // StatusErrorException fails this domain. Codes 400 and up pass through
                        // unchanged, paired with the domain, and are judged later in startInit.
                        if (response.getResponseCode() < 400) {

                            InitResponse result = Objects.requireNonNull(response.getResult());
                            Log.d(TAG, "[InitRequest][init] got response. domain=" + domain + ", response=" + result.getContent());

                            if (result.getStatus() != NetworkManager.ResponseStatus.OK) {
                                throw new NetworkManager.StatusErrorException();
                            }
                        }
                        return Pair.create(domain, response);
                    })
                    .doOnError(error -> {
                        Log.e(TAG, "InitRequest failed. domain=" + domain, error);
                    });
            Log.d(TAG, "[InitRequest][init] end. domain=" + domain);
            return single;
        }
    }
}
