package com.renvivel.perfectlib;

import java.util.List;

/**
 * A survey to show the user, with its texts in the user's language.
 */
public interface SurveyForm {
    String getTitle();

    String getPreviousButtonText();

    String getNextButtonText();

    String getDoneButtonText();

    String getQuestionText();

    List<SkinCareSurveyForm.Question> getQuestions();
}
