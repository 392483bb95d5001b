/*
 * Holds the dialysis dates and weights for one home card, plus an optional image and message taken
 * from a Feedback. All values are fixed at construction and read back through getters.
 */
package com.dorlezo.transplantbuddy.home.card_view.items;

import com.dorlezo.transplantbuddy.api.models.Feedback;

public class DialysisCard implements HomeCardItem {
    String nextDialysis, lastDialysis, lastWeightDate;
    float dryWeight, weight, maxWeight;
    String image;
    String message;

    public DialysisCard(String nextDialysis, String lastDialysis, String lastWeightDate, float dryWeight,
                        float weight, float maxWeight, Feedback feedback) {
        this.nextDialysis = nextDialysis;
        this.lastDialysis = lastDialysis;
        this.lastWeightDate = lastWeightDate;
        this.dryWeight = dryWeight;
        this.weight = weight;
        this.maxWeight = maxWeight;
        // With a null feedback, image and message stay null, so readers of getImage and getMessage
        // must allow for null.
        if (feedback != null) {
            image = feedback.getImageUrl();
            message = feedback.getMessage();
        }
    }

    public String getNextDialysis() {
        return nextDialysis;
    }

    public String getLastDialysis() {
        return lastDialysis;
    }

    public String getLastWeightDate() {
        return lastWeightDate;
    }

    public float getDryWeight() {
        return dryWeight;
    }

    public float getWeight() {
        return weight;
    }

    public float getMaxWeight() {
        return maxWeight;
    }

    public String getImage() {
        return image;
    }

    public String getMessage() {
        return message;
    }
}
