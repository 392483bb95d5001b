/*
 * Shows a FitnessCard's step count and monthly average against the step target, each with a ring
 * icon chosen by how much of the target is reached. Each share is turned into degrees of a full
 * circle and passed through HomeCardAdapter.calculateRangeOfDegree. The result names a drawable
 * ic_<degree>, and a full circle also turns that number green. Card taps go to the listener passed
 * to bindWithListener.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.home.card_view.items.FitnessCard;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;

public class FitnessViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_fitness_summary_info;

    private View root;
    private TextView tvStepCount, tvMonthlyAvgNum;
    private ImageView icMonthlyAvg,icSteps;
    /**
     * Original text colours captured at construction, restored when a reused holder shows an item
     * below target.
     */
    private ColorStateList defaultStepColor, defaultMonAvgColor;

    FitnessViewHolder(View v) {
        super(v);
        // The tap listener goes on this inner card view rather than on the holder's root view.
        root = v.findViewById(R.id.card__fitness_view);
        icSteps = (ImageView) v.findViewById(R.id.icSteps);
        icMonthlyAvg = (ImageView) v.findViewById(R.id.icMonthlyAvg);
        tvStepCount = (TextView) v.findViewById(R.id.tvStepCount);
        tvMonthlyAvgNum = (TextView) v.findViewById(R.id.tvMonthlyAvgNum);
        defaultStepColor = tvStepCount.getTextColors();
        defaultMonAvgColor = tvMonthlyAvgNum.getTextColors();
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof FitnessCard)) {
            throw new IllegalArgumentException("item must be of type FitnessCard");
        }

        FitnessCard fitnessCard = (FitnessCard) item;

        float stepCount = fitnessCard.getStepCount();
        float stepTarget = fitnessCard.getStepTarget();
        float monAverage = fitnessCard.getMonthlyAverage();

        float stepPercent;
        // Reaching or passing the target caps the value at 360. With a zero target and a
        // non-negative count this branch is always taken, so the division below is not reached.
        if (stepCount >= stepTarget) {
            stepPercent = 360;
        } else {
            // Example: 5000 of 10000 steps gives 0.5 * 360 = 180 degrees.
            stepPercent = (stepCount / stepTarget) * 360;
        }

        // The float is truncated to int before the range lookup.
        int stepDegree = HomeCardAdapter.calculateRangeOfDegree((int) stepPercent);
        if (stepDegree >= 360) {
            tvStepCount.setTextColor(context.getResources().getColor(R.color.pie_chart_light_green));
        } else {
            tvStepCount.setTextColor(defaultStepColor);
        }
        // The drawable is looked up by name at run time, so an ic_ drawable must exist for every
        // value calculateRangeOfDegree returns.
        int icResSteps = context.getResources().getIdentifier("ic_" + stepDegree, "drawable", context.getPackageName());
        icSteps.setImageDrawable(ContextCompat.getDrawable(context, icResSteps));

        float monAvgPercent;
        if (monAverage >= stepTarget) {
            monAvgPercent = 360;
        } else {
            // Uses the same degree scaling as the step count, against the same daily target.
            monAvgPercent = 360 * (monAverage / stepTarget);
        }

        int monAvgDegree = HomeCardAdapter.calculateRangeOfDegree((int) monAvgPercent);
        if (monAvgDegree >= 360) {
            tvMonthlyAvgNum.setTextColor(context.getResources().getColor(R.color.pie_chart_light_green));
        } else {
            tvMonthlyAvgNum.setTextColor(defaultMonAvgColor);
        }
        int icResMonAvg = context.getResources().getIdentifier("ic_" + monAvgDegree, "drawable", context.getPackageName());
        icMonthlyAvg.setImageDrawable(ContextCompat.getDrawable(context, icResMonAvg));

        // The raw getter values are shown as plain strings, without formatting.
        tvStepCount.setText(String.valueOf(fitnessCard.getStepCount()));
        tvMonthlyAvgNum.setText(String.valueOf(fitnessCard.getMonthlyAverage()));
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        bind(item, context);
        root.setOnClickListener(listener);
    }
}
