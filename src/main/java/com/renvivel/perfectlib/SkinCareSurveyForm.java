/*
 * Builds a read-only, localized view of a survey description. The constructor resolves one
 * language entry for the page, maps every element to a Question, and maps every element option to
 * an Option. Each of these resolves its own entry with the same requested and default codes. Every
 * lookup goes through getLocalized, which tries the requested code first, falls back to the page's
 * default code, and fails construction if neither exists at any level. The public accessors read
 * only the entries chosen at construction, so showing another language means building a new form.
 */
package com.renvivel.perfectlib;

import androidx.annotation.NonNull;

import com.renvivel.common.java7.Objects;
import com.renvivel.perfectlib.ymk.utility.Nulls;
import com.renvivel.thirdparty.com.google.gson.JsonElement;
import com.renvivel.thirdparty.com.google.gson.JsonNull;
import com.renvivel.thirdparty.io.reactivex.Observable;
import com.renvivel.thirdparty.io.reactivex.functions.Function;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class SkinCareSurveyForm implements SurveyForm {
    /**
     * Kept package-visible next to the resolved lang and questions; the getters here read only
     * lang and questions.
     */
    final Page page;
    private final Page.Lang lang;
    private final List<Question> questions;

    SkinCareSurveyForm(final Page page, @NonNull final String languageCode) {
        this.page = Objects.requireNonNull(page);
        Objects.requireNonNull(languageCode, "languageCode can't be null");
        // Converts underscore-style codes to hyphen form before any lookup, so "en_US" becomes
        // "en-US"; the same converted code is passed down to every Question and Option.
        final String language = languageCode.replace('_', '-');
        // The default code comes from the page, not the caller, and a null one stops construction
        // here before any lookup runs.
        final String defaultLanguage = Objects.requireNonNull(page.defLang, "default language code can't be null");
        // Resolves the page-level strings once; the text getters below all read from this entry.
        this.lang = getLocalized(page.langs, language, defaultLanguage);

        // Maps elements in their original order on the calling thread; blockingGet waits for the
        // whole list, and a failed lookup inside any Question constructor ends this constructor
        // with that exception.
        this.questions = Observable.fromIterable(page.elements)
                .map(new Function<Page.Element, Question>() {
                    @Override
                    public Question apply(final Page.Element element) {
                        return new Question(element, language, defaultLanguage);
                    }
                })
                .toList()
                .blockingGet();
    }

    /**
     * Returns the entry for lang when present, else the entry for defaultLang, else fails with a
     * message naming the default code and the map's contents. A key mapped to null counts as
     * absent. For example, with entries only for "en-US" and "fr-FR", a request for "de-DE" with
     * default "en-US" returns the "en-US" entry, but with default "ja-JP" it fails.
     */
    @NonNull
    private static <V> V getLocalized(@NonNull final Map<String, V> map, @NonNull final String lang, @NonNull final String defaultLang) {
        final V val = map.get(lang);
        if (val != null) {
            return val;
        }
        return Objects.requireNonNull(
                map.get(defaultLang),
                "can not get default language '" + defaultLang + "' from " + map);
    }

    @NonNull
    @Override
    public String getTitle() {
        // The chosen entry's field is passed through Nulls.toEmpty to match the @NonNull return;
        // every text getter in this file does the same.
        return Nulls.toEmpty(lang.title);
    }

    @NonNull
    @Override
    public String getPreviousButtonText() {
        return Nulls.toEmpty(lang.prevBtn);
    }

    @NonNull
    @Override
    public String getNextButtonText() {
        return Nulls.toEmpty(lang.nextBtn);
    }

    @NonNull
    @Override
    public String getDoneButtonText() {
        return Nulls.toEmpty(lang.doneBtn);
    }

    @NonNull
    @Override
    public String getQuestionText() {
        return Nulls.toEmpty(lang.question);
    }

    @NonNull
    @Override
    public List<Question> getQuestions() {
        // Returns the list built in the constructor itself, not a copy.
        return questions;
    }

    /**
     * Raw survey data as the constructors consume it: langs maps a language code to page-level
     * text, and elements become questions in list order.
     */
    static final class Page {
        final long surveyId;
        final String title;
        final List<String> allLangs;
        final String defLang;
        final String description;
        final Map<String, Lang> langs;
        final JsonElement setting;
        final List<Element> elements;
        final JsonElement fontMapping;

        /**
         * Starts every field at an empty value or JsonNull. With nothing else set, langs is empty,
         * so building a form from such a page fails in getLocalized.
         */
        Page() {
            this.surveyId = 0L;
            this.title = "";
            this.allLangs = Collections.emptyList();
            this.defLang = "";
            this.description = "";
            this.langs = Collections.emptyMap();
            this.setting = JsonNull.INSTANCE;
            this.elements = Collections.emptyList();
            this.fontMapping = JsonNull.INSTANCE;
        }

        /**
         * One question: type selects the SurveyQuestionType, langs holds its title and description
         * per code, and options holds its choices.
         */
        static final class Element {
            final long id;
            final String type;
            final String title;
            final Map<String, Lang> langs;
            final boolean isRequired;
            final JsonElement minOptions;
            final JsonElement maxOptions;
            final List<Option> options;

            Element() {
                this.id = -1L;
                this.type = "";
                this.title = "";
                this.langs = Collections.emptyMap();
                this.isRequired = false;
                this.minOptions = JsonNull.INSTANCE;
                this.maxOptions = JsonNull.INSTANCE;
                this.options = Collections.emptyList();
            }

            static final class Option {
                final long id;
                final String title;
                final Map<String, Lang> langs;
                final boolean isFreeText;

                /**
                 * With this default, the id -1 becomes the string "-1" in the public Option.
                 */
                Option() {
                    this.id = -1L;
                    this.title = "";
                    this.langs = Collections.emptyMap();
                    this.isFreeText = false;
                }

                static final class Lang {
                    final String title;

                    Lang() {
                        this.title = "";
                    }
                }
            }

            static final class Lang {
                final String title;
                final String description;

                Lang() {
                    this.title = "";
                    this.description = "";
                }
            }
        }

        /**
         * Page-level title, button and question text in one language; distinct from the element
         * and option Lang classes that share this simple name.
         */
        static final class Lang {
            final String title;
            final String prevBtn;
            final String nextBtn;
            final String doneBtn;
            final String question;

            Lang() {
                this.title = "";
                this.prevBtn = "";
                this.nextBtn = "";
                this.doneBtn = "";
                this.question = "";
            }
        }
    }

    /**
     * Public wrapper over one raw option, with its text already resolved for the form's language.
     */
    public static final class Option {
        private final String optionId;
        private final Page.Element.Option.Lang lang;

        Option(final Page.Element.Option option, final String language, final String defaultLanguage) {
            this.optionId = Long.toString(option.id);
            // Each option resolves its own entry, so an option lacking both codes fails the whole
            // form even when the page and question entries exist.
            this.lang = getLocalized(option.langs, language, defaultLanguage);
        }

        @NonNull
        public String getId() {
            return Nulls.toEmpty(optionId);
        }

        @NonNull
        public String getTitle() {
            return Nulls.toEmpty(lang.title);
        }
    }

    public static final class Question {
        private final Page.Element element;
        private final Page.Element.Lang lang;
        private final List<Option> options;

        /**
         * Resolves the element's entry with the page's codes, then builds its options in order the
         * same way the form builds its questions.
         */
        Question(final Page.Element element, final String language, final String defaultLanguage) {
            this.element = element;
            this.lang = getLocalized(element.langs, language, defaultLanguage);
            this.options = Observable.fromIterable(element.options)
                    .map(new Function<Page.Element.Option, Option>() {
                        @Override
                        public Option apply(final Page.Element.Option option) {
                            return new Option(option, language, defaultLanguage);
                        }
                    })
                    .toList()
                    .blockingGet();
        }

        @NonNull
        public SurveyQuestionType getType() {
            // The raw type string goes to SurveyQuestionType.of on every call instead of being
            // resolved once at construction.
            return SurveyQuestionType.of(element.type);
        }

        @NonNull
        public String getTitle() {
            return Nulls.toEmpty(lang.title);
        }

        @NonNull
        public String getDescription() {
            return Nulls.toEmpty(lang.description);
        }

        public boolean isRequired() {
            // Read straight from the raw element; false unless the element data sets it.
            return element.isRequired;
        }

        @NonNull
        public List<Option> getOptions() {
            return options;
        }
    }
}
