/*
 * Wraps each item in a present Optional; Optional.of rejects null with a NullPointerException.
 */
package com.renvivel.common.rx;

import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

final class OptionalWrapFunction implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        return Optional.of(obj);
    }
}
