/*
 * Holds the presentation rules of a form: footer, layouts, numbering flag, sub-questions, pages,
 * display conditions, exit points, conditional post-question texts and formatting hints.
 * Conditions also get an index, conditionsMap, keyed by question name. The public constructor
 * builds that index at once. The Parcel constructor leaves it null, and getConditionsMap builds it
 * on first use. The index is not parcelled; only the raw conditions array is written and rebuilt
 * from it.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FormStyle implements Parcelable {

	private String footer;
	@SerializedName("conditions")
	private SurveyCondition[] conditions;

	@SerializedName("exit_points")
	private List<SurveyExitPoint> exitPoints = new ArrayList<>();

	@SerializedName("conditional_post_question_texts")
	private List<SurveyConditionalPostQuestionText> conditionalPostQuestionTexts = new ArrayList<>();

	@SerializedName("question_formatting_hints")
	private List<SurveyQuestionFormattingHint> questionFormattingHints = new ArrayList<>();

	private Layout[] layouts;

	@SerializedName("field_numbers")
	private boolean fieldNumbers;

	@SerializedName("sub_questions")
	private SubQuestion[] subQuestions;

	private Page[] pages;

	/**
	 * Derived from conditions and never parcelled; null means the index has not been built yet.
	 */
	private Map<String, List<SurveyCondition>> conditionsMap = null;

	public FormStyle(String footer, Layout[] layouts, boolean fieldNumbers, SubQuestion[] subQuestions,
					 Page[] pages, SurveyCondition[] conditions, List<SurveyExitPoint> exitPoints,
					 List<SurveyConditionalPostQuestionText> conditionalPostQuestionTexts,
					 List<SurveyQuestionFormattingHint> questionFormattingHints) {
		this.footer = footer;
		this.layouts = layouts;
		this.fieldNumbers = fieldNumbers;
		this.subQuestions = subQuestions;
		this.pages = pages;
		this.conditions = conditions;
		this.exitPoints = exitPoints;
		this.conditionalPostQuestionTexts = conditionalPostQuestionTexts;
		this.questionFormattingHints = questionFormattingHints;
		// Built here so a constructed object answers getConditionsMap without any later work.
		populateConditionsMap();
	}

	/**
	 * Groups conditions by getQuestion() and keeps array order within each list; for example,
	 * [A(q1), B(q2), C(q1)] gives {q1: [A, C], q2: [B]}. Null conditions give an empty map.
	 */
	private void populateConditionsMap() {
		// A fresh map replaces the old one, so calling this again drops any earlier index instead
		// of adding to it.
		conditionsMap = new HashMap<>();
		if (conditions == null) {
			return;
		}
		for (SurveyCondition condition : conditions) {
			if (!conditionsMap.containsKey(condition.getQuestion())) {
				conditionsMap.put(condition.getQuestion(), new ArrayList<SurveyCondition>());
			}

			List<SurveyCondition> conditionList = conditionsMap.get(condition.getQuestion());

			if(conditionList != null){
				//adding the condition to the right list
				conditionList.add(condition);
			}
		}
	}


	public String getFooter() {
		return footer;
	}

	public SurveyCondition[] getConditions() {
		return conditions;
	}

	public List<SurveyExitPoint> getExitPoints() {
		return exitPoints;
	}

	public List<SurveyConditionalPostQuestionText> getConditionalPostQuestionTexts() {
		return conditionalPostQuestionTexts;
	}

	public List<SurveyQuestionFormattingHint> getQuestionFormattingHints() {
		return questionFormattingHints;
	}

	public Layout[] getLayouts() {
		return layouts;
	}

	public boolean isFieldNumbers() {
		return fieldNumbers;
	}

	public SubQuestion[] getSubQuestions() {
		return subQuestions;
	}

	public Page[] getPages() {
		return pages;
	}

	/**
	 * Makes it possible to get the conditions from one question
	 *
	 * @return map of all the conditions keyed by question in the form
	 */
	public Map<String, List<SurveyCondition>> getConditionsMap() {
		// Objects made from a parcel reach this with a null map, so the first call builds it from
		// the restored conditions.
		if (conditionsMap == null) {
			populateConditionsMap();
		}
		// The cached map itself is returned, so changes a caller makes to it show up in later
		// calls.
		return conditionsMap;
	}

	// Parcelable
	// -----------------------------------------------
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Order: footer, layouts, numbering byte, sub-questions, pages, conditions, then the three
	 * lists; the Parcel constructor reads them back in exactly this order.
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.footer);
		dest.writeTypedArray(this.layouts, flags);
		dest.writeByte(this.fieldNumbers ? (byte) 1 : (byte) 0);
		dest.writeTypedArray(this.subQuestions, flags);
		dest.writeTypedArray(this.pages, flags);
		dest.writeTypedArray(this.conditions, flags);
		dest.writeTypedList(this.exitPoints);
		dest.writeTypedList(this.conditionalPostQuestionTexts);
		dest.writeTypedList(this.questionFormattingHints);
	}

	protected FormStyle(Parcel in) {
		this.footer = in.readString();
		this.layouts = in.createTypedArray(Layout.CREATOR);
		this.fieldNumbers = in.readByte() != 0;
		this.subQuestions = in.createTypedArray(SubQuestion.CREATOR);
		this.pages = in.createTypedArray(Page.CREATOR);
		this.conditions = in.createTypedArray(SurveyCondition.CREATOR);
		// Typed lists come back as new ArrayLists built with each element type's CREATOR.
		this.exitPoints = in.createTypedArrayList(SurveyExitPoint.CREATOR);
		this.conditionalPostQuestionTexts = in.createTypedArrayList(SurveyConditionalPostQuestionText.CREATOR);
		this.questionFormattingHints = in.createTypedArrayList(SurveyQuestionFormattingHint.CREATOR);
	}

	public static final Parcelable.Creator<FormStyle> CREATOR = new Parcelable.Creator<FormStyle>() {
		public FormStyle createFromParcel(Parcel source) {
			return new FormStyle(source);
		}

		public FormStyle[] newArray(int size) {
			return new FormStyle[size];
		}
	};
}
