package com.renvivel.perfectlib;

/**
 * How a survey question is answered.
 */
public enum SurveyQuestionType {
    /** One option is picked. */
    SINGLE_CHOICE("radiogroup"),
    /** Any number of options, between the question's minimum and maximum, are picked. */
    MULTIPLE_CHOICE("checkbox"),
    /** A type this SDK doesn't know. */
    UNKNOWN(""),
    ;

    private final String type;

    SurveyQuestionType(String type) {
        this.type = type;
    }

    /**
     * Matches the form's element type; anything else is UNKNOWN.
     */
    static SurveyQuestionType of(String type) {
        for (SurveyQuestionType value : values()) {
            if (value.type.equals(type)) {
                return value;
            }
        }
        return UNKNOWN;
    }
}
