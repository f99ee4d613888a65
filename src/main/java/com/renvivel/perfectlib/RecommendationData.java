package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import com.renvivel.thirdparty.com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * What a recommendation is asked for: the user's answers to a survey, one per question of the
 * form, in the form's question order (a skipped question gets an answer with no options).
 */
public final class RecommendationData {
    final List<SurveyAnswer> answers;

    public RecommendationData(@NonNull final List<SurveyAnswer> answers) {
        this.answers = ImmutableList.copyOf(answers);
    }
}
