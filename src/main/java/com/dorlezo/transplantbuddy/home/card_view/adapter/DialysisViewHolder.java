/*
 * Renders a DialysisCard as a weight gauge, with the dry and maximum weights labelling the two
 * ends of the dial. The next session time is written as now, today, tomorrow, or a day and time.
 * An optional HTML message and image are shown or hidden. When a current weight is present it is
 * shown with its measurement time, and a needle is animated between the dial ends. Displayed
 * weights are converted to the unit stored under the "weight" preference.
 */
package com.dorlezo.transplantbuddy.home.card_view.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.ApiConstants;
import com.dorlezo.transplantbuddy.home.card_view.items.DialysisCard;
import com.dorlezo.transplantbuddy.home.card_view.items.HomeCardItem;
import com.dorlezo.transplantbuddy.utils.DateTimeFormatterHelper;
import com.dorlezo.transplantbuddy.utils.UnitUtils;
import com.dorlezo.transplantbuddy.utils.Utils;
import com.dorlezo.transplantbuddy.volley.VolleySingleton;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

public class DialysisViewHolder extends HomeCardViewHolder {

    public static final int LAYOUT_ID = R.layout.card_dialysis;

    private TextView tvDryWeight, tvMaxWeight, tvCurrentWeight, tvNextDialysis, tvMessage, tvLastWeightDate;
    private ImageView ivNeedle;
    private NetworkImageView ivMessageImage;

    DialysisViewHolder(View v) {
        super(v);
        ivNeedle = (ImageView) v.findViewById(R.id.ivNeedle);
        tvDryWeight = (TextView) v.findViewById(R.id.tvDryWeight);
        tvMaxWeight = (TextView) v.findViewById(R.id.tvMaxWeight);
        tvCurrentWeight = (TextView) v.findViewById(R.id.tvCurrentWeight);
        tvNextDialysis = (TextView) v.findViewById(R.id.tvNextDialysis);
        tvLastWeightDate = (TextView) v.findViewById(R.id.tvLastWeightDate);
        ivMessageImage = (NetworkImageView) v.findViewById(R.id.ivMessageImage);
        tvMessage = (TextView) v.findViewById(com.dorlezo.transplantbuddy.R.id.tvMessage);
    }

    @Override
    public void bind(HomeCardItem item, Context context) {
        if (!(item instanceof DialysisCard)) {
            throw new IllegalArgumentException("item must be of type Dialysis Card");
        }

        // The two weight dates stay null unless the card has a weight, and the branch after the
        // try block reads them only under that same condition.
        Date parsedWeightDate = null, lastWeightDate = null, nextDialysisDate;

        DialysisCard dialysisCard = (DialysisCard) item;

        // Only the first element of the converted result is displayed.
        tvDryWeight.setText(Utils.DECIMAL_FORMAT.format(UnitUtils
                .convertFromDefaultWeight(dialysisCard.getDryWeight(), PreferenceManager.getDefaultSharedPreferences(context).getString("weight", ""))[0]));
        // The -60 and 60 degree tilts put the end labels at the dial ends, and the needle math
        // below uses the same 60-degree half-span.
        tvDryWeight.setRotation(-60);
        tvMaxWeight.setText(Utils.DECIMAL_FORMAT.format(UnitUtils
                .convertFromDefaultWeight(dialysisCard.getMaxWeight(), PreferenceManager.getDefaultSharedPreferences(context).getString("weight", ""))[0]));
        tvMaxWeight.setRotation(60);

        if (dialysisCard.getMessage() != null) {
            // The message is HTML, and LinkMovementMethod makes its links tappable inside the
            // TextView.
            tvMessage.setText(Html.fromHtml(dialysisCard.getMessage()));
            tvMessage.setClickable(true);
            tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
            tvMessage.setVisibility(View.VISIBLE);
        } else {
            tvMessage.setVisibility(View.GONE);
        }

        if (dialysisCard.getImage() != null) {
            ivMessageImage.setImageUrl(dialysisCard.getImage(), VolleySingleton.getInstance(context).getImageLoader());
            ivMessageImage.setVisibility(View.VISIBLE);
        } else {
            ivMessageImage.setVisibility(View.GONE);
        }

        // Both dates must match ApiConstants.DATETIME_FORMATTER. A parse failure is rethrown as a
        // RuntimeException and stops the bind. Without a weight (zero or less) the weight date is
        // empty and is not parsed.
        try {
            nextDialysisDate = ApiConstants.DATETIME_FORMATTER.parse(dialysisCard.getNextDialysis());
            if (dialysisCard.getWeight() > 0) {
                parsedWeightDate = ApiConstants.DATETIME_FORMATTER.parse(dialysisCard.getLastWeightDate());
                lastWeightDate = ApiConstants.DATETIME_FORMATTER.parse(dialysisCard.getLastWeightDate());
            }

            Calendar cal = Calendar.getInstance();
            cal.setTime(nextDialysisDate);
            // A session counts as in progress for four hours after its start time.
            cal.add(Calendar.HOUR, 4);
            Date formattedDialysisDate = cal.getTime();

            Date now = new Date();

            // The comparisons are strict, so exactly at the start time the scheduled time is still
            // shown. For example, a 10:00 session reads now from just after 10:00 until just
            // before 14:00.
            if (now.getTime() > nextDialysisDate.getTime() && now.getTime() < formattedDialysisDate.getTime()) {
                tvNextDialysis.setText(R.string.now);
            } else {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(nextDialysisDate.getTime());
                // Today and tomorrow get relative wording with only a time, and any other date
                // uses the day-and-time format.
                String dateString = Utils.isDateToday(calendar) ? String.format(context.getString(R.string.dialysis_today),
                        DateTimeFormatterHelper.getFormattedTimeString(nextDialysisDate)) : (Utils.isDateTomorrow(calendar) ? String.format(context.getString(R.string.dialysis_tomorrow), DateTimeFormatterHelper.getFormattedTimeString(nextDialysisDate)) : DateTimeFormatterHelper.getFormattedDayTimeString(nextDialysisDate));
                tvNextDialysis.setText(String.format(context.getString(R.string.next_dialysis), dateString));
            }


        } catch (ParseException e) {
            throw new RuntimeException(e);
        }

        if (dialysisCard.getWeight() > 0 && lastWeightDate.getTime() >= parsedWeightDate.getTime()) {

            // The font is loaded from assets on every bind that has a weight.
            Typeface font = Typeface.createFromAsset(context.getAssets(), "fonts/digitalism.ttf");
            tvCurrentWeight.setTypeface(font);
            tvCurrentWeight.setVisibility(View.VISIBLE);
            tvLastWeightDate.setVisibility(View.VISIBLE);
            ivNeedle.setVisibility(View.VISIBLE);

            tvCurrentWeight.setText(UnitUtils.createWeightString(
                    dialysisCard.getWeight(),
                    PreferenceManager.getDefaultSharedPreferences(context).getString("weight", "")));

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(lastWeightDate);

            String dateString = Utils.isDateToday(calendar) ? String.format(context.getString(R.string.dialysis_today)
                    , DateTimeFormatterHelper.getFormattedTimeString(lastWeightDate)) : (Utils.isDateYesterday(calendar) ? String.format(context.getString(R.string.weighting_yesterday)
                    , DateTimeFormatterHelper.getFormattedTimeString(lastWeightDate)) : DateTimeFormatterHelper.getFormattedDayTimeString(lastWeightDate));

            tvLastWeightDate.setText(dateString);

            float yRef, xRef;
            // The dial spans 120 degrees between the dry and maximum labels.
            float dryMaxDeg = Math.abs(-60) + Math.abs(60);
            // Example: a dry weight of 70 and a maximum of 74 give 120 / 4 = 30 degrees per unit.
            float degPerKg = dryMaxDeg / (dialysisCard.getMaxWeight() - dialysisCard.getDryWeight());

            // The needle is unrotated at the midpoint of dry and max. With the numbers above, a
            // weight of 73 is 1 above 72 and rotates 30 degrees.
            yRef = (dialysisCard.getMaxWeight() + dialysisCard.getDryWeight()) / 2;
            float num = degPerKg * (dialysisCard.getWeight() - yRef);
            // The angle is clamped to between -82 and 82 degrees, so a weight of 77 (150 degrees)
            // stops at 82, just past the maximum label.
            xRef = num < (-60 - 22) ? -60 - 22 : num > (58 + 24) ? 58 + 24 : num;
            // The pivot is the horizontal centre of the needle image's bottom edge, so it swings
            // from 0 to the computed angle like a gauge hand.
            RotateAnimation ra = new RotateAnimation(0.0f, xRef, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 1.0f);
            ra.setDuration(1000);
            // setFillAfter keeps the needle at its final angle after the one-second animation.
            ra.setFillAfter(true);
            ivNeedle.setAnimation(ra);
            ra.start();
        } else {
            tvCurrentWeight.setVisibility(View.GONE);
            tvLastWeightDate.setVisibility(View.GONE);
            // INVISIBLE rather than GONE keeps the needle's space in the layout.
            ivNeedle.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void bindWithListener(HomeCardItem item, Context context, View.OnClickListener listener) {
        bind(item, context);
    }
}
