/*
 * Tracks a position in an ordered list of onboarding steps and derives the step number, the total
 * and the percent progress from it. The index starts at -1, so nextStep must be called once before
 * currentStep returns the first step.
 */
package com.dorlezo.transplantbuddy.on_boarding

import android.content.Context
import com.dorlezo.transplantbuddy.on_boarding.steps.RKDQuestionStep
import com.dorlezo.transplantbuddy.on_boarding.steps.Step

/**
 * Class that handles the steps of the onboarding flow (and the dynamic behaviour of
 * it).
 */
class OnBoardingCoordinator(
    var steps: MutableList<Step> = mutableListOf(),
) {
    private var currentStepIndex = -1

    val currentStepNumber: Int
        get() = currentStepIndex + 1


    val totalSteps: Int
        get() = steps.size


    val isLastStep: Boolean
        get() = currentStepNumber == totalSteps

    /**
     * Integer percent: step 2 of 5 gives 40, and truncation makes step 1 of 3 give 33.
     */
    val progress: Int
        get() = ((currentStepNumber.toFloat() / totalSteps) * 100).toInt()


    /**
     * Past the end the index is held at steps.size, so a single previousStep call returns the last
     * step again.
     */
    fun nextStep(): Step? {
        currentStepIndex++

        if (currentStepIndex >= steps.size) {
            currentStepIndex = steps.size
            return null
        }

        return steps[currentStepIndex]
    }

    /**
     * Moving back from the first step returns null and leaves the index at 0.
     */
    fun previousStep(): Step? {
        currentStepIndex--

        if (currentStepIndex < 0) {
            currentStepIndex = 0
            return null
        }

        return steps[currentStepIndex]
    }

    fun currentStep(): Step {
        if (currentStepIndex >= steps.size) {
            currentStepIndex = steps.size - 1
        }

        return steps[currentStepIndex]
    }


    /**
     * savedState is a step number, not an index, so 3 becomes index 2. Negative values give 0, and
     * numbers above totalSteps + 1 cap the index at totalSteps.
     */
    fun setStep(savedState: Int) {
        var step: Int

        if (savedState < 0) {
            step = 0
        } else {
            step = savedState - 1
            if (step > totalSteps) {
                step = totalSteps
            }
        }

        currentStepIndex = step
    }

    fun injectRKD(context: Context) {
        steps.add(RKDQuestionStep(context))
    }
}
