/*
 * Drives RecommendationHandler's skin-care survey flow over the content server that initializedSdk
 * sets up: first fetching the survey form, then asking for the products that match chosen answers.
 * setUp adds a configuration with a skin-care recommendation id and setting. releaseSdk in
 * tearDown resets the configuration, the enabled functionalities and the state for the next test.
 */
package com.renvivel.perfectlib

import com.renvivel.contentserver.ContentServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecommendationHandlerTest {
    private lateinit var server: ContentServer

    @Before
    fun setUp() {
        server = initializedSdk()
        PerfectLib.configuration = Configuration.builder().setModelPath(PerfectLib.ModelPath.assets(""))
            .setSkinCareRecommendationId("7", "setting-1").build()
    }

    @After
    fun tearDown() = releaseSdk(server)

    /**
     * Wraps the callback result in a Result so that awaitMain has a non-null value to stop on,
     * whether the call succeeds or fails.
     */
    private fun surveyForm(): Result<SurveyForm> {
        var form: Result<SurveyForm>? = null
        RecommendationHandler.getInstance().getSurveyForm(RecommendationType.SKIN_CARE, object : RecommendationHandler.GetSurveyFormCallback {
            override fun onSuccess(surveyForm: SurveyForm) { form = Result.success(surveyForm) }
            override fun onFailure(throwable: Throwable) { form = Result.failure(throwable) }
        })
        return awaitMain { form }
    }

    @Test
    fun skinCareSurveyAnsweredGivesTheProductsOfThePickedOptions() {
        // While SKIN_CARE is not among the enabled functionalities, the request fails with
        // UnsupportedOperationException.
        assertTrue(surveyForm().exceptionOrNull() is UnsupportedOperationException)
        PerfectLib.enabledFunctionalities = setOf(Functionality.SKIN_CARE)

        val form = surveyForm().getOrThrow()
        assertEquals("Your skin", form.title)
        assertEquals(listOf(SurveyQuestionType.SINGLE_CHOICE, SurveyQuestionType.MULTIPLE_CHOICE), form.questions.map { it.type })
        assertEquals(listOf("Dry", "Oily"), form.questions[0].options.map { it.title })

        // One SurveyAnswer per question, in question order, each picking the first option; for the
        // first question that is Dry.
        val answers = RecommendationData(listOf(SurveyAnswer(listOf(form.questions[0].options[0].id)),
            SurveyAnswer(listOf(form.questions[1].options[0].id))))
        var products: Result<List<String>>? = null
        RecommendationHandler.getInstance().getRecommendedProducts(RecommendationType.SKIN_CARE, answers,
            object : RecommendationHandler.GetRecommendedProductsCallback<String> {
                // Named products2 so that it does not shadow the outer products it is stored into.
                override fun onSuccess(products2: List<String>) { products = Result.success(products2) }
                override fun onFailure(throwable: Throwable) { products = Result.failure(throwable) }
            })
        assertEquals(listOf("sku-serum", "sku-cream"), awaitMain { products }.getOrThrow())
    }
}
