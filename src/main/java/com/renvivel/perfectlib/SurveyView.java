/*
 * Hosts a full-size WebView whose page talks to native code through one bridge object registered
 * as "control". The page calls action with a name and a JSON string. Load notifications make the
 * view call back into the page with the current locale. Submit notifications have one field parsed
 * off the main thread and delivered to the Callback as a SurveyAnswer, a back request becomes
 * onCancel, and event messages are forwarded as WebPageEvents. The callback field is read when a
 * result is delivered, so a callback set later still receives pending answers.
 */
package com.renvivel.perfectlib;

import android.content.Context;
import android.util.Pair;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.renvivel.common.PfCommons;
import com.renvivel.common.utility.Log;
import com.renvivel.perfectlib.internal.WebPageEvent;
import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.android.schedulers.AndroidSchedulers;
import com.renvivel.thirdparty.io.reactivex.functions.Consumer;
import com.renvivel.thirdparty.io.reactivex.internal.observers.ConsumerSingleObserver;
import com.renvivel.thirdparty.io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A view that creates and manages a web view to render a survey.
 */
public final class SurveyView extends FrameLayout {
    /**
     * Field initializers run right after super(context) and before webView = createWebView(), so
     * bridge is already set when it is registered.
     */
    private final Object bridge = new Object() {
        // Only methods with this annotation can be called from page script. The WebView invokes it
        // on a background thread, so the paths that touch the WebView or the callback hand work to
        // another thread first.
        @JavascriptInterface
        public void action(final String action, final String jsonData) {
            // Action names match case-insensitively; a name that matches no branch falls through
            // and is ignored.
            if ("event".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "event");
                sendEvent(jsonData);
            } else if ("cosmeticSurveyLoaded".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "cosmeticSurveyLoaded");

                // Built on the bridge thread: the PerfectLib locale code is placed between single
                // quotes inside the script text, and acceptExtraInfo is always true.
                final String jsCode = "initCosmeticSurvey(JSON.stringify({ locale: '" + PerfectLib.getLocaleCode() + "',  acceptExtraInfo: true}));";
                // WebView methods must run on the UI thread, so the script is evaluated in a
                // posted Runnable; the null result callback discards whatever the script returns.
                PfCommons.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(jsCode, null);
                    }
                });
            } else if ("submitCosmeticSurvey".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "submitCosmeticSurvey");
                // Parsing inside the Single turns a malformed payload or a missing surveyResult
                // key into a JSONException at the error consumer instead of a throw on the bridge
                // thread.
                Single.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws JSONException {
                        final JSONObject jsonObject = new JSONObject(jsonData);
                        return jsonObject.getString("surveyResult");
                    }
                })
                        .subscribeOn(Schedulers.io())                                               // run json parsing in background thread
                        .observeOn(AndroidSchedulers.mainThread())                                  // callback on main thread
                        .subscribe(new ConsumerSingleObserver<>(new Consumer<String>() {            // handle success (not null) & failed case
                            @Override
                            public void accept(final String surveyResult) {
                                Log.d("SurveyView", "submitCosmeticSurvey surveyResult=" + surveyResult);
                                // The package-private String constructor keeps the raw text, so
                                // toPayload later returns surveyResult unchanged.
                                callback.onSubmit(new SurveyAnswer(surveyResult));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable error) {
                                Log.e("SurveyView", "submitCosmeticSurvey failed", error);
                                // Parse failures reach the callback as onFailure on the main
                                // thread.
                                callback.onFailure(error);
                            }
                        }));
            } else if ("surveyLoaded".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "surveyLoaded");

                // Same handshake as the cosmetic branch, but the page function called is
                // initSurvey.
                final String jsCode = "initSurvey(JSON.stringify({ locale: '" + PerfectLib.getLocaleCode() + "',  acceptExtraInfo: true}));";
                PfCommons.post(new Runnable() {
                    @Override
                    public void run() {
                        webView.evaluateJavascript(jsCode, null);
                    }
                });
            } else if ("submitSurvey".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "submitSurvey");
                Single.fromCallable(new Callable<String>() {
                    @Override
                    public String call() throws JSONException {
                        final JSONObject jsonObject = new JSONObject(jsonData);
                        // optionIds is read with getString, so the answer is built from text, not
                        // from a list of IDs; a missing key fails the same way as in the cosmetic
                        // branch.
                        return jsonObject.getString("optionIds");
                    }
                })
                        .subscribeOn(Schedulers.io())                                               // run json parsing in background thread
                        .observeOn(AndroidSchedulers.mainThread())                                  // callback on main thread
                        .subscribe(new ConsumerSingleObserver<>(new Consumer<String>() {            // handle success (not null) & failed case
                            @Override
                            public void accept(final String surveyResult) {
                                Log.d("SurveyView", "submitSurvey surveyResult=" + surveyResult);
                                callback.onSubmit(new SurveyAnswer(surveyResult));
                            }
                        }, new Consumer<Throwable>() {
                            @Override
                            public void accept(final Throwable error) {
                                Log.e("SurveyView", "submitSurvey failed", error);
                                callback.onFailure(error);
                            }
                        }));
            } else if ("backToPreviousPage".equalsIgnoreCase(action)) {
                Log.d("SurveyView", "backToPreviousPage");
                // Posted like the load handshakes, so onCancel is not called from the bridge
                // thread.
                PfCommons.post(new Runnable() {
                    @Override
                    public void run() {
                        Log.i("SurveyView", "backToPreviousPage");
                        callback.onCancel();
                    }
                });
            }
        }

        // parseJsParams gives the event name and parameter map as a Pair; when it returns null,
        // nothing is sent.
        private void sendEvent(final String message) {
            final Pair result = WebPageEvent.parseJsParams(message);
            if (result != null) {
                new WebPageEvent.Builder((String) result.first, (Map) result.second).send();
            }
        }
    };

    /**
     * Never null: it starts as NOP and setCallback maps null back to NOP, so the bridge calls it
     * without checks.
     */
    Callback callback = Callback.NOP;
    /**
     * Assigned once in the constructor; the bridge's posted Runnables read it only after the page
     * has loaded and called back.
     */
    final WebView webView;

    SurveyView(final Context context) {
        super(context);
        webView = createWebView();
    }

    private WebView createWebView() {
        // create web view with the JavaScript bridge
        final WebView webView = new WebView(getContext());
        // JavaScript must be on for the page to run at all and reach the bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        // Page script reaches the bridge as the global control, for example
        // control.action('submitSurvey', json).
        webView.addJavascriptInterface(bridge, "control");
        // -1 is MATCH_PARENT, so the WebView fills this FrameLayout in both directions.
        addView(webView, new FrameLayout.LayoutParams(-1, -1));
        return webView;
    }

    WebView getWebView() {
        return webView;
    }

    /**
     * Sets callback to get notified when the survey is submitted, canceled or encounters error.
     *
     * @param callback callback
     */
    public void setCallback(@Nullable final Callback callback) {
        // Replacing the callback also affects submissions still being parsed, because their
        // observers read the field when they fire.
        this.callback = callback == null ? Callback.NOP : callback;
    }

    /**
     * The callback to get notified the survey has been submitted or encounters error.
     */
    public interface Callback {
        /**
         * A callback that does nothing.
         */
        @NonNull
        Callback NOP = new Callback() {
            @Override
            public void onSubmit(@NonNull final SurveyAnswer answer) {
            }

            @Override
            public void onCancel() {
            }

            @Override
            public void onFailure(@NonNull final Throwable error) {
            }
        };

        /**
         * Notifies that user's answer has been collected.
         *
         * @param answer user's answer data
         */
        void onSubmit(@NonNull SurveyAnswer answer);

        /**
         * Notifies that the user canceled this survey.
         */
        void onCancel();

        /**
         * Notifies that fatal error encountered.
         *
         * @param error reason
         */
        void onFailure(@NonNull Throwable error);
    }
}
