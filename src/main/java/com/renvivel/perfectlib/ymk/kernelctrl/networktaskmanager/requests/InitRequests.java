/*
 * Builds a RequestTask builder for the init call at the given domain. Its provider makes the
 * request and adds the shared header parameters, and the appender adds the language. Its parser
 * turns the reply text into an InitResponse.
 */
package com.renvivel.perfectlib.ymk.kernelctrl.networktaskmanager.requests;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.utility.HttpRequest;
import com.renvivel.common.utility.Unchecked;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.HttpRequestProviderAppender;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.NetworkManager;
import com.renvivel.perfectlib.ymk.kernelctrl.networkmanager.task.InitResponse;

/**
 * The init request: the SDK's licence check at one of its init domains.
 */
public final class InitRequests {
    private InitRequests() {
    }

    public static RequestTask.Builder<InitResponse> initRequestBuilder(String domain, boolean cacheEnabled) {
        return new RequestTask.Builder<>(
                new HttpRequestProviderAppender(() -> {
                    // The provider makes a new request each time it is called.
                    final HttpRequest request = new HttpRequest(domain + "/service/init");
                    NetworkManager.appendHeaderInfos(request);
                    return request;
                }),
                s -> {
                    try {
                        return new InitResponse(s);
                    } catch (Throwable e) {
                        // Any parse failure, checked exceptions included, is rethrown as whatever
                        // Unchecked.of makes of it.
                        throw Unchecked.of(e);
                    }
                });
    }
}
