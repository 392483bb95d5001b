/*
 * Declares a top-level string constant, compiled into the class SurveyQuestionFormattingHintKt.
 */
@file:JvmName("SurveyQuestionFormattingHintKt")

package com.dorlezo.transplantbuddy.tasks.survey.models

const val BINARY_CHOICE = "binary-choice"
