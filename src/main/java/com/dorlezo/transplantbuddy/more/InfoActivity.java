/*
 * Shows one Information item passed in the launching intent under EXTRA_ITEM. Its title goes to
 * the action bar. Its HTML content is turned into a Spanned on an AsyncTask background thread,
 * then set on tvContent in onPostExecute on the main thread, with tappable links. If the extra is
 * missing, the screen keeps the bare layout with no title and no content.
 */
package com.dorlezo.transplantbuddy.more;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.dorlezo.transplantbuddy.BaseActivity;
import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Information;
import com.dorlezo.transplantbuddy.utils.ImageGetter;

public class InfoActivity extends BaseActivity {

    public static final String EXTRA_ITEM = "item";
    public TextView tvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_info);

        // Without this extra, no title is set and no HTML task starts.
        Information info = getIntent().getParcelableExtra(EXTRA_ITEM);
        if (info != null) {
            setupActionBar(info.getTitle());
            new GetHtmlTask().execute(info.getContent());
        }
    }

    private void setupActionBar(String title) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(title);
        }
    }

    private class GetHtmlTask extends AsyncTask<String, Void, Spanned> {

        @Override
        protected Spanned doInBackground(String... params) {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            // The screen width in pixels is handed to ImageGetter together with this activity.
            getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            // Images in img tags are loaded through ImageGetter
            return Html.fromHtml(params[0], new ImageGetter(InfoActivity.this,
                    displayMetrics.widthPixels), null);
        }

        @Override
        protected void onPostExecute(Spanned spanned) {
            super.onPostExecute(spanned);
            // tvContent is looked up only here, so it stays null until the task finishes.
            tvContent = findViewById(R.id.tvContent);
            // Without LinkMovementMethod, the links in the HTML would render but not respond to
            // taps.
            tvContent.setMovementMethod(LinkMovementMethod.getInstance());
            tvContent.setText(spanned);
        }
    }

}
