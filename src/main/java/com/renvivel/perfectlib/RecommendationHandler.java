package com.renvivel.perfectlib;

import android.webkit.WebView;

import com.renvivel.common.PfCommons;
import com.renvivel.common.concurrent.Threads;
import com.renvivel.common.java7.Objects;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.Log;
import com.renvivel.common.utility.References;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposable;
import com.renvivel.thirdparty.io.reactivex.disposables.Disposables;
import com.renvivel.thirdparty.io.reactivex.internal.observers.CallbackCompletableObserver;

import java.lang.ref.Reference;
import java.lang.ref.WeakReference;
import java.util.List;

/**
 * The RecommendationHandler handles the recommendation flows.<br>
 * <br>
 * <b>There are 4 types of Recommendation Sessions. You can specify the type of session in <code>RecommendationType</code>:</b><br>
 * <ul>
 * <li><b>Hair Color</b> - standard recommendation session of hair color products. Available values are:<br>
 * <ul>
 * <li><code>RecommendationType.HAIR_COLOR</code></li>
 * </ul>
 * </li>
 * <br>
 * <li><b>Skin Care</b> - standard recommendation session of skin care products. Available values are:<br>
 * <ul>
 * <li><code>RecommendationType.SKIN_CARE</code></li>
 * </ul>
 * </li>
 * <br>
 * <li><b>Shade Finder</b> - standard recommendation session of cosmetic products. Available values are:<br>
 * <ul>
 * <li><code>RecommendationType.SHADE_FINDER</code></li>
 * </ul>
 * </li> <li><b>Hair Care</b> - standard recommendation session of hair care products. Available values are:<br>
 * <ul>
 * <li><code>RecommendationType.HAIR_CARE</code></li>
 * </ul>
 * </ul>
 */
public final class RecommendationHandler {
    /**
     * Held weakly, so this cache never keeps the WebView alive by itself. Once no caller holds the
     * view and it is collected, the next obtainWebView call builds a new one.
     */
    private static Reference<WebView> cachedWebView = References.toNull();
    
    /**
     * Gets the singleton instance of this class.
     * 
     * @return The singleton instance.
     */
    public static RecommendationHandler getInstance() {
        return Singleton.instance;
    }

    /**
     * Must run on the main thread, which is asserted before any WebView is touched. Every caller
     * gets the same instance while that instance is still strongly reachable somewhere, so callers
     * share its state. A newly built view has JavaScript enabled.
     */
    static WebView obtainWebView() {
        Threads.assertMainThread();
        WebView webView = cachedWebView.get();
        if (webView == null) {
            webView = new WebView(PfCommons.getApplicationContext());
            webView.getSettings().setJavaScriptEnabled(true);
            // Only the weak reference is stored. The caller's returned reference is what keeps the
            // view alive.
            cachedWebView = new WeakReference<WebView>(webView);
        }
        return webView;
    }

    /**
     * Synchronize the data from server.<br>
     * <br>
     * There are 3 callbacks
     * 1. onSuccess<br>
     * 2. onFailure<br>
     * 3. progress<br>
     * <br>
     *
     * So that the progress of task can be traced.
     *
     * @param recommendationType the recommendation type
     * @param callback the callback
     * @return a cancelable that can be used to cancel synchronizing data
     */
    public Cancelable syncServer(RecommendationType recommendationType, SyncServerCallback callback) {
        // The license check runs before the handler lookup. An unlicensed type therefore fails
        // with UnsupportedOperationException even when its handler is also unavailable.
        Objects.requireNonNull(recommendationType, "type can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        if (recommendationType.isUnlicensed()) {
            // The failure goes through PfCommons.post instead of being called inline. The
            // cancelable is returned before onFailure is invoked.
            PfCommons.post(() -> callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return DownloadTaskCancelable.NOP;
        }

        // A type is routed only when it matches and its handler reports isAvailable(). A licensed
        // type whose handler is unavailable falls to the IllegalArgumentException branch.
        if (recommendationType == RecommendationType.HAIR_COLOR && HairDyeRecommendationHandler.isAvailable()) {
            return HairDyeRecommendationHandler.getInstance().syncServer(callback);
        } else if (recommendationType == RecommendationType.SKIN_CARE && SkinCare3RecommendationHandler.isAvailable()) {
            return SkinCare3RecommendationHandler.getInstance().syncServer(callback);
        } else if (recommendationType == RecommendationType.SHADE_FINDER && ShadeFinderRecommendationHandler.isAvailable()) {
            return ShadeFinderRecommendationHandler.getInstance().syncServer(callback);
        } else if (recommendationType == RecommendationType.HAIR_CARE && HairCareRecommendationHandler.isAvailable()) {
            return HairCareRecommendationHandler.getInstance().syncServer(callback);
        } else {
            PfCommons.post(() -> callback.onFailure(new IllegalArgumentException("Unsupported type=" + recommendationType)));
        }

        // Reached only after the unsupported-type failure has been posted. Cancelling this NOP has
        // no effect on anything.
        return DownloadTaskCancelable.NOP;
    }

    /**
     * Get the survey view by type async.<br>
     * <br>
     * This method must be called on the main thread.
     * 
     * @param type one of {@link RecommendationType#HAIR_COLOR}, {@link RecommendationType#SKIN_CARE} or {@link RecommendationType#HAIR_CARE}
     * @param callback the callback
     */
    public void getSurveyView(RecommendationType type, GetSurveyViewCallback callback) {
        // The main-thread assertion comes before the null checks, so a call off the main thread
        // fails even with valid arguments.
        Threads.assertMainThread();
        Objects.requireNonNull(type, "type can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        if (type.isUnlicensed()) {
            PfCommons.post(() -> callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        if (type == RecommendationType.HAIR_COLOR && HairDyeRecommendationHandler.isAvailable()) {
            HairDyeRecommendationHandler.getInstance().getSurveyView(callback);
        } else if (type == RecommendationType.SKIN_CARE && SkinCare3RecommendationHandler.isAvailable()) {
            SkinCare3RecommendationHandler.getInstance().getSurveyView(callback);
        } else if (type == RecommendationType.HAIR_CARE && HairCareRecommendationHandler.isAvailable()) {
            HairCareRecommendationHandler.getInstance().getSurveyView(callback);
        } else {
            PfCommons.post(() -> callback.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
        }
    }

    /**
     * Get the survey form in async.<br>
     * <br>
     * Please note that this api is for {@link RecommendationType#SKIN_CARE}, If you are working with
     * {@link RecommendationType#HAIR_COLOR} or {@link RecommendationType#HAIR_CARE},
     * please dive into {@link #getSurveyView(RecommendationType, GetSurveyViewCallback)} <p><br>
     *
     * @param type the type
     * @param callback the callback
     */
    public void getSurveyForm(RecommendationType type, GetSurveyFormCallback callback) {
        Objects.requireNonNull(type, "type can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        if (type.isUnlicensed()) {
            PfCommons.post(() -> callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        // SKIN_CARE is the only type routed here. Every other licensed type gets
        // IllegalArgumentException.
        if (type == RecommendationType.SKIN_CARE && SkinCare3RecommendationHandler.isAvailable()) {
            SkinCare3RecommendationHandler.getInstance().getSurveyForm(callback);
        } else {
            PfCommons.post(() -> callback.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
        }
    }

    /**
     * Gets the recommended products.
     *
     * @param <T> the type parameter
     * @param type the type
     * @param recommendationData the recommendation data
     * @param callback the callback
     */
    public <T> void getRecommendedProducts(RecommendationType type, RecommendationData recommendationData, GetRecommendedProductsCallback<T> callback) {
        // recommendationData is not null-checked here and is passed to the chosen handler as
        // given.
        Objects.requireNonNull(type, "type can't be null");
        Objects.requireNonNull(callback, "callback can't be null");
        if (type.isUnlicensed()) {
            PfCommons.post(() -> callback.onFailure(new UnsupportedOperationException("Doesn't have a valid license.")));
            return;
        }

        if (type == RecommendationType.HAIR_COLOR && HairDyeRecommendationHandler.isAvailable()) {
            HairDyeRecommendationHandler.getInstance().getRecommendedProducts(recommendationData, callback);
        } else if (type == RecommendationType.SKIN_CARE && SkinCare3RecommendationHandler.isAvailable()) {
            SkinCare3RecommendationHandler.getInstance().getRecommendedProducts(recommendationData, callback);
        } else if (type == RecommendationType.SHADE_FINDER && ShadeFinderRecommendationHandler.isAvailable()) {
            ShadeFinderRecommendationHandler.getInstance().getRecommendedProducts(recommendationData, callback);
        } else if (type == RecommendationType.HAIR_CARE && HairCareRecommendationHandler.isAvailable()) {
            HairCareRecommendationHandler.getInstance().getRecommendedProducts(recommendationData, callback);
        } else {
            PfCommons.post(() -> callback.onFailure(new IllegalArgumentException("Unsupported type=" + type)));
        }
    }

    /**
     * Clear all Recommendation data.<br>
     * <br>
     * Callback will be invoked on main thread.
     *
     * @param callback the callback
     */
    public void clearAll(ClearAllCallback callback) {
        Objects.requireNonNull(callback, "callback can't be null");

        Log.d("RecommendationHandler", "[clearAll] start");

        // Only available handlers contribute a Completable. If none are available, the list is
        // empty, concat completes at once, and onSuccess is still called.
        ImmutableList.Builder<Completable> builder = ImmutableList.builder();
        if (HairDyeRecommendationHandler.isAvailable()) {
            builder.add(HairDyeRecommendationHandler.getInstance().clearAll());
        }
        if (SkinCare3RecommendationHandler.isAvailable()) {
            builder.add(SkinCare3RecommendationHandler.getInstance().clearAll());
        }
        if (ShadeFinderRecommendationHandler.isAvailable()) {
            builder.add(ShadeFinderRecommendationHandler.getInstance().clearAll());
        }
        if (HairCareRecommendationHandler.isAvailable()) {
            builder.add(HairCareRecommendationHandler.getInstance().clearAll());
        }
        // concat subscribes to the clears one after another, in the order they were added. The
        // first error stops the chain, so handlers after it are not cleared. observeOn makes both
        // callbacks run on the main thread. The returned subscription is not kept, so a started
        // clear cannot be cancelled from here.
        Completable.concat(builder.build()).observeOn(AndroidSchedulers.mainThread()).subscribe(new CallbackCompletableObserver(e -> {
            Log.e("RecommendationHandler", "[clearAll] failed", e);
            callback.onFailure(e);
        }, () -> {
            Log.d("RecommendationHandler", "[clearAll] succeeded");
            callback.onSuccess();
        }));
    }

    /**
     * The SyncServerCallback.
     */
    public interface SyncServerCallback extends EventPublisher.Subscriber {
        /**
         * On success.
         */
        void onSuccess();

        /**
         * On failure.
         *
         * @param throwable the throwable
         */
        void onFailure(Throwable throwable);

        /**
         * Progress.
         *
         * @param progress the progress
         */
        void progress(double progress);
    }

    /**
     * GetSurveyViewCallback for {@link RecommendationHandler#getSurveyView(RecommendationType, GetSurveyViewCallback)}.
     */
    public interface GetSurveyViewCallback {
        /**
         * On success.
         *
         * @param surveyView a non-null survey view
         */
        void onSuccess(SurveyView surveyView);

        /**
         * Receives the license, unsupported-type or handler error for getSurveyView.
         */
        void onFailure(Throwable throwable);
    }

    /**
     * GetSurveyFormCallback for {@link RecommendationHandler#getSurveyForm(RecommendationType, GetSurveyFormCallback)}.
     */
    public interface GetSurveyFormCallback {
        /**
         * On success.
         *
         * @param surveyForm a non-null survey form
         */
        void onSuccess(SurveyForm surveyForm);

        /**
         * Receives the license, unsupported-type or handler error for getSurveyForm.
         */
        void onFailure(Throwable throwable);
    }

    /**
     * GetRecommendedProductsCallback for {@link RecommendationHandler#getRecommendedProducts(RecommendationType, RecommendationData, GetRecommendedProductsCallback)}.
     *
     * @param <T> the type parameter
     */
    public interface GetRecommendedProductsCallback<T> {

        /**
         * On success.
         *
         * @param products the recommended product items
         */
        void onSuccess(List<T> products);

        /**
         * Receives the license, unsupported-type or handler error for getRecommendedProducts.
         */
        void onFailure(Throwable throwable);
    }

    /**
     * The ClearAllCallback.
     */
    public interface ClearAllCallback {
        /**
         * On success.
         */
        void onSuccess();

        /**
         * On failure.
         *
         * @param throwable the throwable
         */
        void onFailure(Throwable throwable);
    }


    /**
     * Groups one sync's cancelable, its progress publisher and its work.
     */
    static class SyncingTask {
        final DownloadTaskCancelable cancelable;
        final Disposable disposable;
        final Completable completable;
        final EventPublisher eventPublisher;

        SyncingTask(DownloadTaskCancelable cancelable, EventPublisher eventPublisher, Completable completable) {
            this.cancelable = cancelable;
            this.completable = completable;
            this.eventPublisher = eventPublisher;
            // Disposing this Disposable cancels the cancelable. Disposables.fromAction runs the
            // action at most once, so repeated dispose calls cancel only once.
            disposable = Disposables.fromAction(cancelable::cancel);
        }
    }

    /**
     * Private so the Singleton holder below is the only source of an instance.
     */
    private RecommendationHandler() {}

    /**
     * Holder idiom. The instance is created on first getInstance call, and the JVM's class
     * initialization makes that creation thread-safe without locking.
     */
    private static final class Singleton {
        static final RecommendationHandler instance = new RecommendationHandler();
    }
}
