/*
 * Shows the search results' nutrition pages for the chosen description and returns the picked
 * values. Results come from saved state after recreation, otherwise from the intent. Entries with
 * any null field are dropped before the rest go to NutritionPagerAdapter. On OK, the calculator of
 * the current page fills a bundle with its values, the description and the barcode value and type,
 * and that bundle becomes the activity's OK result.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldatra.wwdiary.FoodCalculatorFragment;
import com.weldatra.wwdiary.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBarcodeResultNutritionFragment extends Fragment implements View.OnClickListener {
    private static String CLAZZ = SelectBarcodeResultNutritionFragment.class.getName();
    private static Logger LOG = Logger.getLogger(CLAZZ);
    ViewPager nutrition;
    JSONArray data;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.barcode_result_nutrition_fragment, container, false);
        root.findViewById(R.id.item_cancel).setOnClickListener(this);
        root.findViewById(R.id.item_ok).setOnClickListener(this);

        nutrition = (ViewPager)root.findViewById(R.id.nutrition);

        return root;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        data = null;
        Bundle barcodeSearchData = getActivity().getIntent().getExtras();
        try {
            // After recreation the saved "data" string is preferred, so the intent extras are not
            // parsed again.
            String barcodeSearchResults  = (savedInstanceState != null && savedInstanceState.containsKey("data")) ? savedInstanceState.getString("data") : barcodeSearchData.getString(
                    SelectBarcodeResultActivity.EXTRA_BARCODE_SEARCH_RESULTS);
            if(barcodeSearchResults == null) {
                    data = new JSONArray();
                // Without results there is nothing to credit, so the disclaimer view in the
                // activity is hidden.
                getActivity().findViewById(R.id.disclaimer).setVisibility(View.GONE);
            }
            else {
                this.data = new JSONArray(barcodeSearchResults);
            }

            List<JSONObject> filteredData = new ArrayList(data.length());
            for(int i=0; i < data.length(); i++) {
                JSONObject values = data.getJSONObject(i);
                Iterator<String> fields = values.keys();
                boolean skip = false;
                // An entry is skipped as soon as one of its fields is JSON null, so the pager gets
                // only fully populated entries.
                while (!skip && fields.hasNext()) {
                    String field = fields.next();
                    if(values.isNull(field)) {
                        skip = true;
                    }
                }
                if(!skip) {
                    filteredData.add(values);
                }
            }

            nutrition.setAdapter(new NutritionPagerAdapter(getActivity(), filteredData));
        } catch (JSONException e) {
            LOG.log(Level.SEVERE, e.getMessage(), e);
            getActivity().setResult(SelectBarcodeResultActivity.RESULT_CODE_ERROR);
            getActivity().finish();
        }


        ((TextView)getActivity().findViewById(R.id.food_name)).setText(getArguments().getString("desc"));
    }

    public void onSaveInstanceState(Bundle outState) {
        // Saves the unfiltered array; filtering runs again in onActivityCreated.
        outState.putString("data", data.toString());
    }

    public void onClick(View v) {
        if(getActivity() == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.item_cancel:
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.item_ok:
                NutritionPagerAdapter adapter = (NutritionPagerAdapter)nutrition.getAdapter();
                // The page being shown decides the values: a read-only result page or the editable
                // last page.
                FoodCalculatorFragment f = adapter.getFragmentAtPosition(nutrition.getCurrentItem());
                Intent intent = new Intent();
                // The intent is still filled in after being registered, and the activity finishes
                // only after that, so the extras reach the caller.
                getActivity().setResult(Activity.RESULT_OK, intent);

                Bundle bundle = f.setValuesInBundle(new Bundle());
                bundle.putString("desc", getArguments().getString("desc"));
                // The barcode value and type are taken from the launching intent's extras.
                bundle.putString("code", getActivity().getIntent().getExtras().getString(SelectBarcodeResultActivity.EXTRA_BARCODE_VALUE));
                bundle.putString("codetype", getActivity().getIntent().getExtras().getString(SelectBarcodeResultActivity.EXTRA_BARCODE_TYPE));

                bundle.putString("desc", getArguments().getString("desc"));

                // The caller reads the whole result from this single bundle extra.
                intent.putExtra("com.weldatra.wwdiary.calculator.results", bundle);

                getActivity().finish();
                break;
            default:
                break;
        }
    }
}
