package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import com.renvivel.common.gson.GsonHelper;
import com.renvivel.common.java7.Objects;
import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;
import com.renvivel.thirdparty.com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * User's answer from survey.
 */
public final class SurveyAnswer {
    /**
     * Exactly one of text and list is non-null; each constructor sets one and nulls the other.
     */
    private final String text;
    private final List<String> list;

    /**
     * Create a user's answer data from the selected options.
     *
     * @param optionIds user's selected option IDs
     */
    public SurveyAnswer(@NonNull final List<String> optionIds) {
        // The copy keeps later changes to the caller's list out of the answer. Null IDs are
        // rejected.
        this.list = ImmutableList.copyOf(optionIds);
        this.text = null;
    }

    SurveyAnswer(@NonNull final String text) {
        this.text = Objects.requireNonNull(text);
        this.list = null;
    }

    // option IDs are serialized as a JSON array, otherwise the raw text is used
    String toPayload() {
        return list != null ? GsonHelper.GSON.toJson(
                list,
                new TypeToken<List<String>>() {
                }.getType()) : text;
    }
}
