/*
 * Ignores its input and returns Optional.absent(); SingleToOptionalMapper uses it to replace an
 * error.
 */
package com.renvivel.common.rx;

import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

final class AbsentOptionalFunction implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        return Optional.absent();
    }
}
