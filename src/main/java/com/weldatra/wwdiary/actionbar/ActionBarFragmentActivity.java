package com.weldatra.wwdiary.actionbar;

import android.support.v4.app.FragmentActivity;

/**
 * The base of every screen. The bar itself is the platform's action bar that the theme gives.
 */
public class ActionBarFragmentActivity extends FragmentActivity {
}
