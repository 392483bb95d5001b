/*
 * Shows one survey question in a fragment, builds the input that fits the question's type, and
 * reads the answer back for the host. onCreate takes the question and its formatting hints from
 * the fragment arguments. onViewCreated renders the label and help text, sets up a text,
 * number-with-slider, date or single-choice list input, then applies formatting hints such as two
 * binary-choice buttons. The host, when it implements the delegate interface, is kept in onAttach
 * and is asked to hide its controls or move to the next question. Validation and answer getters
 * read the same etAnswer and lvChoices views, so they work only once the view exists.
 */
package com.dorlezo.transplantbuddy.tasks.survey

import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.text.HtmlCompat
import com.dorlezo.transplantbuddy.BaseFragment
import com.dorlezo.transplantbuddy.R
import com.dorlezo.transplantbuddy.api.ApiConstants
import com.dorlezo.transplantbuddy.on_boarding.dystonia.CustomOnDateSetListener
import com.dorlezo.transplantbuddy.on_boarding.dystonia.showDatePickerDialog
import com.dorlezo.transplantbuddy.tasks.survey.models.Field
import com.dorlezo.transplantbuddy.tasks.survey.models.QuestionChoice
import com.dorlezo.transplantbuddy.tasks.survey.models.SurveyQuestionFormattingHint
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper
import kotlinx.android.synthetic.main.fragment_question.*
import kotlinx.android.synthetic.main.fragment_question.view.*
import java.util.ArrayList
import java.util.Calendar

/**
 * Also listens to its own slider, so that slider moves are written into etAnswer.
 */
open class BaseQuestionFragment : BaseFragment(), SeekBar.OnSeekBarChangeListener {

    /**
     * Assigned only in onAttach, and only when the host implements the delegate;
     * applyQuestionFormatting and the binary-choice buttons read it.
     */
    lateinit var activityRef: BaseQuestionFragmentDelegate
        private set

    protected var question: Field? = null
    private var questionFormattingHints: ArrayList<SurveyQuestionFormattingHint>? = null

    interface BaseQuestionFragmentDelegate {
        /**
         * Should hide all the survey control buttons (calling this function should move the Layout change)
         */
        fun hideSurveyControlButtons()
        /**
         * Should emulate a "clicking" of the Next button from the Survey Task
         */
        fun clickNextButton()
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is BaseQuestionFragmentDelegate) {
            activityRef = context
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys "Question" and "QuestionFormattingHints" must match the arguments the creator puts
        // in; requireArguments throws when the fragment has no arguments.
        question = requireArguments().getParcelable("Question")
        questionFormattingHints = requireArguments().getParcelableArrayList("QuestionFormattingHints")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        tvQuestion.text = HtmlCompat.fromHtml(question!!.label, HtmlCompat.FROM_HTML_MODE_LEGACY)
        // Help text is optional; when it is absent its view is removed from the layout rather than
        // left empty.
        if (question!!.helpText != null) {
            tvHelpText.text = HtmlCompat.fromHtml(question!!.helpText, HtmlCompat.FROM_HTML_MODE_LEGACY)
        } else {
            tvHelpText.visibility = View.GONE
        }
        // Any type other than these four sets up no input here.
        when (question!!.type) {
            "choice" -> configureTypeChoice(view)
            "string" -> configureTypeString(view)
            "integer" -> configureTypeInteger(view)
            "date" -> configureTypeDate(view)
        }

        // Apply any specific formatting of the question
        applyQuestionFormatting()
    }

    private fun configureTypeString(view: View) {
        etAnswer.inputType = InputType.TYPE_CLASS_TEXT
        etAnswer.visibility = View.VISIBLE
    }

    private fun configureTypeChoice(view: View) {
        lvChoices.choiceMode = AbsListView.CHOICE_MODE_SINGLE
        // The adapter lists question.choices in order, so a list position is also an index into
        // choices, which getStringAnswer and the binary-choice buttons rely on.
        lvChoices.adapter = ArrayAdapter(requireContext(), R.layout.simple_list_item_single_choice_green, question!!.choices)
        lvChoices.visibility = View.VISIBLE

    }

    protected open fun configureTypeInteger(view: View) {
        view.llScale.visibility = View.VISIBLE

        view.tvMinValue.text = question?.minValue.toString()
        view.tvMaxValue.text = question?.maxValue.toString()

        view.sbScale.visibility = View.VISIBLE
        view.sbScale.setOnSeekBarChangeListener(this)
        // Only the maximum is set, so the slider still starts at the SeekBar default of 0 rather
        // than at minValue.
        view.sbScale.max = question!!.maxValue

        etAnswer.inputType = InputType.TYPE_CLASS_NUMBER
        etAnswer.visibility = View.VISIBLE
        // Keeps the slider in step with typed text. Example with maxValue 10: "12" shows the
        // too-high error, and text that is not a number or overflows Int becomes Int.MAX_VALUE, so
        // it is flagged the same way. Empty text clears nothing but moves the slider back to 0.
        etAnswer.addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                var progress = 0
                if (etAnswer.text.toString().isNotEmpty()) {
                    val entered = etAnswer.text.toString()
                    progress = entered.toIntOrNull() ?: Int.MAX_VALUE
                    if (progress > question!!.maxValue) {
                        etAnswer.error = getString(R.string.value_cannot_be_higher_than, question!!.maxValue)
                    } else {
                        etAnswer.error = null
                    }
                }
                view.sbScale.progress = progress
            }
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable) {}
        })
    }

    protected open fun configureTypeDate(view: View) {
        etAnswer.inputType = InputType.TYPE_CLASS_DATETIME or InputType.TYPE_DATETIME_VARIATION_DATE
        // With focus turned off, no keyboard opens and a tap reaches the click listener that shows
        // the date picker.
        etAnswer.isFocusable = false
        etAnswer.hint = getString(R.string.select_a_date)
        etAnswer.visibility = View.VISIBLE

        var minDate: Calendar? = null
        val minDateString = question?.minDateValue
        if (minDateString != null) {
            minDate = Calendar.getInstance()
            // Bounds are parsed once with the API date format; a missing bound stays null and is
            // passed as such to the picker.
            minDate.time = ApiConstants.DATE_FORMATTER.parse(minDateString)!!
        }
        var maxDate: Calendar? = null
        val maxDateString = question?.maxDateValue
        if (maxDateString != null) {
            maxDate = Calendar.getInstance()
            maxDate.time = ApiConstants.DATE_FORMATTER.parse(maxDateString)!!
        }

        etAnswer.setOnClickListener { v -> showDatePickerDialog(requireContext(), v as TextView, CustomOnDateSetListener(v), minDate, maxDate) }
    }

    /**
     * Runs for user drags and for progress changes made by the text watcher; moving the cursor to
     * the end keeps further typing at the end of the number.
     */
    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        etAnswer.setText(progress.toString())
        etAnswer.setSelection(etAnswer.text.length)
    }

    val questionId: String
        get() = question!!.name

    fun getType(): String {
        return question!!.type
    }

    /**
     * Returns -1 when the type is not "integer" or the field is empty. toInt throws on text that
     * is not a whole number, so checkRangeAnswer should have passed first.
     */
    open fun getIntegerAnswer(type: String?): Int? {
        when (type) {
            "integer" -> if (etAnswer.text.toString() != "")
                return etAnswer.text.toString().toInt()
        }
        return -1
    }

    /**
     * Reads the picked date as shown in the field, with the month as text, and returns it in the
     * helper's output format; returns "" when empty or for other types.
     */
    fun getDateAnswer(type: String): String {
        when (type) {
            "date" -> if (etAnswer.text.toString() != "") {
                val cal = DateTimeFormatterHelper.DateCreator.createDateFromDateStringMonthAsText(etAnswer.text.toString())
                return DateTimeFormatterHelper.getFormattedDateString(cal)
            }
        }
        return ""
    }

    /**
     * For "choice" the checked list position is mapped to that entry's value; an empty field, no
     * selection or another type gives "".
     */
    fun getStringAnswer(type: String?): String {
        when (type) {
            "string" -> if (etAnswer.text.toString() != "")
                return etAnswer.text.toString()
            "choice" -> if (lvChoices.checkedItemPosition != ListView.INVALID_POSITION) {
                val choiceItem: QuestionChoice = question!!.choices[lvChoices.checkedItemPosition]
                return choiceItem.getValue()
            }
        }
        return ""
    }

    /**
     * Choice questions go through the list selection; every other type returns the field's raw
     * text.
     */
    fun getStringAnswer(): String {
        if (getType() == "choice") return getStringAnswer(getType())
        return etAnswer.text.toString()
    }

    /**
     * Date questions get no error display.
     */
    open fun setError(message: String?) {
        when (question!!.type) {
            "choice" -> {
                tvError.visibility = View.VISIBLE
                tvError.text = message
            }
            "string", "integer" -> etAnswer.error = message
        }
    }

    /**
     * Only required questions are checked, and date questions pass even when their field is empty.
     */
    open fun checkRequiredAnswer(): Boolean {
        if (question!!.isRequired) {
            when (question!!.type) {
                "choice" -> if (lvChoices.checkedItemPosition == ListView.INVALID_POSITION) {
                    setError(getString(R.string.required_field))
                    return false
                }
                "string", "integer" -> if (TextUtils.isEmpty(etAnswer.text)) {
                    setError(getString(R.string.required_field))
                    return false
                }
            }
        }
        return true
    }

    /**
     * Only integer questions are checked, and an empty field fails whether or not the question is
     * required. Example with range 1 to 10: "0" and "11" fail with the range message, and text
     * that does not parse becomes Int.MAX_VALUE and fails too.
     */
    open fun checkRangeAnswer(): Boolean {
        when (question!!.type) {
            "integer" -> {
                if (etAnswer.text.toString().isEmpty()) {
                    etAnswer.error = getString(R.string.empty_survey_input)
                    return false
                }
                val enteredValue = etAnswer.text.toString().toIntOrNull() ?: Int.MAX_VALUE
                if (enteredValue > question!!.maxValue || enteredValue < question!!.minValue) {
                    setError(String.format(getString(R.string.value_between_range), question!!.minValue, question!!.maxValue))
                    return false
                }
            }
        }
        return true
    }

    override fun onStartTrackingTouch(seekBar: SeekBar) {}
    override fun onStopTrackingTouch(seekBar: SeekBar) {}

    // region Question Formatting
    fun isMandatoryQuestion(): Boolean {
        return question?.isRequired ?: false
    }

    /**
     * True if any hint asks for the binary-choice format.
     */
    fun isBinaryChoiceQuestion(): Boolean {
        questionFormattingHints?.let { hints ->
            for (hint in hints) {
                if (hint.format == "binary-choice") {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Runs at the end of onViewCreated, after the choice list is set up, because the buttons drive
     * that hidden list. Optional questions keep the host's controls; mandatory ones hide them and
     * rely on the buttons to move forward.
     */
    private fun applyQuestionFormatting() {
        // TODO: Now still only care for a single formatting option
        questionFormattingHints?.let { hints ->
            for (hint in hints) {
                when (hint.format) {
                    "binary-choice" -> {
                        if(isMandatoryQuestion()) {
                            activityRef.hideSurveyControlButtons()
                        }
                        configureBinaryChoiceButtons()
                        lvChoices.visibility = View.GONE
                        llBinaryChoiceButtons.visibility = View.VISIBLE
                    }
                }
            }
        }
    }

    private fun configureBinaryChoiceButtons() {
        // Choice 0 is the positive button and choice 1 the negative one; a question with fewer
        // than two choices fails here.
        btnBinaryChoicePositive.text = question?.choices?.get(0)?.displayName
        btnBinaryChoiceNegative.text = question?.choices?.get(1)?.displayName

        btnBinaryChoicePositive.setOnClickListener {
            // Checking the list row before calling clickNextButton makes the selection visible to
            // getStringAnswer when the host reads the answer.
            lvChoices.performItemClick(null, 0, lvChoices.getItemIdAtPosition(0))
            activityRef.clickNextButton()
        }
        btnBinaryChoiceNegative.setOnClickListener {
            lvChoices.performItemClick(null, 1, lvChoices.getItemIdAtPosition(1))
            activityRef.clickNextButton()
        }
    }
    // endregion
}
