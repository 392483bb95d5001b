/*
 * Turns a SurveyForm into one question fragment per answerable field and serves those fragments to
 * a ViewPager as its pages. The constructor relabels fields that belong to sub-questions, attaches
 * each field's formatting hints and skips "datetime" and "field" types. It adds to usableFields
 * and questionFragments together, so index i names the same question in both lists. setPrimaryItem
 * keeps currentPosition, which getCurrentItem reads. setViewPager must be called before
 * moveToFragment or setMessage can change the page. getAnswers and validateAnswer read answers
 * straight from the fragments.
 */
package com.dorlezo.transplantbuddy.tasks.survey;

import android.os.Bundle;
import android.os.Parcelable;
import android.view.ViewGroup;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.tasks.survey.models.Field;
import com.dorlezo.transplantbuddy.tasks.survey.models.SubQuestion;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyForm;
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyQuestionFormattingHint;
import com.dorlezo.transplantbuddy.utils.NonSwipeableViewPager;
import com.dorlezo.transplantbuddy.utils.routing.FlavourBasedActivityRouter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Map;

import timber.log.Timber;

public class QuestionPagerAdapter extends FragmentStatePagerAdapter {
    private NonSwipeableViewPager viewPager;
    /**
     * Stays -1 until a primary page has a view, and getCurrentItem returns null in that state.
     */
    private int currentPosition = -1;
    /**
     * Supplies the BaseQuestionFragment object that is filled in for each usable field.
     */
    FlavourBasedActivityRouter flavourBaseActivityRouter = new FlavourBasedActivityRouter();
    /**
     * Kept in the same order as questionFragments; its size is the page count.
     */
    private ArrayList<Field> usableFields = new ArrayList<>();

    /**
     * Returns no saved state, so the pager has nothing to restore pages from, and the pages come
     * only from the form given to the constructor.
     */
    @Override
    public Parcelable saveState() {
        return null;
    }

    private ArrayList<BaseQuestionFragment> questionFragments = new ArrayList<>();

    public QuestionPagerAdapter(FragmentManager fm, SurveyForm surveyForm) {
        super(fm);
        for (Field field : surveyForm.getQuestionFields()) {
            SubQuestion[] subQuestions = surveyForm.getFormStyle().getSubQuestions();
            for (SubQuestion subQuestion : subQuestions) {
                String[] fields = subQuestion.getFields();
                for (String subField : fields) {
                    // A field listed in a sub-question keeps its own label as help text and takes
                    // the sub-question's label. For example, a field labelled "Pain level" inside
                    // a sub-question labelled "Symptoms" ends with help "Pain level" and label
                    // "Symptoms". The break only leaves the inner loop, so a later sub-question
                    // that also lists the field applies the same swap again.
                    if (subField.equals(field.getName())) {
                        field.setHelpText(field.getLabel());
                        field.setLabel(subQuestion.getLabel());
                        break;
                    }
                }
            }

            //find the hints for this question
            ArrayList<SurveyQuestionFormattingHint> hints = new ArrayList<>();
            // Hints are matched by field name and keep the order they have in the form.
            for ( SurveyQuestionFormattingHint hint : surveyForm.getFormStyle().getQuestionFormattingHints() ) {
                if(field.getName().equals(hint.getQuestion())) hints.add(hint);
            }


            // Fields of type "datetime" or "field" get no page, and so they add nothing to
            // getCount or to getAnswers.
            if (!field.getType().equals("datetime") && !field.getType().equals("field")) {
                usableFields.add(field);
                BaseQuestionFragment question = flavourBaseActivityRouter.getQuestionFragmentClass();
                Bundle bundle = new Bundle();
                bundle.putParcelable("Question", field);
                bundle.putParcelableArrayList("QuestionFormattingHints", hints);

                question.setArguments(bundle);
                questionFragments.add(question);

            }
        }
    }

    public void setViewPager(NonSwipeableViewPager viewPager) {
        this.viewPager = viewPager;
    }

    /**
     * Returns null when no page has become primary yet, and callers use the result directly.
     */
    public BaseQuestionFragment getCurrentItem() {
        if (currentPosition >= 0 && currentPosition < questionFragments.size()) {
            return questionFragments.get(currentPosition);
        } else {
            Timber.e("Array index currentPosition is out of bounds");
            return null;
        }
    }

    @Override
    public Fragment getItem(int position) {
        return questionFragments.get(position);
    }

    @Override
    public int getCount() {
        return usableFields.size();
    }

    /**
     * Builds the submission map: a "time" entry holding the current moment, plus one entry per
     * answered question keyed by its question id.
     */
    public Map<String, Object> getAnswers() {
        Map<String, Object> answers = new ArrayMap<>();
        answers.put("time", ApiConstants.DATETIME_FORMATTER.format(Calendar.getInstance().getTime()));
        String answer;
        for (BaseQuestionFragment baseQuestionFragment : questionFragments) {
            int ord;
            // Maps the type name to a case number; any other type becomes -1, and its answer is
            // left out.
            switch (baseQuestionFragment.getType()) {
                case "string":
                    ord = 0;
                    break;
                case "choice":
                    ord = 1;
                    break;
                case "integer":
                    ord = 2;
                    break;
                case "date":
                    ord = 3;
                    break;
                default:
                    ord = -1;
            }
            switch (ord) {
                case 0:
                case 1:
                    answer = baseQuestionFragment.getStringAnswer(baseQuestionFragment.getType());
                    // An empty string means unanswered, so that question is left out of the map.
                    if (!answer.equals(""))
                        answers.put(baseQuestionFragment.getQuestionId(), answer);
                    break;
                case 2:
                    Integer iAnswer = baseQuestionFragment.getIntegerAnswer(baseQuestionFragment.getType());
                    // Null or -1 both mean no integer was given.
                    if (iAnswer != null && iAnswer != -1)
                        answers.put(baseQuestionFragment.getQuestionId(), iAnswer);
                    break;
                case 3:
                    answer = baseQuestionFragment.getDateAnswer(baseQuestionFragment.getType());
                    if (!answer.equals(""))
                        answers.put(baseQuestionFragment.getQuestionId(), answer);
                // Case 3 has no break, but it falls into an empty default, so nothing else
                // happens.
                default:
                    //noop
            }
        }
        return answers;
    }

    //set message if fieldName exists, returns false if it does not
    public boolean setMessage(String fieldName, String message) {

        // The first fragment whose question id equals the server's field name receives the
        // message.
        for (BaseQuestionFragment baseQuestionFragment : questionFragments) {
            if (baseQuestionFragment.getQuestionId().equals(fieldName)) {
                //make visible
                moveToFragment(baseQuestionFragment);
                baseQuestionFragment.setError(message);
                return true;
            }
        }
        return false;
    }

    public BaseQuestionFragment getQuestionFragment(int index) {
        return questionFragments.get(index);
    }

    public void moveToFragment(BaseQuestionFragment baseQuestionFragment) {
        int index = questionFragments.indexOf(baseQuestionFragment);
        viewPager.setCurrentItem(index);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // currentPosition changes only once the fragment has a view. Until then each later call
        // retries, because the position still differs.
        super.setPrimaryItem(container, position, object);
        if (position != currentPosition) {
            Fragment fragment = (Fragment) object;
            NonSwipeableViewPager pager = (NonSwipeableViewPager) container;
            if ( fragment != null && fragment.getView() != null) {
                currentPosition = position;
                // Hands the primary page's view to the pager's measureCurrentView.
                pager.measureCurrentView(fragment.getView());
            }
        }
    }

    /**
     * Uses the && operator, so the range check runs only when the required-answer check has
     * passed.
     */
    public boolean validateAnswer(int pos) {

        return questionFragments.get(pos).checkRequiredAnswer()
                && questionFragments.get(pos).checkRangeAnswer();
    }
}
