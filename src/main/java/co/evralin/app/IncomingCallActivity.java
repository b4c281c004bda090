package co.evralin.app;

import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The always-native, full-screen call screen. This Activity is what the
 * full-screen intent from {@link CallRingService}'s notification opens,
 * and the tap target for the call's normal (non-full-screen)
 * notification — so it renders whether the WebView/frontend is alive or
 * not. Answer/Decline delegate straight to {@link CallRingService} (which
 * forwards the action to the frontend via {@link MainActivity}) so this
 * Activity never needs to talk to the WebView itself.
 */
public class IncomingCallActivity extends AppCompatActivity {

    /**
     * Stays 0 when the launching intent carries no call_id.
     */
    private int callId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the lock-screen and screen-on settings apply when the
        // window first shows.
        showOverLockScreen();
        setContentView(R.layout.activity_incoming_call);

        applyIntent(getIntent());

        findViewById(R.id.call_answer).setOnClickListener(v -> {
            // The service forwards the action to MainActivity and stops the ring.
            startService(new Intent(this, CallRingService.class)
                .setAction(CallRing.ACTION_ANSWER)
                .putExtra(CallRing.EXTRA_CALL_ID, callId));
            finish();
        });

        findViewById(R.id.call_decline).setOnClickListener(v -> {
            startService(new Intent(this, CallRingService.class)
                .setAction(CallRing.ACTION_DECLINE)
                .putExtra(CallRing.EXTRA_CALL_ID, callId));
            finish();
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so getIntent and both buttons act on the latest call.
        setIntent(intent);
        applyIntent(intent);
    }

    private void applyIntent(Intent intent) {
        if (intent == null) return;
        callId = intent.getIntExtra(CallRing.EXTRA_CALL_ID, 0);
        String caller = intent.getStringExtra(CallRing.EXTRA_CALLER);
        TextView callerView = findViewById(R.id.call_caller);
        if (callerView != null) {
            callerView.setText(caller == null || caller.trim().isEmpty()
                ? CallRingService.DEFAULT_CALLER
                : caller);
        }
    }

    private void showOverLockScreen() {
        // setShowWhenLocked, setTurnScreenOn and requestDismissKeyguard exist from API 27. Older
        // releases use the window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = getSystemService(KeyguardManager.class);
            if (km != null) km.requestDismissKeyguard(this, null);
        } else {
            getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }
        // Keep the screen on while the activity is visible so the ring
        // isn't raced against the screen timing out.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
