/*
 * Shows one category's tags as a grid of checkbox rows and reports taps to the hosting
 * JournalActivity. The page keeps its own list of the Tag objects handed to setTags. The grid's
 * adapter is built over that same list in onCreateView. setTags and updateIcon can therefore fill
 * or change the list before or after the view exists, and they notify the adapter only when there
 * is one.
 */
package com.dorlezo.transplantbuddy.calendar.journal;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.dorlezo.transplantbuddy.R;
import com.dorlezo.transplantbuddy.api.models.Tag;

import java.util.ArrayList;

/**
 * The tags of one category in JournalActivity's pager. A tap toggles the tag on the entry through
 * JournalActivity.addTag; the icon shows whether it is added.
 */
public class TagCategoryPage extends Fragment {

    private static final String ARG_CATEGORY = "category";
    /**
     * The list is filled in place and never replaced, because the adapter holds this list object
     * itself.
     */
    private final ArrayList<Tag> tags = new ArrayList<>();
    private ArrayAdapter<Tag> adapter;

    static TagCategoryPage create(String category) {
        TagCategoryPage page = new TagCategoryPage();
        Bundle args = new Bundle();
        args.putString(ARG_CATEGORY, category);
        page.setArguments(args);
        return page;
    }

    /**
     * May be called before or after onCreateView; null empties the page. The Tag objects stay
     * shared with the caller; only the list is this page's own.
     */
    void setTags(ArrayList<Tag> categoryTags) {
        tags.clear();
        if (categoryTags != null) {
            tags.addAll(categoryTags);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        GridView gvTags = (GridView) inflater.inflate(R.layout.fragment_tag_category, container, false);
        adapter = new ArrayAdapter<Tag>(inflater.getContext(), R.layout.item_tag_choice, tags) {
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                TextView tvTag = (TextView) super.getView(position, convertView, parent);
                // The icon is taken from the tag's added flag at bind time, so a changed flag
                // shows on the next notifyDataSetChanged.
                tvTag.setCompoundDrawablesWithIntrinsicBounds(getItem(position).isAdded()
                        ? android.R.drawable.checkbox_on_background
                        : android.R.drawable.checkbox_off_background, 0, 0, 0);
                return tvTag;
            }
        };
        gvTags.setAdapter(adapter);
        // A tap only asks the activity; the icon changes when updateIcon is later called with the
        // new state. The host must be a JournalActivity or the cast fails.
        gvTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ((JournalActivity) getActivity()).addTag(tags.get(position));
            }
        });
        return gvTags;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropped so that setTags and updateIcon, once the view is gone, do not notify the adapter
        // of a destroyed grid.
        adapter = null;
    }

    public void updateIcon(boolean added, String tagName) {
        // Every tag with that name is changed, not only the first.
        for (Tag tag : tags) {
            if (tag.getName().equals(tagName)) {
                tag.setAdded(added);
            }
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
