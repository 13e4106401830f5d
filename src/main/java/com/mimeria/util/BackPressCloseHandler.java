/*
 * Finishes the activity when back is pressed again within 2000 ms; otherwise records the press
 * time and shows a toast.
 */
package com.mimeria.util;

import android.app.Activity;
import android.widget.Toast;

// 뒤로가기 두 번 눌러 종료
public class BackPressCloseHandler {
    private long backKeyPressedTime = 0;
    private final Activity activity;

    public BackPressCloseHandler(Activity activity) {
        this.activity = activity;
    }

    public void onBackPressed() {
        // With the field starting at 0, the first press always takes this branch.
        if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
            backKeyPressedTime = System.currentTimeMillis();
            Toast.makeText(activity, "'뒤로' 버튼을 한번 더 누르시면 종료됩니다.", Toast.LENGTH_SHORT).show();
            return;
        }
        activity.finish();
    }
}
