/*
 * Hosts the barcode result screens from its layout and defines the intent extra keys and the error
 * result code that the result fragments read and return.
 */
package com.weldatra.wwdiary.barcoderesult;

import android.os.Bundle;

import com.weldatra.wwdiary.R;
import com.weldatra.wwdiary.actionbar.ActionBarFragmentActivity;

public class SelectBarcodeResultActivity extends ActionBarFragmentActivity {
    public static final String EXTRA_BARCOD_SEARCH_ERROR =
            "com.weldatra.wwdiary.barcode.search.error";
    public static final String EXTRA_BARCODE_VALUE =
            "com.weldatra.wwdiary.barcode.value";
    public static final String EXTRA_BARCODE_TYPE =
            "com.weldatra.wwdiary.barcode.type";
    public static final String EXTRA_BARCODE_SEARCH_RESULTS =
            "com.weldatra.wwdiary.barcode.search.results";
    /**
     * RESULT_FIRST_USER is the first result code the platform leaves for app use.
     */
    public static final int RESULT_CODE_ERROR = RESULT_FIRST_USER;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_result_activity);
    }
}
