package com.renvivel.perfectlib;

import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.thirdparty.io.reactivex.Completable;

/**
 * The handler of one recommendation type, that RecommendationHandler routes to while the type's
 * module is in this build (isAvailable of the subclass). What a type doesn't override it answers
 * with UnsupportedOperationException; a type has nothing to clear unless it keeps something.
 */
abstract class RecommendationTypeHandler {
    private final String name;

    RecommendationTypeHandler(String name) {
        this.name = name;
    }

    private UnsupportedOperationException notInThisBuild(String what) {
        return new UnsupportedOperationException(name + " has no " + what + " in this build");
    }

    Cancelable syncServer(RecommendationHandler.SyncServerCallback callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild("server sync")));
        return DownloadTaskCancelable.NOP;
    }

    void getSurveyView(RecommendationHandler.GetSurveyViewCallback callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild("survey view")));
    }

    <T> void getRecommendedProducts(RecommendationData recommendationData,
                                    RecommendationHandler.GetRecommendedProductsCallback<T> callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild("recommendation")));
    }

    Completable clearAll() {
        return Completable.complete();
    }
}
