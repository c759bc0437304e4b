/*
 * Chooses between registration and the main screen by whether a registration id is already saved.
 * On a first run, the name and phone number are saved and registration runs on a background
 * thread, with its result handled on the UI thread. Success starts the intro for a result; failure
 * shows a message and lets the user try again. When the intro returns, the main screen opens if it
 * ended with OK, and the splash screen finishes in every case.
 */
package com.mirenix.picupdialer.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.mirenix.picupdialer.R;
import com.mirenix.picupdialer.app.network.NetworkHandler;
import com.mirenix.picupdialer.app.util.SmsSender;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's entry. A registered user goes straight to the main screen; otherwise the user's name
 * and phone number are asked for, the device is registered, and the intro runs before the main
 * screen opens.
 */
public class SplashActivity extends Activity {

    /**
     * Also used by MainActivity when the intro is run again from its menu, so both activities must
     * agree on this value.
     */
    public static final int REQUEST_INTRO = 18;

    private SharedPreferences mPreferences;
    private Button mRegisterButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPreferences = getSharedPreferences("PicUpPreferences", Context.MODE_PRIVATE);
        // Any non-empty saved id counts as registered, and the splash screen is closed before its
        // layout is shown.
        if (!mPreferences.getString("registration_id", "").isEmpty()) {
            startActivity(new Intent(this, MainActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.splash_activity);
        final EditText name = (EditText) findViewById(R.id.registrationName);
        final EditText phone = (EditText) findViewById(R.id.registrationPhone);
        mRegisterButton = (Button) findViewById(R.id.registrationButton);
        mRegisterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String userName = name.getText().toString().trim();
                String phoneNumber = phone.getText().toString().trim();
                // A blank name or number, after trimming, does nothing and gives no message.
                if (userName.isEmpty() || phoneNumber.isEmpty())
                    return;
                // Saved before registering, so MainActivity later reads them for the profile
                // uploads.
                mPreferences.edit().putString("user_name", userName).putString("phone_number", phoneNumber).apply();
                // Disabled so that repeated taps cannot start a second registration while one is
                // running.
                mRegisterButton.setEnabled(false);
                register(userName, phoneNumber);
            }
        });
    }

    private void register(final String userName, final String phoneNumber) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The network call runs on this worker thread, and the UI is updated only inside
                // runOnUiThread.
                final boolean registered = NetworkHandler.registerInBackground(SplashActivity.this, userName, phoneNumber);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (registered) {
                            Intent intro = new Intent(SplashActivity.this, CarouselActivity.class);
                            intro.putExtra("extra_from_registration", true);
                            // The intro is started for a result, so onActivityResult decides
                            // whether to open the main screen.
                            startActivityForResult(intro, REQUEST_INTRO);
                        } else {
                            Toast.makeText(SplashActivity.this, R.string.registration_failed, Toast.LENGTH_LONG).show();
                            // Enabled again so the user can retry with the same or corrected
                            // input.
                            mRegisterButton.setEnabled(true);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The intro finishes with OK from its done button (the main screen is opened here) or starts
     * the main screen itself when skipped from its last page.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome opens nothing here; finish below still closes the splash screen.
        if (requestCode == REQUEST_INTRO && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("extra_invite_all_contacts", false))
                inviteAllContacts(this);
            Intent main = new Intent(this, MainActivity.class);
            main.putExtra("extra_from_registration", true);
            startActivity(main);
        }
        // Runs for every result, so the splash screen never stays under the main screen.
        finish();
    }

    /**
     * Sends the invitation SMS to every number in the phone book, off the main thread.
     */
    public static void inviteAllContacts(final Context context) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Every phone entry in the phone book is collected, including repeats of the same
                // number.
                List<String> numbers = new ArrayList<String>();
                Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);
                if (cursor != null) {
                    while (cursor.moveToNext())
                        numbers.add(cursor.getString(0));
                    cursor.close();
                }
                // The whole list is handed to SmsSender in one call, still on this worker thread.
                new SmsSender(context).sendPostRequest(numbers);
            }
        }).start();
    }
}
