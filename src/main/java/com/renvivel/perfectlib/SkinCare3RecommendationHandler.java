/*
 * Serves the skin care recommendation type through two server services, both sent with the
 * configured survey and setting ids. syncServer and getSurveyForm go through fetchSurvey, which
 * stores the survey page as JSON in the preference store. getSurveyForm reuses that stored page
 * and fetches only when nothing is stored. getRecommendedProducts sends the answers and returns
 * the product GUIDs from the reply. clearAll deletes the stored page, so the next getSurveyForm
 * fetches it again. All network work runs on the io scheduler, and every callback runs on the main
 * thread.
 */
package com.renvivel.perfectlib;

import com.renvivel.common.PfCommons;
import com.renvivel.common.network.RequestTask;
import com.renvivel.common.network.ResponseConverter;
import com.renvivel.common.utility.EventPublisher;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.perfectlib.internal.ModuleConfig;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.GsonBaseResponse;
import com.renvivel.perfectlib.ymk.kernelctrl.preference.PreferenceStore;
import com.renvivel.perfectlib.ymk.utility.networkcache.Factory;
import com.renvivel.thirdparty.com.google.gson.JsonArray;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;
import com.renvivel.thirdparty.io.reactivex.Completable;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Collections;
import java.util.List;

/**
 * The skin care type of RecommendationHandler: the survey of the configured survey id
 * (Configuration.setSkinCareRecommendationId), synced from the server and kept, and the products
 * that the server recommends for the user's answers under the configured setting id.
 */
final class SkinCare3RecommendationHandler extends RecommendationTypeHandler {
    private static final String TAG = "SkinCare3RecommendationHandler";
    /** The synced survey page (its JSON), kept until clearAll. */
    private static final String SURVEY_KEY = "SKIN_CARE_SURVEY";
    private static final SkinCare3RecommendationHandler INSTANCE = new SkinCare3RecommendationHandler();

    private SkinCare3RecommendationHandler() {
        super("Skin care recommendation");
    }

    static boolean isAvailable() {
        return ModuleConfig.SUPPORT_SKIN_CARE_3;
    }

    static SkinCare3RecommendationHandler getInstance() {
        return INSTANCE;
    }

    /** The survey page of the server's reply. */
    static final class SurveyResponse extends GsonBaseResponse {
        /**
         * Gson fills this from the reply; it stays null if the reply has no page.
         */
        final SkinCareSurveyForm.Page page = null;
    }

    /** The recommended products (their GUIDs, best first) of the server's reply. */
    static final class RecommendationResponse extends GsonBaseResponse {
        /**
         * The default is an empty list, so a missing products entry most likely reaches the
         * callback as an empty list.
         */
        final List<String> products = Collections.emptyList();
    }

    /** A request to the service named, with the configured survey and setting ids and the given parameters. */
    private static final class Request<R> extends Factory.Builder<R> {
        private final String service;
        private final TypeToken<R> type;
        private final String[] params;

        Request(String service, TypeToken<R> type, String... params) {
            this.service = service;
            this.type = type;
            this.params = params;
        }

        @Override
        public Single<R> build() {
            return buildNetworkSingle(new RequestTask.Builder<>(new HttpRequestProviderAppender(() -> {
                // The request is built inside the provider, so the domain and the configured ids
                // are read when the request is sent, not when the Request is created.
                final HttpRequest request = new HttpRequest(NetworkManager.getUriDomain() + "/service/" + service);
                NetworkManager.appendHeaderInfos(request);
                request.addPara("surveyid", PerfectLib.configuration.skinCareSurveyId);
                request.addPara("settingid", PerfectLib.configuration.skinCareSettingId);
                // The params are read as name and value pairs; a trailing name without a value is
                // skipped. For example, {"answers", "[...]"} adds one parameter.
                for (int i = 0; i + 1 < params.length; i += 2) {
                    request.addPara(params[i], params[i + 1]);
                }
                return request;
            }), new ResponseConverter.GsonConverter<>(GsonBaseResponse.GSON, type)));
        }
    }

    private static Single<SkinCareSurveyForm.Page> fetchSurvey() {
        return new Request<>("getSkinCareSurvey", new TypeToken<SurveyResponse>() {}).build()
                .map(response -> {
                    // The page is stored before it is passed on, so later getSurveyForm calls can
                    // use it without the network.
                    PreferenceStore.getInstance().putString(SURVEY_KEY, GsonBaseResponse.GSON.toJson(response.page));
                    return response.page;
                });
    }

    /** Fetches the survey and keeps it; progress goes from 0 to 1. */
    @Override
    Cancelable syncServer(RecommendationHandler.SyncServerCallback callback) {
        final DownloadTaskCancelable cancelable = new DownloadTaskCancelable("skinCareSyncServer");
        final RecommendationHandler.SyncingTask task = new RecommendationHandler.SyncingTask(cancelable, new EventPublisher(),
                fetchSurvey().ignoreElement());
        // Progress 0 is posted before the fetch is subscribed, so the caller sees it before any
        // result.
        PfCommons.post(() -> callback.progress(0));
        task.completable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    // A canceled sync gets no progress(1) or onSuccess; a failure is still
                    // reported even after cancel.
                    if (!cancelable.isCanceled()) {
                        callback.progress(1);
                        callback.onSuccess();
                    }
                }, throwable -> {
                    Log.e(TAG, "[syncServer] failed", throwable);
                    callback.onFailure(throwable);
                });
        return cancelable;
    }

    /** The kept survey in the SDK's language; the survey is fetched first when none is kept. */
    void getSurveyForm(RecommendationHandler.GetSurveyFormCallback callback) {
        // The locale is read on the calling thread, before the work moves to the io scheduler.
        final String locale = PerfectLib.getLocaleCode();
        // defer moves the preference read to subscription time, which happens on the io thread.
        Single.defer(() -> {
            final String kept = PreferenceStore.getInstance().getString(SURVEY_KEY, null);
            // A stored page is parsed from its JSON; if none is stored, fetchSurvey fetches the
            // page and stores it too.
            return kept != null ? Single.just(GsonBaseResponse.GSON.fromJson(kept, SkinCareSurveyForm.Page.class)) : fetchSurvey();
        }).map(page -> new SkinCareSurveyForm(page, locale))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, throwable -> {
                    Log.e(TAG, "[getSurveyForm] failed", throwable);
                    callback.onFailure(throwable);
                });
    }

    /** Sends each answer's payload, in question order; the callback gets the products' GUIDs. */
    @Override
    @SuppressWarnings("unchecked")
    <T> void getRecommendedProducts(RecommendationData recommendationData,
                                    RecommendationHandler.GetRecommendedProductsCallback<T> callback) {
        // Each answer's payload goes into the array in list order, which is the order of the
        // form's questions.
        final JsonArray answers = new JsonArray();
        for (SurveyAnswer answer : recommendationData.answers) {
            answers.add(answer.toPayload());
        }
        // The answers go as one JSON array string in the "answers" parameter. The GUID list is
        // returned to the callback as List<T> without being converted.
        new Request<>("getSkinCareRecommendation", new TypeToken<RecommendationResponse>() {}, "answers", answers.toString())
                .build().map(response -> (List<T>) response.products)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(callback::onSuccess, throwable -> {
                    Log.e(TAG, "[getRecommendedProducts] failed", throwable);
                    callback.onFailure(throwable);
                });
    }

    /** Forgets the kept survey. */
    @Override
    Completable clearAll() {
        // fromAction removes the entry only when the Completable is subscribed, not when clearAll
        // is called.
        return Completable.fromAction(() -> PreferenceStore.getInstance().remove(SURVEY_KEY));
    }
}
