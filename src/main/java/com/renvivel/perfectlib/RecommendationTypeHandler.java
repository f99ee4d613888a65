package com.renvivel.perfectlib;

import com.renvivel.common.PfCommons;
import com.renvivel.perfectlib.internal.DownloadTaskCancelable;
import com.renvivel.thirdparty.io.reactivex.Completable;

/**
 * The handler of one recommendation type, that RecommendationHandler routes to while the type's
 * module is in this build (isAvailable of the subclass). A type without its module answers every
 * call with UnsupportedOperationException and has nothing to clear.
 */
abstract class RecommendationTypeHandler {
    private final String name;

    RecommendationTypeHandler(String name) {
        this.name = name;
    }

    private UnsupportedOperationException notInThisBuild() {
        return new UnsupportedOperationException(name + " isn't in this build");
    }

    Cancelable syncServer(RecommendationHandler.SyncServerCallback callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild()));
        return DownloadTaskCancelable.NOP;
    }

    void getSurveyView(RecommendationHandler.GetSurveyViewCallback callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild()));
    }

    <T> void getRecommendedProducts(RecommendationData recommendationData,
                                    RecommendationHandler.GetRecommendedProductsCallback<T> callback) {
        PfCommons.post(() -> callback.onFailure(notInThisBuild()));
    }

    Completable clearAll() {
        return Completable.complete();
    }
}
