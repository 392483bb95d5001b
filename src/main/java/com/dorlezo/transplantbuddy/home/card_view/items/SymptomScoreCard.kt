/*
 * Card holding a symptom name and its score text, which defaults to a dash.
 */
package com.dorlezo.transplantbuddy.home.card_view.items

class SymptomScoreCard @JvmOverloads constructor(
    var symptomName: String,
    var symptomScore: String = "-"
) : HomeCardItem
