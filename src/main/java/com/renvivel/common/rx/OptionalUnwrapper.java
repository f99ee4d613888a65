/*
 * Casts its input to a List and each element to Optional, building a new list in the same order.
 */
package com.renvivel.common.rx;

import com.renvivel.thirdparty.com.google.common.base.Optional;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.ArrayList;
import java.util.List;

/** Converts {@code List<Optional<T>>} to {@code List<T> } where the absent in optional is null. */
final class OptionalUnwrapper implements Function {
    @Override
    public final Object apply(Object obj) throws Exception {
        List list = (List) obj;
        List unwrappedList = new ArrayList<>();
        for (Object element : list) {
            Optional option = (Optional) element;
            // For example, [of("a"), absent(), of("c")] becomes ["a", null, "c"], keeping the
            // length so positions still match the sources.
            unwrappedList.add(option.isPresent() ? option.get() : null);
        }

        return unwrappedList;
    }
}
