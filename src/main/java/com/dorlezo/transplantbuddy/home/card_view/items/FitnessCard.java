/*
 * Holds step count, step target and monthly average steps for a fitness home card, set once in the
 * constructor.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

public class FitnessCard implements HomeCardItem {
    int stepIcon, stepCount, stepTarget;
    int monthlyAverageIcon, averageSteps;


    public FitnessCard(int stepIcon, int stepCount, int stepTarget, int monthlyAverageIcon, int averageSteps) {
        this.stepIcon =stepIcon;
        this.stepCount=stepCount;
        this.stepTarget = stepTarget;
        this.monthlyAverageIcon = monthlyAverageIcon;
        this.averageSteps = averageSteps;
    }

    public int getStepCount() {
        return stepCount;
    }

    /**
     * Returns the averageSteps constructor argument.
     */
    public int getMonthlyAverage(){
        return averageSteps;
    }

    public int getStepTarget() {
        return stepTarget;
    }

}
