package com.renvivel.perfectlib.ymk.kernelctrl.networkmanager;

import com.renvivel.common.network.RequestTask;
import com.renvivel.common.utility.HttpRequest;

/**
 * Makes a request with the given provider and appends the language the reply is to be in.
 */
public final class HttpRequestProviderAppender implements RequestTask.RequestProvider {
    private final RequestTask.RequestProvider provider;

    public HttpRequestProviderAppender(RequestTask.RequestProvider provider) {
        this.provider = provider;
    }

    @Override
    public HttpRequest get() {
        final HttpRequest request = provider.get();
        request.addPara("lang", Value.getLanguage());
        return request;
    }
}
