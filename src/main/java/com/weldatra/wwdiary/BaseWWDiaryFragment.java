/*
 * Base fragment that injects its dependencies as soon as it is attached to an activity.
 */
package com.weldatra.wwdiary;

import android.app.Activity;
import android.support.v4.app.Fragment;

public class BaseWWDiaryFragment extends Fragment {

  public BaseWWDiaryFragment() {
  }
  
  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    
    WWDiary.getInjector().injectMembers(this);
  }

}
