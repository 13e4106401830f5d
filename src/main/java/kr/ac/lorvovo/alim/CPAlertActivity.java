/*
 * Shows a received push's title and body as a popup. The open button passes the push's sender and
 * message ids to MainActivity and closes the popup; the close button only finishes it.
 */
package kr.ac.lorvovo.alim;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.HashMap;

import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_BODY;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_INFO;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_MESSAGE_ID;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_SENDER_ID;
import static kr.ac.lorvovo.alim.APP_CONFIG.FCM_TITLE;

// 앱 사용 중 받은 푸시 알림 팝업
public class CPAlertActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alert);

        // The starting intent must carry the push data as a HashMap under FCM_INFO, keyed by
        // APP_CONFIG's push-data names.
        final HashMap<String, String> fcmInfo = (HashMap<String, String>) getIntent().getSerializableExtra(FCM_INFO.getValue());
        ((TextView) findViewById(R.id.alertTitle)).setText(fcmInfo.get(FCM_TITLE.getValue()));
        ((TextView) findViewById(R.id.alertBody)).setText(fcmInfo.get(FCM_BODY.getValue()));

        findViewById(R.id.alertOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(CPAlertActivity.this, MainActivity.class);
                // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward and hands it
                // this intent instead of stacking a new copy; PushTest relies on this to have the
                // running instance open the link.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra(FCM_SENDER_ID.getValue(), fcmInfo.get(FCM_SENDER_ID.getValue()));
                intent.putExtra(FCM_MESSAGE_ID.getValue(), fcmInfo.get(FCM_MESSAGE_ID.getValue()));
                startActivity(intent);
                // Finishing removes the popup from the back stack, so back from MainActivity does
                // not return to it.
                finish();
            }
        });
        findViewById(R.id.alertClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
