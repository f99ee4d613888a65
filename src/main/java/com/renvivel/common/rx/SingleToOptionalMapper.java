package com.renvivel.common.rx;

import com.renvivel.thirdparty.io.reactivex.Single;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

/** Maps a {@link Single} to an Observable of its value wrapped in an Optional, absent on error. */
final class SingleToOptionalMapper implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        // onErrorReturn comes after map, so an error becomes one absent item. The error does not
        // end the stream.
        return ((Single) obj).toObservable().map(new OptionalWrapFunction()).onErrorReturn(new AbsentOptionalFunction());
    }
}
