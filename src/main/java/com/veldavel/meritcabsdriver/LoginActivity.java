/*
 * The login screen. A tap on the login button sends phone and password to RetrofitService, which
 * answers through onSuccess or onFailure. Update checks answer through onUpdateAvailable. The two
 * link buttons open password change and registration. The static instance lets closeLoginScreen
 * finish this screen from elsewhere once the session is resumed. Callbacks are posted to the UI
 * thread before they touch views.
 */
package com.veldavel.meritcabsdriver;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.veldavel.meritcabsdriver.callback.LoginCallback;
import com.veldavel.meritcabsdriver.callback.UpdateCallback;
import com.veldavel.meritcabsdriver.data.DriverSession;
import com.veldavel.meritcabsdriver.utils.RequestType;

/**
 * Phone and password go to RetrofitService.login. An active account's session is stored and
 * MainActivity hands the start on to SessionManager.resumeSession, which opens HomeScreen and
 * closes this screen. A failed login shows the text login gives (the server's message, or the
 * deactivated message); a forced logout (action force_logout) shows its "message" extra.
 */
public class LoginActivity extends AppCompatActivity implements LoginCallback, UpdateCallback {

    /**
     * The open login screen, or null. onCreate sets it, and closeLoginScreen and onDestroy clear
     * it.
     */
    private static LoginActivity instance;

    private EditText phoneInput;
    private EditText passwordInput;
    private TextView messageView;

    /**
     * Closes the login screen if one is open.
     */
    public static void closeLoginScreen(Context context) {
        // With no login screen open this does nothing; the context argument is not used.
        if (instance != null) {
            instance.finish();
            instance = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        instance = this;

        phoneInput = (EditText) findViewById(R.id.login_phone);
        passwordInput = (EditText) findViewById(R.id.login_password);
        messageView = (TextView) findViewById(R.id.login_message);

        // Only a forced logout shows a message on entry; a normal start leaves the message empty.
        if (RequestType.force_logout.getValue().equals(getIntent().getAction())) {
            messageView.setText(getIntent().getStringExtra("message"));
        }

        findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The old message is cleared before the request, so a new failure shows only its
                // own text.
                messageView.setText("");
                VeldavelApp.instance.retrofitService.login(phoneInput.getText().toString(), passwordInput.getText().toString(), LoginActivity.this);
            }
        });

        findViewById(R.id.login_forgot_password).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(LoginActivity.this, ChangePasswordActivity.class);
                // The typed phone, which may be empty, goes along to the password change screen.
                intent.putExtra("phone", phoneInput.getText().toString());
                startActivity(intent);
            }
        });

        findViewById(R.id.login_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(LoginActivity.this, RegistrationActivity.class));
            }
        });

        // RetrofitService is bound unless the system restored this screen in a new process.
        if (VeldavelApp.instance.retrofitService != null) {
            VeldavelApp.instance.retrofitService.checkAppVersion(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Cleared only when this screen is still the one stored, so a newer login screen is not
        // forgotten.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Replies may arrive off the main thread, so the screen work is posted to it.
     */
    @Override
    public void onSuccess(final DriverSession session) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The session is stored and made the current booking before MainActivity starts,
                // because resumeSession works from it.
                session.save();
                VeldavelApp.instance.currentBooking = session;
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
        });
    }

    @Override
    public void onFailure(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageView.setText(message);
            }
        });
    }

    /**
     * The update prompt: Update opens the app's store page; an optional update can be put off.
     */
    @Override
    public void onUpdateAvailable(final boolean optional) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A required update cannot be dismissed, since the dialog is not cancelable and
                // has no Later button.
                AlertDialog.Builder builder = new AlertDialog.Builder(LoginActivity.this)
                        .setTitle(R.string.app_update_title)
                        .setMessage(R.string.app_update_msg)
                        .setCancelable(optional)
                        .setPositiveButton(R.string.app_update_now, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens the app's store page for this package name. The dialog is
                                // not closed here if the driver returns.
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + getPackageName())));
                            }
                        });
                if (optional) {
                    builder.setNegativeButton(R.string.app_update_later, null);
                }
                builder.show();
            }
        });
    }
}
