/*
 * Lets the user choose a description for a scanned barcode. It reads the search error or the JSON
 * results from the launching intent, sums each description's count and offers the ten most
 * frequent in a spinner that fills an editable text field. On OK it replaces itself with
 * SelectBarcodeResultNutritionFragment, passing the chosen text as the desc argument. Cancel ends
 * the activity with RESULT_CANCELED.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.accounts.MissingAccountException;
import com.weldatra.wwdiary.sync.NoSubscriptionException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectBarcodeResultDescFragment extends Fragment implements View.OnClickListener {
    private static String CLAZZ = SelectBarcodeResultDescFragment.class.getName();
    private static Logger LOG = Logger.getLogger(CLAZZ);
    private Spinner spinner;
    private EditText desc;
    private TextView message;

    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
                View root = inflater.inflate(R.layout.barcode_result_desc_fragment, container, false);

        root.findViewById(R.id.item_cancel).setOnClickListener(this);
        root.findViewById(R.id.item_ok).setOnClickListener(this);
        spinner = (Spinner)root.findViewById(R.id.found_desc);
        desc = (EditText)root.findViewById(R.id.edit_desc);
        message = (TextView)root.findViewById(R.id.search_messsage);
        // Lets links in the HTML error texts set below be tapped.
        message.setMovementMethod(LinkMovementMethod.getInstance());
        return root;
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The spinner stays disabled unless at least one result is parsed.
        spinner.setEnabled(false);

        Bundle bundle = getActivity().getIntent().getExtras();
        // The search error is passed as a Throwable extra; its type decides which message is
        // shown.
        Throwable error = (Throwable)bundle.get(
                SelectBarcodeResultActivity.EXTRA_BARCOD_SEARCH_ERROR);
        JSONArray nutritions = null;
        if(error != null) {
            // The account and subscription messages are parsed as HTML; the network message is
            // shown as plain text.
            if(error instanceof MissingAccountException) {
                message.setText(Html.fromHtml(getString(R.string.error_no_account)));
            }
            else if(error instanceof NoSubscriptionException) {
                message.setText(Html.fromHtml(getString(R.string.error_no_subscription)));
            }
            else {
                message.setText(getString(R.string.error_barcode_network));
            }
            // An empty array skips the spinner setup, and because error is set, the no-results
            // text further down does not overwrite the error message.
            nutritions = new JSONArray();
        }
        else {
            try {
                nutritions = new JSONArray(bundle.getString(
                        SelectBarcodeResultActivity.EXTRA_BARCODE_SEARCH_RESULTS));
            }
            catch (JSONException e) {
                // Unparseable results are handled as an empty list, which shows the no-results
                // message.
                nutritions = new JSONArray();
            }
        }

        if(nutritions.length() > 0) {
            spinner.setEnabled(true);
            final Map<String, Integer> namecount = new HashMap<String, Integer>();
            // Orders descriptions by summed count, ascending, equal counts by name. The list is
            // reversed below so the most frequent name comes first.
            TreeSet<String> namesSet = new TreeSet(new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Ties are ordered by reversed name, so after the list is reversed they read
                    // alphabetically; with counts A=5, B=2, C=2 the set holds C, B, A and the list
                    // becomes A, B, C.
                    int c = namecount.get(lhs).compareTo(namecount.get(rhs));
                    return c != 0 ? c : rhs.compareTo(lhs);
                }
            });

            try {
                for(int i=0; i < nutritions.length(); i++) {
                    JSONObject nutrition = nutritions.getJSONObject(i);
                    String description = nutrition.getString("desc");

                    Integer count = namecount.get(description);
                    if(count == null) {
                        count = 0;
                    }
                    // Entries sharing a description are merged, so "Milk" with num 3 and "Milk"
                    // with num 4 give a count of 7.
                    count += nutrition.getInt("num");
                    namecount.put(description, count);
                }
                // Added once every count is summed, so no name moves after it is placed.
                namesSet.addAll(namecount.keySet());
            } catch (JSONException e) {
                LOG.log(Level.SEVERE, e.getMessage(), e);
                // A malformed entry ends the activity with the error code that the caller sees.
                getActivity().setResult(SelectBarcodeResultActivity.RESULT_CODE_ERROR);
                getActivity().finish();
            }

            List<String> names = new ArrayList(namesSet);
            Collections.reverse(names);
            // At most ten descriptions are offered.
            names = names.subList(0, Math.min(names.size(), 10));

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(),
                    android.R.layout.simple_spinner_item, names);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setSelection(0);
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Choosing an entry overwrites the text field, which the user can still edit
                    // afterwards.
                    desc.setText((String)spinner.getAdapter().getItem(position));
                }

                public void onNothingSelected(AdapterView<?> parent) {}
            });
            // Prefills the field with the most frequent description.
            desc.setText((String) spinner.getAdapter().getItem(0));
        }
        else if(error == null) {
            message.setText(getString(R.string.message_no_results_found));
        }
    }

    public void onClick(View v) {
        // Clicks that arrive after the fragment has detached are ignored.
        if(getActivity() == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.item_cancel:
                getActivity().setResult(Activity.RESULT_CANCELED);
                getActivity().finish();
                break;
            case R.id.item_ok:
                String description = desc.getText().toString();
                // Only an empty string is rejected; text made only of spaces gets through.
                if(description.equals("")) {
                    Toast.makeText(getActivity(), R.string.error_blank_description, Toast.LENGTH_SHORT).show();
                    return;
                }

                Bundle args = new Bundle();
                // The nutrition fragment reads this desc argument as the food name and returns it
                // with the result.
                args.putString("desc", desc.getText().toString());
                Fragment nutritionFragment = new SelectBarcodeResultNutritionFragment();
                nutritionFragment.setArguments(args);
                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The replacement goes on the back stack, so Back brings this fragment back with
                // its views.
                ft.remove(this);
                ft.addToBackStack(null);
                ft.add(android.R.id.content, nutritionFragment);
                ft.commit();
                break;
            default:
                break;
        }
    }
}
