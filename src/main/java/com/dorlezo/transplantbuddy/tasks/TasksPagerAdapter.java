/*
 * Supplies the task pager's pages and custom tab views. The constructor builds one
 * TasksListFragment and stores titles and icons for two tabs, indexed by position. getCount
 * reports a single page, which getItem returns for position 0.
 */
package com.dorlezo.transplantbuddy.tasks;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.dorlezo.transplantbuddy.R;

public class TasksPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private String[] tabTitles;
    private int[] tabDrawables;
    /**
     * Created once and returned for position 0 whenever the pager asks for it.
     */
    private TasksListFragment fragmentToDo;

    public TasksPagerAdapter(FragmentManager childFragmentManager, Context context) {
        super(childFragmentManager);
        this.context = context;
        this.tabTitles = new String[]{
                context.getString(R.string.todo),
                context.getString(R.string.completed)
        };
        this.tabDrawables = new int[] {
                R.drawable.survey_todo,
                R.drawable.survey_complete
        };
        fragmentToDo = new TasksListFragment();

    }

    @Override
    public int getCount() {
        // The pager and its bound TabLayout therefore show exactly one page and one tab.
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return fragmentToDo;
        }
        // Any position other than 0 returns null.
        return null;
    }

    /**
     * Builds a bold, centered white label with the tab's title upper-cased and its icon drawn
     * above the text; position must be 0 or 1 to index the title and icon arrays.
     */
    public View getTabView(int position) {
        TextView textView = new TextView(context);
        textView.setText(tabTitles[position].toUpperCase());
        textView.setTextColor(ContextCompat.getColor(context, R.color.white));
        textView.setTypeface(Typeface.DEFAULT_BOLD);
        textView.setCompoundDrawablesWithIntrinsicBounds(
                0, tabDrawables[position], 0, 0);
        // Padding, in pixels, between the icon and the text.
        textView.setCompoundDrawablePadding(5);
        textView.setGravity(Gravity.CENTER);
        return textView;
    }
}
