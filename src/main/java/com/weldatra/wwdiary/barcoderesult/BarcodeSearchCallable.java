/*
 * Queries a food endpoint for nutrition data on a barcode and returns the reply's JSON array as
 * text in a Bundle. The request form carries the barcode, its type and the nutrient columns
 * wanted, chosen from the point-formula preferences. When the endpoint returns an empty array, a
 * BarcodeScrapeCallable for the same code is submitted to run in the background.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.accounts.Account;
import android.os.Bundle;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.util.Constants;
import com.weldatra.wwdiary.util.Util;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class BarcodeSearchCallable extends AbstractBarcodeCallable {
    /**
     * Serves both as the key read from the JSON reply and as the Bundle key holding the array
     * text.
     */
    public static final String DATA = "data";

    public BarcodeSearchCallable(final String barcode, final String type) {
        super(barcode, type);
    }

    private HttpEntity getEntity() throws UnsupportedEncodingException {
        // The name "columns" is repeated once per wanted nutrient. With the formula on and only
        // calories and fat enabled, the body is type, code, columns=cal and columns=fat. With the
        // formula on but no nutrient enabled, no columns field is sent at all.
        final List<NameValuePair> list = new ArrayList<NameValuePair>();
        list.add(new BasicNameValuePair("type", type));
        list.add(new BasicNameValuePair("code", barcode));

        // With the custom point formula, request only the columns it uses;
        // otherwise request the default columns
        if (prefs.getAsBoolean(R.string.preference_key_use_point_calc_formula, false)) {
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_calories, false)) {
                list.add(new BasicNameValuePair("columns", "cal"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fat, false)) {
                list.add(new BasicNameValuePair("columns", "fat"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_satfat, false)) {
                list.add(new BasicNameValuePair("columns", "satfat"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_sugar, false)) {
                list.add(new BasicNameValuePair("columns", "sugar"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_carbs, false)) {
                list.add(new BasicNameValuePair("columns", "carbs"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_fiber, false)) {
                list.add(new BasicNameValuePair("columns", "fiber"));
            }
            if (prefs.getAsBoolean(R.string.preference_key_custom_pointcalc_use_protein, false)) {
                list.add(new BasicNameValuePair("columns", "protein"));
            }
        } else {
            list.add(new BasicNameValuePair("columns", "carbs"));
            list.add(new BasicNameValuePair("columns", "fat"));
            list.add(new BasicNameValuePair("columns", "fiber"));
            list.add(new BasicNameValuePair("columns", "protein"));
        }

        return new UrlEncodedFormEntity(list);
    }

    private HttpPost getPost() throws UnsupportedEncodingException {
        final HttpPost post = new HttpPost(Constants.server("https://www.service.example/app/food"));
        final HttpEntity entity = getEntity();
        // The form's Content-Type is also set on the request itself.
        post.setHeader(entity.getContentType());
        post.setEntity(entity);
        return post;
    }

    @Override
    public Bundle call() throws Exception {
        final Bundle b = new Bundle();

        // The account is looked up first, so a missing account throws MissingAccountException
        // before any request is built or sent.
        final Account account = getAccount();
        final HttpPost post = getPost();
        final HttpClient client = getClient();

        // The response from Util.sendRequest is drained in finally, whatever happens while reading
        // it.
        final HttpResponse response = Util.sendRequest(context, client, post, account, true);
        try {
            // If the thread was interrupted, the Bundle comes back empty. This check also clears
            // the interrupt flag.
            if (!Thread.interrupted()) {
                final JSONObject root = Util.getJSONResponse(response);
                b.putString(DATA, root.optJSONArray(DATA).toString());
                // Nothing known for the code yet: the scrape reports it to the service.
                if (root.optJSONArray(DATA).length() == 0) {
                    // The returned Future is dropped, so this call returns without waiting for the
                    // scrape.
                    Util.HTTP_REQUEST_EXECUTOR.submit(new BarcodeScrapeCallable(barcode, type));
                }
            }
        } finally {
            consume(response);
        }
        // Without an interruption, the Bundle holds the array as JSON text under DATA.
        return b;

    }
}
