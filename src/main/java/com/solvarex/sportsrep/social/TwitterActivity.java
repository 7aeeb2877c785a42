/*
 * Provides a screen that signs in to Twitter with a username and password, then either returns the
 * access token to its caller or posts a status message. onCreate builds a TwitterClient. If a
 * token survived recreation it jumps straight to the message page; otherwise it prefills the login
 * fields from stored preferences. The connect and send buttons each run their blocking client call
 * in an AsyncTask. The task shows a progress dialog and passes the outcome on as a possibly null
 * IOException. When started with ACTION_LOGIN, a successful sign-in finishes with the username and
 * token pair as the result instead of showing the message page.
 */
package com.solvarex.sportsrep.social;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.util.Log;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.twitter.android.TwitterClient;

import java.io.IOException;

public class TwitterActivity extends Activity implements TextWatcher, View.OnClickListener {
    /**
     * Intent action that TwitterSocialPlugin sets when it only wants a login. connect's
     * onProgressUpdate compares it to choose between returning a result and opening the message
     * page.
     */
    public static final String ACTION_LOGIN = "social.intent.action.DIAL";
    public static final String EXTRA_MESSAGE = "android.intent.extra.TEXT";
    public static final String EXTRA_USERNAME = "social.intent.extra.USERNAME";
    public static final String EXTRA_PASSWORD = "social.intent.extra.PASSWORD";
    public static final String EXTRA_TOKEN = "social.intent.extra.TOKEN";
    public static final String EXTRA_TOKEN_SECRET = "social.intent.extra.TOKEN_SECRET";
    /**
     * Consumer credentials are read from the API settings once per instance and passed to the
     * TwitterClient built in onCreate.
     */
    private final String CONSUMER_KEY = API.getString("twitter_key");
    private final String CONSUMER_SECRET = API.getString("twitter_secret");


    /**
     * Holds the access token after authorize. getToken returns it as an array with the token at
     * index 0 and the secret at index 1, and onCreate treats null as not signed in.
     */
    private TwitterClient m_client;
    private ProgressDialog m_progress;


    @Override
    protected void onPreCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        setContentView(R.layout.twitter);
        m_client = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);

        // A token stored by onSaveInstanceState is put back, so a recreated activity does not ask
        // the user to sign in again.
        if (state != null) {
            String[] token = state.getStringArray("token");
            if (token != null) {
                m_client.setToken(token[0], token[1]);
            }
        }

        m_progress = new ProgressDialog(this);
        m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog stays up until the task's onPostExecute dismisses it.
        m_progress.setCancelable(false);

        findViewById(R.id.connect).setOnClickListener(this);
        findViewById(R.id.send).setOnClickListener(this);

        // With a token the login page is skipped; without one the login fields are filled from
        // preferences.
        if (m_client.getToken() != null) {
            editMessage();
        } else {
            restoreSession();
        }

    }

    @Override
    protected void onDestroy() {
        // Dismisses the dialog in case the activity is destroyed while a task still shows it.
        m_progress.dismiss();
        super.onDestroy();
    }

    /**
     * Stores the credentials in the "twitter" preferences. It is called with nulls to overwrite
     * them when the session box is unchecked.
     */
    private void saveSession(String username, String password) {
        SharedPreferences.Editor editor = getSharedPreferences("twitter").edit();
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    /**
     * Fills the login fields from preferences, which give null when nothing was stored. It also
     * ticks the session box, so saving stays on unless the user clears it.
     */
    private void restoreSession() {
        SharedPreferences prefs = getSharedPreferences("twitter");
        String username = prefs.getString("username", null);
        ((EditText) findViewById(R.id.username)).setText(username);
        String password = prefs.getString("password", null);
        ((EditText) findViewById(R.id.password)).setText(password);
        ((CheckBox) findViewById(R.id.session)).setChecked(true);
    }

    private void closeSoftKeyboard() {
        EditText edit = (EditText) findViewById(R.id.password);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Hides the keyboard through the password field's window token before a dialog or toast
        // appears.
        imm.hideSoftInputFromWindow(edit.getWindowToken(), 0);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.connect:
                closeSoftKeyboard();
                String username = ((EditText) findViewById(R.id.username)).getText().toString();
                String password = ((EditText) findViewById(R.id.password)).getText().toString();
                // Both fields must be non-empty; otherwise only a toast is shown, and nothing is
                // saved or sent.
                if ((username.length() == 0) || (password.length() == 0)) {
                    makeToast(getString(R.string.twitter_session_error));
                    break;
                }
                boolean saveSession = ((CheckBox) findViewById(R.id.session)).isChecked();
                if (saveSession) {
                    saveSession(username, password);
                } else {
                    saveSession(null, null);
                }
                connect(username, password);
                break;
            case R.id.send:
                closeSoftKeyboard();
                String msg = ((EditText) findViewById(R.id.message)).getText().toString();
                send(msg);
                break;
        }
    }

    private void connect(final String username, final String password) {
        new AsyncTask<IOException>(this) {

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.twitter_connecting));
            }

            @Override
            protected void doInBackground() throws Exception {
                try {
                    m_client.authorize(username, password);
                    // A null argument signals success; onProgressUpdate tells the two outcomes
                    // apart by it.
                    publishProgress(null);
                } catch (IOException e) {
                    publishProgress(e);
                }
            }

            @Override
            protected void onProgressUpdate(IOException e) {
                if (e != null) {
                    // false keeps the screen open, so the user can correct the credentials and try
                    // again.
                    error(getString(R.string.twitter_connect_error), e, false);
                } else if (ACTION_LOGIN.equals(getIntent().getAction())) {
                    loginSuccess(username, password);
                } else {
                    editMessage();
                }
            }

            @Override
            protected void onPostExecute() {
                hideProgress();
            }

        }.execute();
    }

    private void loginSuccess(String username, String password) {
        Intent result = new Intent();
        result.putExtra(EXTRA_USERNAME, username);
        // TwitterSocialPlugin reads these two extras back to set the token on its own client.
        result.putExtra(EXTRA_TOKEN, m_client.getToken()[0]);
        result.putExtra(EXTRA_TOKEN_SECRET, m_client.getToken()[1]);
        setResult(RESULT_OK, result);
        finish();
    }

    private void loginFailed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    /**
     * Shows the flipper's second child, the message page, prefilled with the caller's
     * EXTRA_MESSAGE.
     */
    private void editMessage() {
        EditText edit = (EditText) findViewById(R.id.message);
        // The watcher is added before setText, so afterTextChanged already runs for the prefilled
        // text and the counter is right from the start.
        edit.addTextChangedListener(this);
        edit.setText(getIntent().getExtras().getString(EXTRA_MESSAGE));

        ((ViewFlipper) findViewById(R.id.flipper)).setDisplayedChild(1);
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Shows how many of 140 characters remain. A 30-character message gives 110, and the value
        // goes negative past 140.
        String msg = getString(R.string.twitter_info, 140 - editable.length());
        ((TextView) findViewById(R.id.count)).setText(msg);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    private void send(final String msg) {
        new AsyncTask<IOException>(this) {

            @Override
            protected void onPreExecute() {
                showProgress(getString(R.string.twitter_sending));
            }

            @Override
            protected void doInBackground() throws Exception {
                try {
                    m_client.setStatus(msg);
                    publishProgress(null);
                } catch (IOException e) {
                    publishProgress(e);
                }
            }

            @Override
            protected void onProgressUpdate(IOException e) {
                if (e != null) {
                    // true ends the activity after the error message, unlike a failed connect.
                    error(getString(R.string.twitter_send_error), e, true);
                } else {
                    makeToast(getString(R.string.twitter_sent));
                    finish();
                }
            }

            @Override
            protected void onPostExecute() {
                hideProgress();
            }

        }.execute();
    }

    private void showProgress(String msg) {
        m_progress.setMessage(msg);
        m_progress.show();
    }

    private void hideProgress() {
        m_progress.dismiss();
    }

    private void error(String msg, Exception e, boolean finish) {
        Log.e(e);
        showErrorMessage(msg, finish);
    }

    @Override
    public void onBackPressed() {
        // Reports cancellation, so a caller waiting for a login result is woken without a token.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        // Saves the token pair, possibly null, so onCreate can restore it after recreation.
        state.putStringArray("token", m_client.getToken());
        super.onSaveInstanceState(state);
    }


}
