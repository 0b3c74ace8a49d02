/*
 * Shows one read-only nutrition page for each search result, followed by one final editable page,
 * in a ViewPager. Each page is a FoodCalculatorFragment that is driven by hand: its arguments are
 * built, then onCreateView and onActivityCreated are called, and the resulting view is cached for
 * reuse. An edit button on a page copies that page's values into the last page and jumps there.
 * The last page's state is carried in the lastpage bundle across edits and across pager
 * saveState/restoreState.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;

import com.weldatra.wwdiary.FoodCalculatorFragment;
import com.weldatra.wwdiary.R;

import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class NutritionPagerAdapter extends PagerAdapter {
    private final Activity context;
    private final List<JSONObject> data;
    /**
     * Views are cached by position, with one slot per result plus one for the last page;
     * destroyItem detaches a view but leaves it in this array.
     */
    private View[] views;
    /**
     * The fragment behind the editable last page; it stays null until that page is first
     * instantiated.
     */
    private FoodCalculatorFragment lastPageFragment;
    /**
     * State waiting to be given to the last page, either from an edit click or from restoreState.
     */
    private Bundle lastpage;
    private final LayoutInflater inflater;
    private static String CLAZZ = NutritionPagerAdapter.class.getName();
    private static Logger LOG = Logger.getLogger(CLAZZ);

    public NutritionPagerAdapter(Activity context, List<JSONObject> data) {
        this.context = context;
        this.data = data;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        views = new View[data.size() + 1];
    }

    @Override
    public int getCount() {
        // The extra page is the editable one at index data.size().
        return data.size() + 1;
    }

    @Override
    public void destroyItem(View container, int position, Object object) {
        ((ViewPager)container).removeView((View)object);
    }

    @Override
    public Object instantiateItem(View container, int position) {
        ViewPager viewPager = (ViewPager) container;

        // A page that was built before is re-added as it is, so its fragment and its values
        // survive paging away and back.
        View existingView = views[position];
        if(existingView != null) {
            viewPager.addView(existingView, 0);
            return existingView;
        }

            FoodCalculatorFragment nutritionFragment = new FoodCalculatorFragment();
            final Bundle options = new Bundle();
        // Every position except the last shows a disabled calculator prefilled from
        // data.get(position).
        if(position < getCount()-1) {
                options.putBoolean("KEY_DISABLED", true);
                // The arguments are one-based and include the last page, so with 3 results
                // position 0 reads as 1 of 4.
                options.putString("KEY_MESSAGE", context.getString(R.string.choose_food_nutrition_page, position+1, getCount()));
                JSONObject values = data.get(position);
                Iterator<String> fields = values.keys();

                while(fields.hasNext()) {
                    String field = fields.next();
                    // desc and num are description and count fields, not nutrition values; every
                    // other key is put as a float under its own name.
                    if(field.equals("desc") || field.equals("num")) {
                    // Do nothing
                    }
                    else {
                        try {
                            options.putFloat(field, (float)values.getDouble(field));
                        } catch (JSONException e) {
                            LOG.log(Level.SEVERE, e.getMessage(), e);
                        }
                    }
                }
        }
        else {
            // Kept so that edit clicks and saveState can reach the editable page.
            lastPageFragment = nutritionFragment;
            options.putString("KEY_MESSAGE", context.getString(R.string.choose_food_nutrition_last));
            // Restores values saved from an edit click or from restoreState before this page
            // existed.
            if(lastpage != null) {
                options.putBundle("KEY_SAVED_STATE", lastpage);
            }
        }
        options.putBoolean("KEY_NO_CLEAR", true);
        nutritionFragment.setArguments(options);
        nutritionFragment.setActivity(context);
        final View root = nutritionFragment.onCreateView(inflater, viewPager, options);
        // getFragmentAtPosition reads the fragment back from this tag.
        root.setTag(nutritionFragment);
        nutritionFragment.onActivityCreated(options);

        View editButton = root.findViewById(R.id.edit_button);
        if(editButton != null) {
        final FoodCalculatorFragment f = nutritionFragment;
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh bundle receives the clicked page's state; if the last page already
                // exists its edit values are filled in directly, otherwise the bundle is handed
                // over when that page is instantiated.
                lastpage = new Bundle();
                f.onSaveInstanceState(lastpage);
                if(lastPageFragment != null) {
                    lastPageFragment.fillEditValues(lastpage);
                }
                // data.size() is the index of the editable last page.
                viewPager.setCurrentItem(data.size());
            }
                            });
        }
        viewPager.addView(root, 0);
        views[position] = root;
        return root;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view==object;
    }
    @Override
    public Parcelable saveState() {
        Bundle bundle = new Bundle();
        if(lastPageFragment!= null) {
            lastPageFragment.onSaveInstanceState(bundle);
        }
        return bundle;
    }
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        lastpage = (Bundle)state;
    }

    public FoodCalculatorFragment getFragmentAtPosition(int position) {
        // Only works for a page that has been instantiated, because views[position] stays null
        // until then.
        return (FoodCalculatorFragment)views[position].getTag();
    }
}
