package com.dorlezo.transplantbuddy.calendar.journal;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorlezo.transplantbuddy.api.models.Tag;

import java.util.ArrayList;
import java.util.Map;

/**
 * One page per tag category, in the order the categories first appear in the server's list. The
 * pages share the Tag objects held here, so a tag's added state survives its page being
 * destroyed and recreated.
 */
public class TagsPagerAdapter extends FragmentStatePagerAdapter {

    private final ArrayList<String> categories = new ArrayList<>();
    private final Map<String, ArrayList<Tag>> tagsByCategory = new ArrayMap<>();
    private final SparseArray<TagCategoryPage> pages = new SparseArray<>();

    public TagsPagerAdapter(FragmentManager fm, ArrayList<Tag> tags) {
        super(fm);
        for (Tag tag : tags) {
            ArrayList<Tag> categoryTags = tagsByCategory.get(tag.getCategory());
            if (categoryTags == null) {
                categoryTags = new ArrayList<>();
                tagsByCategory.put(tag.getCategory(), categoryTags);
                categories.add(tag.getCategory());
            }
            categoryTags.add(tag);
        }
    }

    @Override
    public Fragment getItem(int position) {
        return TagCategoryPage.create(categories.get(position));
    }

    /**
     * A page restored by the fragment manager after recreation comes through here too, and gets
     * this adapter's tags.
     */
    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        TagCategoryPage page = (TagCategoryPage) super.instantiateItem(container, position);
        page.setTags(tagsByCategory.get(categories.get(position)));
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        super.destroyItem(container, position, object);
        pages.remove(position);
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return categories.get(position);
    }

    /**
     * Null for a name that is not in the server's list.
     */
    public String getTagCategory(String tagName) {
        for (Tag tag : getAllTags()) {
            if (tag.getName().equals(tagName)) {
                return tag.getCategory();
            }
        }
        return null;
    }

    /**
     * The shown page of the category, or, while it is not shown, a page that only keeps the
     * category's tags up to date.
     */
    public TagCategoryPage getItemByCategory(String category) {
        TagCategoryPage page = pages.get(categories.indexOf(category));
        if (page == null) {
            page = TagCategoryPage.create(category);
            page.setTags(tagsByCategory.get(category));
        }
        return page;
    }

    private ArrayList<Tag> getAllTags() {
        ArrayList<Tag> all = new ArrayList<>();
        for (ArrayList<Tag> categoryTags : tagsByCategory.values()) {
            all.addAll(categoryTags);
        }
        return all;
    }
}
