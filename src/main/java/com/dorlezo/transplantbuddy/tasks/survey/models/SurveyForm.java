/*
 * Describes one survey form: its fields plus a FormStyle whose conditions decide which questions
 * are shown, and it can be written to and rebuilt from a Parcel. getQuestionFields filters out
 * bookkeeping fields by name. getNextQuestionIndex walks that filtered list, checking each later
 * question's conditions against the answers given so far to pick the next one to show. Both rely
 * on fields and formStyle being non-null.
 */
package com.dorlezo.transplantbuddy.tasks.survey.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SurveyForm implements Parcelable {

    private String name;
    private String description;
    private String[] renders;
    private String[] parses;
    private Field[] fields;

    @SerializedName("form_style")
    private FormStyle formStyle;

    /**
     * Field names that are not questions. getQuestionFields drops them, so question indexes count
     * only the remaining fields.
     */
    private static List<String> NON_QUESTION_FIELDS = Arrays.asList("publish","location","time");

    public SurveyForm(){

    }

    public SurveyForm(String name, String description, String[] renders, String[] parses, Field[] fields, FormStyle formStyle) {
        this.name = name;
        this.description = description;
        this.renders = renders;
        this.parses = parses;
        this.fields = fields;
        this.formStyle = formStyle;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String[] getRenders() {
        return renders;
    }

    public String[] getParses() {
        return parses;
    }

    public Field[] getFields() {
        return fields;
    }

    /**
     * Builds a new list on each call, keeping the order of fields. A field with a null name is
     * kept, since contains(null) finds no match in this list.
     */
    public List<Field> getQuestionFields(){

        List<Field> fieldList = new ArrayList<>();

        for(Field field : fields){
            if(!NON_QUESTION_FIELDS.contains(field.getName())){
                fieldList.add(field);
            }
        }

        return fieldList;

    }

    public FormStyle getFormStyle() {
        return formStyle;
    }

    public static final Parcelable.Creator<SurveyForm> CREATOR = new Parcelable.Creator<SurveyForm>() {
        @Override
        public SurveyForm createFromParcel(Parcel in) {
            return new SurveyForm(in);
        }

        @Override
        public SurveyForm[] newArray(int size) {
            return new SurveyForm[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(description);
        dest.writeStringArray(renders);
        dest.writeStringArray(parses);
        dest.writeTypedArray(fields, flags);
        dest.writeParcelable(formStyle, flags);
    }

    protected SurveyForm(Parcel in) {
        name = in.readString();
        description = in.readString();
        renders = in.createStringArray();
        parses = in.createStringArray();
        fields = in.createTypedArray(Field.CREATOR);
        // readParcelable needs FormStyle's class loader to find its CREATOR.
        formStyle = in.readParcelable(FormStyle.class.getClassLoader());
    }

    /**
     * To find the index of the next question based on conditionals
     */
    public int getNextQuestionIndex(int currentQuestionIndex, Map<String,String> surveyResponse) {

        // Indexes are positions in getQuestionFields, not in fields. The method returns -1 when
        // the current question is the last one.
        if (currentQuestionIndex == getQuestionFields().size() - 1) {
            //Last question
            return -1;
        }

        int lastPresentQuestionIndex = currentQuestionIndex;

        currentQuestionIndex++;

        Map<String, List<SurveyCondition>> conditionalsMap = formStyle.getConditionsMap();

        int nextQuestionIndex = -1;

        // Scans forward and stops at the first question that has no conditions or has every
        // condition met. Example: with five questions and current index 1, if question 2 requires
        // "q1" to be "Yes" but the answers hold "No", question 2 is skipped and question 3 is
        // checked next.
        while (currentQuestionIndex < getQuestionFields().size()) {
            String nextQuestionName = getQuestionFields().get(currentQuestionIndex).getName();
            List<SurveyCondition> conditionals = conditionalsMap.get(nextQuestionName);

            if (conditionals == null) {
                //There are no conditionals for this question, so we show the question.
                nextQuestionIndex = currentQuestionIndex;
                break;
            }

            boolean allConditionsSatisfied =  true;

            for (SurveyCondition surveyCondition : conditionals) {
                // An unanswered question gives null here, which never equals the expected answer,
                // so the condition fails.
                String response = surveyResponse.get(surveyCondition.getObservingQuestion());
                if (!surveyCondition.getIfAnswer().equals(response)) {
                    allConditionsSatisfied = false;
                    break;
                }
            }

            if (allConditionsSatisfied) {
                nextQuestionIndex = currentQuestionIndex;
                break;
            }
            else {
                lastPresentQuestionIndex = currentQuestionIndex;
                currentQuestionIndex++;
            }

        }

        // Reached when every later question was skipped. The result is then the index of the last
        // question checked, which is the final question in the list.
        if (nextQuestionIndex == -1) {
            //It was the last question
            nextQuestionIndex = lastPresentQuestionIndex;
        }

        if(nextQuestionIndex >= getQuestionFields().size()){
            return -1;
        }

        return nextQuestionIndex;
    }
}
