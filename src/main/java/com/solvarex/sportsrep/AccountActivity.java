/*
 * Screen for creating, signing in to, editing and signing out of a user account, either by email
 * and password under provider "MR" or through Facebook, Twitter, Google or Weibo sign-in. With
 * launch arguments it runs as a wizard that opens the provider chooser dialog and finishes with a
 * result; without them it shows either the connected profile form or the create/connect buttons.
 * Each provider callback gathers a uid, names and email, then calls checkAccount in create mode or
 * connectAccount otherwise. Both go through AccountManager and send failure statuses to forms,
 * prompts or the error message. The shared fields m_create, m_wizard and m_dlg steer which path
 * runs and how it ends, and finish saves profile edits before closing.
 */
package com.solvarex.sportsrep;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.ext.app.Activity;
import android.ext.os.AsyncTask;
import android.ext.os.SimpleAsyncTask;
import android.ext.text.TextUtils;
import android.ext.util.Log;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.android.helpers.FbClient;
import com.google.android.gms.plus.model.people.Person;
import com.google.plus.PlusClient;
import com.solvarex.sportsrep.accounts.Account;
import com.solvarex.sportsrep.accounts.AccountException;
import com.solvarex.sportsrep.accounts.AccountManager;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.social.TwitterActivity;
import com.solvarex.sportsrep.stats.Stats;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.net.RequestListener;
import com.sina.weibo.sdk.openapi.legacy.AccountAPI;
import com.twitter.android.TwitterClient;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class AccountActivity extends BaseActivity implements FbClient.RequestListener, PlusClient.ConnectionListener, WeiboAuthListener, RequestListener {

    /**
     * Clickable span placed over the marked part of the cgu label; a tap opens a web view on the
     * "cgu" address returned by API.getUrl.
     */
    private class CguSpan extends ClickableSpan {

        public CguSpan() {
            super();
        }

        @Override
        public void onClick(View view) {
            showWebView(getString(R.string.dialog_cgu_title), API.getUrl("cgu"), null, "cgu");
        }
    }

    /**
     * Email remembered across runs: loaded from preferences in onCreate, updated by the email-path
     * forms, and written back in onSavePreferences; it prefills the connect form.
     */
    private String                          m_email;
    /**
     * Set by showAccountChooser before the chooser appears. Every provider callback reads it to
     * choose between checkAccount (create) and connectAccount, and connectAccount() reads it to
     * choose between the create and connect forms.
     */
    private boolean                         m_create = false;
    /**
     * True when launched with arguments. It makes setActivityResult set a result and finish,
     * suppresses the settings stat in onResume, and makes finish skip updateAccount.
     */
    private boolean                         m_wizard = false;
    /**
     * The single dialog currently shown by showDialog(int, View, Runnable); closeDialog dismisses
     * it, and the dismiss listener clears it.
     */
    private AlertDialog                     m_dlg;

    // FACEBOOK
    private String                          APP_ID; {
        // Instance initializers run in textual order, so APP_ID is assigned here before m_facebook
        // below is constructed with it.
        APP_ID = API.getString("facebook");
    }

    private FbClient                        m_facebook = new FbClient(APP_ID);

    // TWITTER
    private final String                    CONSUMER_KEY = API.getString("twitter_key");
    private final String                   	CONSUMER_SECRET = API.getString("twitter_secret");

    /**
     * Built during field initialization, after the key and secret above have been read, because
     * initializers run in textual order.
     */
    private TwitterClient 					m_twitter = new TwitterClient(CONSUMER_KEY, CONSUMER_SECRET);

    // GOOGLE
    private PlusClient                      m_plusClient;

    // WEIBO
    private final String 					APP_KEY = API.getString("weibo");

    /**
     * Redirect address passed with APP_KEY to WeiboAuth in weiboLogin.
     */
    private final String 					REDIRECT_URL = "http://open.weibo.com";

    @Override
    protected void onCreate(Bundle state, Object[] args) {
        setTitle(getString(R.string.account_title, getAppName()));

        // Keeps the keyboard hidden when the screen opens and pans the window instead of resizing
        // it when the keyboard appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        // Get preferences
        SharedPreferences prefs = getPreferences();
        // With no saved email, falls back to the first Google account name on the device, or null
        // if there is none.
        m_email = prefs.getString("email", getDefaultEmail());

        // Any argument switches to wizard mode; args[0] must be a Boolean, and true opens the
        // chooser in create mode.
        if (args.length > 0) {
            m_wizard = true;
            boolean create = (Boolean)args[0];
            showAccountChooser(create);
        }
        else {
            updateLayout();
        }
    }

    @Override
    protected void onResume(boolean restart) {
        super.onResume(restart);
        // Settings stat is recorded only for the non-wizard screen.
        if (!m_wizard) {
            Stats.onOpenSettings("account");
        }
    }

    /**
     * Reports a create or connect event with its origin: "first start" in wizard mode, "reading
     * profile" when the caller is ProfileActivity, and "settings" otherwise.
     */
    private void Stats_onCreateOrConnectAccount(boolean create, String provider) {
        boolean profile = false;

        // getCallingActivity is non-null only when this activity was started for a result, so
        // other launches count as settings.
        ComponentName caller = getCallingActivity();
        if (caller != null) {
            profile = caller.getClassName().equals(ProfileActivity.class.getName());
        }

        String from;
        if (m_wizard) from = "first start";
        else if (profile == true) from = "reading profile";
        else from = "settings";

        if (create) {
            Stats.onCreateAccount(provider, from);
        }
        else {
            Stats.onConnectAccount(provider, from);
        }

    }

    /**
     * Removes the <cgu> and </cgu> markers and spans the text between them. p2 is measured after
     * the opening tag is gone, so both indices fit the final string. Example: "Accept
     * <cgu>terms</cgu>." gives p1=7, then "Accept terms</cgu>." gives p2=12, so the span covers
     * "terms" in "Accept terms.".
     */
    private CharSequence linkify(String text) {
        int p1 = text.indexOf("<cgu>");
        text = text.replace("<cgu>", "");
        int p2 = text.indexOf("</cgu>");
        text = text.replace("</cgu>", "");

        Spannable ss = new SpannableString(text);
        ss.setSpan(new CguSpan(), p1, p2, 0);
        return ss;
    }

    /**
     * Rebuilds the whole screen from AccountManager.isConnected. The connected layout is the
     * editable profile that updateAccount later reads; the disconnected layout only offers create
     * and connect.
     */
    private void updateLayout() {
        if (AccountManager.isConnected(this)) {
            Account account = AccountManager.getAccount(this);

            setContentView(R.layout.account_connected);
            View content = getContentView();
            fitsActionBarOverlay(content);

            LinearLayout list = (LinearLayout)findViewById(R.id.list);
            // No confirm row on this screen; edits are validated and saved from finish via
            // updateAccount.
            removeView(list, R.id.confirm);

            // When BaseActivity.isChinese() is true, one field shows the joined name and the
            // last-name row is removed; updateAccount then stores NO_NAME as the last name.
            if (!BaseActivity.isChinese()) {
                setText(content, R.id.firstname, account.firstName);
                setText(content, R.id.lastname, account.lastName);
            }
            else {
                setText(content, R.id.firstname, concat(account.firstName, account.lastName));

                removeView(list, R.id.lastname);
            }

            setText(content, R.id.email, account.email);

            // Only "MR" accounts have a password, shown in both fields so that updateAccount's
            // confirmation check passes unchanged. Other providers lose both rows, and the email
            // field becomes the last input, so its IME action is set to Done.
            if (account.provider.equals("MR")) {
                setText(content, R.id.password, account.password);
                setText(content, R.id.password_confirm, account.password);
            }
            else {
                removeView(list, R.id.password);
                removeView(list, R.id.password_confirm);

                ((TextView)findViewById(R.id.email)).setImeOptions(EditorInfo.IME_ACTION_DONE);
            }

            // The cgu row belongs only to account creation.
            removeView(list, R.id.cgu);

            TextView digest = (TextView)findViewById(R.id.digest_label);
            // Fills the "%s" placeholder in the label with the app name.
            digest.setText(TextUtils.replaceAll(digest.getText(), "%s", getAppName()));
            final CheckedTextView check1 = (CheckedTextView)findViewById(R.id.digest_check);
            check1.setChecked(account.digest);
            // Passing true makes a tap anywhere on the row toggle the box.
            setCheckable(check1, true);

            TextView newsletter = (TextView)findViewById(R.id.newsletter_label);
            newsletter.setText(TextUtils.replaceAll(newsletter.getText(), "%s", getAppName()));
            final CheckedTextView check2 = (CheckedTextView)findViewById(R.id.newsletter_check);
            check2.setChecked(account.newsletter);
            setCheckable(check2, true);

            // The click is dispatched by id to onClick(int), which signs out of every provider.
            findViewById(R.id.disconnect).setOnClickListener(this);
        }
        else {
            setContentView(R.layout.account_disconnected);
            View content = getContentView();
            fitsActionBarOverlay(content);

            TextView summary = (TextView)findViewById(R.id.summary);
            summary.setText(TextUtils.replaceAll(summary.getText(), "%s", getAppName()));

            TextView summary2 = (TextView)findViewById(R.id.summary2);
            summary2.setText(TextUtils.replaceAll(summary2.getText(), "%s", getAppName()));

            findViewById(R.id.create).setOnClickListener(this);
            findViewById(R.id.connect).setOnClickListener(this);
        }
    }

    //
    // FACEBOOK
    //

    private void fbConnect() {
        // Asks for the "me" profile with the email permission; the answer arrives in
        // onComplete(JSONObject), onError or onCancel.
        m_facebook.request(this, "me", new String[] { "email" }, this);
    }

    private void fbDisconnect() {
        m_facebook.logout(this);
    }

    private boolean hasFacebook() {
        // Facebook is offered in the chooser only when the configured app id is non-empty.
        return (!APP_ID.equals(""));
    }

    /**
     * Facebook profile callback. A missing id, first_name, last_name or email key makes getString
     * throw, and the throwable is routed to onError.
     */
    @Override
    public void onComplete(JSONObject response) {
        try {
            String uid = response.getString("id");
            String firstName = response.getString("first_name");
            String lastName = response.getString("last_name");
            String email = response.getString("email");
            if (m_create) {
                checkAccount("Facebook", uid, firstName, lastName, email, null);
            }
            else {
                connectAccount("Facebook", uid, firstName, lastName, email, null);
            }
        }
        catch (final Throwable e) {
            onError(e);
        }
    }

    /**
     * Shared error sink for all providers and forms. It is also called from background work, so
     * logging and the message are posted to the UI thread.
     */
    @Override
    public void onError(final Throwable e) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.e(e);
                showErrorMessage(e.getMessage(), m_wizard && m_dlg == null);
            }
        });
    }

    /**
     * Only has an effect in wizard mode, where the activity finishes with RESULT_CANCELED;
     * setActivityResult ignores cancels otherwise.
     */
    @Override
    public void onCancel() {
        setActivityResult(RESULT_CANCELED);
    }

    //
    // TWITTER
    //

    private void twitterLogin() {
        // The listener is registered before starting TwitterActivity so the result is caught. It
        // removes itself after handling either outcome.
        addOnActivityResultListener(new Activity.OnActivityResultListener() {

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == RESULT_OK) {
                    // Token, secret and user name come from the result extras; the user name is
                    // used as the account email.
                    String TOKEN = data.getExtras().getString("social.intent.extra.TOKEN");
                    String TOKEN_SECRET = data.getExtras().getString("social.intent.extra.TOKEN_SECRET");

                    m_twitter.setToken(TOKEN, TOKEN_SECRET);

                    final String email = data.getExtras().getString("social.intent.extra.USERNAME");

                    // The profile is fetched in doInBackground and handed to onProgressUpdate
                    // through publishProgress, where the account call is made.
                    new AsyncTask<JSONObject>(AccountActivity.this) {
                        @Override
                        protected void doInBackground() throws Exception {
                            try {
                                JSONObject response = m_twitter.getProfile();
                                publishProgress(response);
                            }
                            catch (final Throwable e) {
                                AccountActivity.this.onError(e);
                            }
                        }

                        @Override
                        protected void onProgressUpdate(JSONObject response) {
                            try {
                                // The numeric id is turned into the string uid expected by
                                // AccountManager.
                                String uid = ""+response.getInt("id");
                                // The name is split on single spaces: "Ada Mae Lovelace" gives
                                // first "Ada" and last "Mae", later words are dropped, and a
                                // one-word name leaves lastName null.
                                String[] name = response.getString("name").split(" ");
                                String firstName = name.length > 0 ? name[0] : null;
                                String lastName = name.length > 1 ? name[1] : null;
                                if (m_create) {
                                    checkAccount("Twitter", uid, firstName, lastName, email, null);
                                }
                                else {
                                    connectAccount("Twitter", uid, firstName, lastName, email, null);
                                }
                            }
                            catch (final Throwable e) {
                                AccountActivity.this.onError(e);
                            }
                        }
                    }.execute();

                } else {
                    onCancel();
                }

                removeOnActivityResultListener(this);
            }
        });

        Intent intent = new Intent(this, TwitterActivity.class);
        // Request code 0; the result is picked up only by the listener registered above.
        intent.setAction("social.intent.action.DIAL");
        startActivityForResult(intent, 0);

    }

    private void twitterLogout() {
    }

    private boolean hasTwitter() {
        return false;
    }

    //
    // GOOGLE
    //

    private void signIn() {
        // The client is created lazily once and reused. connect() reports back through
        // onConnectionSuccess, onConnectionFailed or onConnectionCanceled.
        if (m_plusClient == null) {
            m_plusClient = new PlusClient(this, this);
        }
        m_plusClient.connect();
    }

    private void signOut() {
        if (m_plusClient != null) {
            m_plusClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {
        // Disconnects the Google client, if one was created, before the activity is torn down.
        signOut();
        super.onDestroy();
    }

    private boolean hasGoogle() {
        return PlusClient.isAvailable(this);
    }

    @Override
    public void onConnectionSuccess() {
        // A null person is reported as a missing client ID for this package and release
        // certificate.
        Person me = m_plusClient.getCurrentPerson();
        if (me == null) {
            onError(new Exception("No client ID defined for package " + getPackageName() + " and release certificate"));
        }
        else {
            Person.Name name = me.getName();
            String uid = me.getId();
            String firstName = name != null ? name.getGivenName() : null;
            String lastName = name != null ? name.getFamilyName() : null;
            // The email is the account name the client signed in with.
            String email = m_plusClient.getAccountName();
            if (m_create) {
                checkAccount("Google", uid, firstName, lastName, email, null);
            }
            else {
                connectAccount("Google", uid, firstName, lastName, email, null);
            }
        }
    }

    @Override
    public void onConnectionFailed(Exception e) {
        onError(e);
    }

    @Override
    public void onConnectionCanceled() {
        onCancel();
    }

    @Override
    public void onDisconnected() {}

    //
    // WEIBO
    //
    
    private void weiboLogin() {
        // Tries single sign-on first. If authorize throws IllegalArgumentException, it falls back
        // to WeiboAuth.anthorize with the same listener.
        final WeiboAuth weiboAuth = new WeiboAuth(this, APP_KEY, REDIRECT_URL, "");
        final SsoHandler ssoHandler = new SsoHandler(this, weiboAuth);
        // SsoHandler needs this activity's results, so every result is forwarded to
        // authorizeCallBack while the listener is registered.
        Activity.OnActivityResultListener _listener = new Activity.OnActivityResultListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
        };
		addOnActivityResultListener(_listener);
		// Final copy so the anonymous auth listener below can unregister it.
		final Activity.OnActivityResultListener listener = _listener;

		// Forwards each outcome to the activity's own handlers, then unregisters the result
		// listener so later activity results are not forwarded.
		WeiboAuthListener _wbAuthListener = new WeiboAuthListener() {
			
			@Override
			public void onComplete(Bundle values) {
				AccountActivity.this.onComplete(values);
				AccountActivity.this.removeOnActivityResultListener(listener);
			}
			
			@Override
			public void onCancel() {
				AccountActivity.this.onCancel();
				AccountActivity.this.removeOnActivityResultListener(listener);
			}
			
			@Override
			public void onWeiboException(WeiboException e) {
				AccountActivity.this.onWeiboException(e);
				AccountActivity.this.removeOnActivityResultListener(listener);
			}
		};

		try {
			ssoHandler.authorize(_wbAuthListener);
		}
		catch (IllegalArgumentException e) {
			weiboAuth.anthorize(_wbAuthListener);
		}
    }

    private void weiboLogout() {
    }

    private boolean hasWeibo() {
        return (!APP_KEY.equals(""));
    }

    /**
     * Weibo auth callback. A valid token leads to a uid request with this activity as
     * RequestListener, answered in onComplete(String); an invalid one is reported with the
     * bundle's "code" value.
     */
    @Override
	public void onComplete(Bundle values) {
        // 从 Bundle 中解析 Token
        Oauth2AccessToken mAccessToken = Oauth2AccessToken.parseAccessToken(values);
        if (mAccessToken.isSessionValid()) {
        	AccountAPI mAccountAPI = new AccountAPI(mAccessToken);
            mAccountAPI.getUid(this);
        } else {
        	onError(new WeiboException(values.getString("code")));
        }
	}
    
    /**
     * Uid response. Weibo supplies no name or email here, so the names are empty and the email
     * comes from the device's Google account. The account call is posted to the UI thread because
     * it opens dialogs.
     */
    @Override
    public void onComplete(String response) {
        try {
            JSONObject json = new JSONObject(response);
            final String uid = json.getString("uid");
            final String email = getDefaultEmail();
            
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (m_create) {
                        checkAccount("Weibo", uid, "", "", email, null);
                    }
                    else {
                        connectAccount("Weibo", uid, "", "", email, null);
                    }
                }
            });
        }
        catch (final Throwable e) {
            onError(e);
        }
    }
    
	/**
	 * Binary responses are ignored.
	 */
	public void onComplete4binary(ByteArrayOutputStream out) {
	}

	public void onIOException(IOException e) {
		onError(e);
	}
	
	/**
	 * The cast selects onError(Throwable) instead of calling this overload again.
	 */
	public void onError(WeiboException e) {
		onError((Throwable) e);
	}

	/**
	 * Same routing as onError(WeiboException): the cast picks the Throwable handler.
	 */
	@Override
	public void onWeiboException(WeiboException e) {
		onError((Throwable) e);
	}

    /**
     * Email-path entry from the chooser. Create mode opens an empty create form with the device
     * email; otherwise the connect form opens with the remembered m_email.
     */
    private void connectAccount() {
        String uid = null, firstName = null, lastName = null;
        String email = getDefaultEmail();
        if (m_create) {
            showCreateAccount("MR", uid, firstName, lastName, email, null);
        }
        else {
            showConnectAccount("MR", m_email, null);
        }
    }

    private String getDefaultEmail() {
        // Uses the first account of type "com.google"; returns null when there is none.
        android.accounts.Account[] accounts = android.accounts.AccountManager.get(this).getAccountsByType("com.google");
        return (accounts != null && accounts.length > 0) ? accounts[0].name : null;
    }

    private void setText(View content, int resourceId, String s) {
        TextView text = (TextView)content.findViewById(resourceId);
        text.setText(s);
    }

    /**
     * Returns "" instead of null so the validators can call length() safely.
     */
    private String getText(View content, int resourceId) {
        TextView text = (TextView)content.findViewById(resourceId);
        CharSequence s = text.getText();
        return (s != null) ? s.toString() : "";
    }

    private void setCheckable(final CheckedTextView check, boolean includeText) {
        // With includeText true the row containing the box toggles it; with false only the box
        // itself does, which leaves taps on the cgu label to its link.
        View parent = includeText ? (View)check.getParent() : check;
        parent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                check.toggle();
            }
        });
    }

    private void removeView(ViewGroup parent, int childId) {
        View child = parent.findViewById(childId);
        parent.removeView(child);
    }

    /**
     * The literal string "null" counts as empty in isEmpty, and is stored as lastName when
     * BaseActivity.isChinese() is true.
     */
    private static final String NO_NAME = "null";

    /**
     * Joins the names with one space, skipping empty parts: ("Li","Wei") gives "Li Wei",
     * ("null","Wei") gives "Wei", and (null,null) gives "".
     */
    private static String concat(String firstName, String lastName) {
        if (!isEmpty(firstName)) {
            if (!isEmpty(lastName))
                firstName += " " + lastName;
        }
        else if (!isEmpty(lastName)) {
            firstName = lastName;
        }
        else {
            firstName = "";
        }
        return firstName;
    }

    private static boolean isEmpty(String s) {
        return (s == null || s.equals("") || s.equals(NO_NAME));
    }

    private static final int MAX_NAME_LENGTH = 50;
    private static final String EMAIL_REGEXP = ".+@.+\\..+";
    private static final int MIN_PASSWORD_LENGTH = 6;

    /**
     * Shows one form dialog at a time, replacing any previous one. The OK button exists only when
     * next is given. Cancel, back and the Cancel button all hide the keyboard and report
     * RESULT_CANCELED.
     */
    private void showDialog(int title, final View content, final Runnable next) {
        AlertDialog dlg = new AlertDialog.Builder(this).setTitle(getString(title)).setView(content)
            .create();
        if (next != null) {
            // Empty listener so the button is created. The real handler is set after show, when
            // getButton can return it.
            dlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        }
        dlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                closeSoftKeyboard(content);
                setActivityResult(RESULT_CANCELED);
            }
        });
        dlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                closeSoftKeyboard(content);
                setActivityResult(RESULT_CANCELED);
            }
        });
        dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Clears m_dlg only if it still points at this dialog, so a late dismiss of a
                // replaced dialog cannot drop the newer one.
                if (m_dlg == dialog) m_dlg = null;
            }
        });
        // Opens the keyboard for form entry and pans rather than resizes.
        dlg.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        closeDialog();
        m_dlg = dlg;
        showDialog(dlg);
        if (next != null) {
            Button button = dlg.getButton(DialogInterface.BUTTON_POSITIVE);
            // Replacing the button's own click listener keeps the dialog open after OK, so a
            // validation error reported through onError leaves the form and its input in place.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    next.run();
                }
            });
        }
    }

    private void closeDialog() {
        if (m_dlg != null) {
            m_dlg.dismiss();
            m_dlg = null;
        }
    }

    private View inflate(int resourceId) {
        // Inflates with R.style.Theme and no parent, because the dialog supplies the container.
        Context context = new ContextThemeWrapper(this, R.style.Theme);
        LayoutInflater inflater = LayoutInflater.from(context);
        return inflater.inflate(resourceId, null, false);
    }

    /**
     * When BaseActivity.isChinese() is true and a Weibo key exists, only Weibo and email rows
     * remain. Otherwise each social row stays only if its has* check passes, and the Weibo row is
     * always removed. m_create is set before showing so later callbacks know the mode.
     */
    private void showAccountChooser(boolean create) {
        View content = inflate(R.layout.account_chooser);

        setText(content, R.id.fbconnect, getString(R.string.account_connect_with, "Facebook"));
        setText(content, R.id.twitter_login, getString(R.string.account_connect_with, "Twitter"));
        setText(content, R.id.google_signin, getString(R.string.account_connect_with, "Google"));
        setText(content, R.id.weibo_login, getString(R.string.account_connect_with, getString(R.string.weibo_title)));
        setText(content, R.id.account_connect, getString(R.string.account_connect_with_email));

        LinearLayout list = (LinearLayout)content.findViewById(R.id.list);

        if (BaseActivity.isChinese() && hasWeibo()) {
            removeView(list, R.id.fbconnect);
            removeView(list, R.id.twitter_login);
            removeView(list, R.id.google_signin);

            content.findViewById(R.id.weibo_login).setOnClickListener(this);
            content.findViewById(R.id.account_connect).setOnClickListener(this);
        }
        else {
            if (hasFacebook()) content.findViewById(R.id.fbconnect).setOnClickListener(this);
            else removeView(list, R.id.fbconnect);

            if (hasTwitter()) content.findViewById(R.id.twitter_login).setOnClickListener(this);
            else removeView(list, R.id.twitter_login);

            if (hasGoogle()) content.findViewById(R.id.google_signin).setOnClickListener(this);
            else removeView(list, R.id.google_signin);

            removeView(list, R.id.weibo_login);

            content.findViewById(R.id.account_connect).setOnClickListener(this);
        }

        m_create = create;
        showDialog(create ? R.string.account_create : R.string.account_connect, content, null);
    }

    /**
     * Create form, prefilled with provider data. "MR" keeps the password fields and drops the
     * confirm row; other providers drop both password rows and use the confirm title.
     */
    private void showCreateAccount(final String provider, final String uid, String firstName, String lastName, String email, String password) {
        View c = inflate(R.layout.account_create);
        final View content = c;

        LinearLayout list = (LinearLayout)c.findViewById(R.id.list);

        if (!BaseActivity.isChinese()) {
            setText(content, R.id.firstname, firstName);
            setText(content, R.id.lastname, lastName);
        }
        else {
            setText(content, R.id.firstname, concat(firstName, lastName));

            removeView(list, R.id.lastname);
        }

        setText(content, R.id.email, email);
        setText(content, R.id.password, password);

        if (provider.equals("MR")) {
            removeView(list, R.id.confirm);
        }
        else {
            removeView(list, R.id.password);
            removeView(list, R.id.password_confirm);
        }

        TextView cgu = (TextView)c.findViewById(R.id.cgu_label);
        // The app name is filled in first; the <cgu> markers are then turned into a span, and
        // LinkMovementMethod is needed for that span to receive taps.
        cgu.setText(linkify(TextUtils.replaceAll(cgu.getText(), "%s", getAppName()).toString()));
        cgu.setMovementMethod(LinkMovementMethod.getInstance());
        final CheckedTextView check0 = (CheckedTextView)c.findViewById(R.id.cgu_check);
        // The cgu box starts unchecked and must be ticked; digest and newsletter start checked.
        check0.setChecked(false);
        setCheckable(check0, false);

        TextView digest = (TextView)c.findViewById(R.id.digest_label);
        digest.setText(TextUtils.replaceAll(digest.getText(), "%s", getAppName()));
        final CheckedTextView check1 = (CheckedTextView)c.findViewById(R.id.digest_check);
        check1.setChecked(true);
        setCheckable(check1, true);

        TextView newsletter = (TextView)c.findViewById(R.id.newsletter_label);
        newsletter.setText(TextUtils.replaceAll(newsletter.getText(), "%s", getAppName()));
        final CheckedTextView check2 = (CheckedTextView)c.findViewById(R.id.newsletter_check);
        check2.setChecked(true);
        setCheckable(check2, true);

        int title = (provider.equals("MR")) ? R.string.account_create : R.string.account_confirm_title;
        // On OK, fields are checked in order: first name, last name, email, password, then cgu.
        // The first failure throws, goes to onError, and the dialog stays open.
        showDialog(title, content, new Runnable() {
            @Override
            public void run() {
                try {
                    Account account = new Account();
                    account.id = null;
                    account.provider = provider;
                    account.uid = uid;

                    if (!BaseActivity.isChinese()) {
                        account.firstName = validateFirstName(getText(content, R.id.firstname));
                        account.lastName = validateLastName(getText(content, R.id.lastname));
                    }
                    else {
                        account.firstName = validateFirstName(getText(content, R.id.firstname));
                        // Only one name field exists in this mode, so the last name is stored as
                        // NO_NAME.
                        account.lastName = NO_NAME;
                    }

                    account.email = validateEmail(getText(content, R.id.email));

                    if (provider.equals("MR")) {
                        account.password = getText(content, R.id.password);
                        String confirm = getText(content, R.id.password_confirm);
                        validatePassword(account.password, confirm);
                    }

                    final CheckedTextView check0 = (CheckedTextView)content.findViewById(R.id.cgu_check);
                    if (!check0.isChecked()) error(R.string.account_cgu_not_accepted);

                    final CheckedTextView check1 = (CheckedTextView)content.findViewById(R.id.digest_check);
                    account.digest = check1.isChecked();

                    final CheckedTextView check2 = (CheckedTextView)content.findViewById(R.id.newsletter_check);
                    account.newsletter = check2.isChecked();

                    // Only email-path accounts update the remembered email.
                    if (provider.equals("MR")) m_email = account.email;

                    createAccount(account);
                }
                catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    /**
     * Email and password sign-in form; the given values prefill it.
     */
    private void showConnectAccount(final String provider, String email, String password) {
        View c = inflate(R.layout.account_connect);
        final View content = c;
        setText(content, R.id.email, email);
        setText(content, R.id.password, password);

        // With an email already filled in, focus starts in the password field.
        if (email != null && email.length() > 0) {
            content.findViewById(R.id.password).requestFocus();
        }

        TextView forgot = (TextView)content.findViewById(R.id.forgot);
        // The forgot link validates and remembers the typed email, then asks for confirmation
        // before requesting a reset.
        forgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String email = validateEmail(getText(content, R.id.email));
                    m_email = email;
                    resetPassword(email);
                }
                catch (Exception e) {
                    onError(e);
                }
            }
        });

        showDialog(R.string.account_connect, content, new Runnable() {
            @Override
            public void run() {
                try {
                    String email = validateEmail(getText(content, R.id.email));
                    // Passing null as confirm limits the check to empty and minimum length.
                    String password = validatePassword(getText(content, R.id.password), null);

                    m_email = email;

                    // No uid or names for this path; AccountManager.connect gets the email and
                    // password.
                    connectAccount(provider, null, null, null, email, password);
                }
                catch (Exception e) {
                    onError(e);
                }
            }
        });
    }

    /**
     * Prompt that offers the create form with the same values after an email connect reports
     * status 1.
     */
    private void askCreateAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        showConfirmationMessage(
                getString(R.string.account_no_account_title),
                getString(R.string.account_no_account, getAppName()),
                getString(R.string.account_create), getString(android.R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        showCreateAccount(provider, uid, firstName, lastName, email, password);
                    }
                }
        );
    }

    /**
     * Wrong-password prompt whose button reopens the connect form with the same email and
     * password.
     */
    private void askConnectAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        showConfirmationMessage(
                getString(R.string.account_wrong_password_title),
                getString(R.string.account_wrong_password, getAppName()),
                getString(R.string.account_connect), getString(android.R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        showConnectAccount(provider, email, password);
                    }
                }
        );
    }

    /**
     * Same title and text as askConnectAccount, but its button starts a password reset for the
     * email.
     */
    private void askRetryAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        showConfirmationMessage(
                getString(R.string.account_wrong_password_title),
                getString(R.string.account_wrong_password, getAppName()),
                getString(R.string.account_forgot_title), getString(android.R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        resetPassword(email);
                    }
                }
        );
    }

    /**
     * Waiting prompt with the email in its text; Refresh runs connectAccount again with the same
     * arguments.
     */
    private void askRefreshAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        showConfirmationMessage(
                getString(R.string.account_wait_for_confirmation_title),
                getString(R.string.account_wait_for_confirmation, email),
                getString(R.string.refresh), getString(android.R.string.cancel),
                new Runnable() {
                    @Override
                    public void run() {
                        connectAccount(provider, uid, firstName, lastName, email, password);
                    }
                }
        );
    }

    /**
     * Create-mode path for social providers: a connect is tried first. On success a login message
     * is shown and RESULT_OK is set when it is closed, and a connect stat is recorded. Status 1
     * opens the create form directly, 6 asks to connect, 7 asks to refresh, and any other status
     * is shown as an error.
     */
    private void checkAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        AccountManager.connect(this, provider, uid, email, password, new AccountManager.Listener() {
            @Override
            public void onSuccess(Account account) {
                closeDialog();

                showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable() {
                    @Override
                    public void run() {
                        setActivityResult(RESULT_OK);
                    }
                });

                resetFavorites(true);

                Stats_onCreateOrConnectAccount(false, account.provider);
            }

            @Override
            public void onFailure(AccountException e) {
                switch (e.getStatus()) {
                case 1:
                    showCreateAccount(provider, uid, firstName, lastName, email, password);
                    break;
                case 6:
                    askConnectAccount(provider, uid, firstName, lastName, email, password);
                    break;
                case 7:
                    askRefreshAccount(provider, uid, firstName, lastName, email, password);
                    break;
                default:
                    onError(e);
                    break;
                }
            }
        });
    }

    /**
     * Success status 3 shows the creation message without resetting favorites; any other status
     * shows the login message and resets them. Both record a create stat. Failures 6 and 7 reuse
     * the entered values in their prompts.
     */
    private void createAccount(final Account account) {
        AccountManager.create(this, account, new AccountManager.Listener() {
            @Override
            public void onSuccess(Account _account) {
                closeDialog();

                if (_account.status == 3) {
                    showInformationMessage(getString(R.string.account_creation_ok_title), getString(R.string.account_creation_ok, getAppName()), new Runnable() {
                        @Override
                        public void run() {
                            setActivityResult(RESULT_OK);
                        }
                    });
                }
                else {
                    showInformationMessage(getString(R.string.account_login_ok_title), getString(R.string.account_login_ok, getAppName()), new Runnable() {
                        @Override
                        public void run() {
                            setActivityResult(RESULT_OK);
                        }
                    });

                    resetFavorites(true);
                }

                Stats_onCreateOrConnectAccount(true, _account.provider);
            }
            @Override
            public void onFailure(AccountException e) {
                switch (e.getStatus()) {
                case 6:
                    askConnectAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password);
                    break;
                case 7:
                    askRefreshAccount(account.provider, account.uid, account.firstName, account.lastName, account.email, account.password);
                    break;
                default:
                    onError(e);
                    break;
                }
            }
        });
    }

    /**
     * Success closes the dialog and sets RESULT_OK directly without a message. Status 1 asks first
     * for "MR" but opens the create form directly for social providers, 6 offers a password reset,
     * 7 asks to refresh, and others are shown as errors.
     */
    private void connectAccount(final String provider, final String uid, final String firstName, final String lastName, final String email, final String password) {
        AccountManager.connect(this, provider, uid, email, password, new AccountManager.Listener() {
            @Override
            public void onSuccess(Account account) {
                closeDialog();

                setActivityResult(RESULT_OK);

                resetFavorites(true);

                Stats_onCreateOrConnectAccount(false, account.provider);
            }

            @Override
            public void onFailure(AccountException e) {
                switch (e.getStatus()) {
                case 1:
                    if (provider.equals("MR")) {
                        askCreateAccount(provider, uid, firstName, lastName, email, password);
                    }
                    else {
                        showCreateAccount(provider, uid, firstName, lastName, email, password);
                    }
                    break;
                case 6:
                    askRetryAccount(provider, uid, firstName, lastName, email, password);
                    break;
                case 7:
                    askRefreshAccount(provider, uid, firstName, lastName, email, password);
                    break;
                default:
                    onError(e);
                    break;
                }
            }
        });
    }

    /**
     * Returns true only when the form matches the stored account, so finish may proceed. A change
     * starts an async update and returns false; on success finish() runs again and repeats this
     * comparison. Validation errors also return false, keeping the screen open.
     */
    private boolean updateAccount() {
        View content = getContentView();
        try {
            final Account account = AccountManager.getAccount(this);
            // Edits go into a clone so the stored account can be compared with equals before any
            // update.
            Account _account = (Account)account.clone();

            if (!BaseActivity.isChinese()) {
                _account.firstName = validateFirstName(getText(content, R.id.firstname));
                _account.lastName = validateLastName(getText(content, R.id.lastname));
            }
            else {
                _account.firstName = validateFirstName(getText(content, R.id.firstname));
                _account.lastName = NO_NAME;
            }

            _account.email = validateEmail(getText(content, R.id.email));

            if (_account.provider.equals("MR")) {
                _account.password = getText(content, R.id.password);
                String confirm = getText(content, R.id.password_confirm);
                validatePassword(_account.password, confirm);
            }

            final CheckedTextView check1 = (CheckedTextView)content.findViewById(R.id.digest_check);
            _account.digest = check1.isChecked();

            final CheckedTextView check2 = (CheckedTextView)content.findViewById(R.id.newsletter_check);
            _account.newsletter = check2.isChecked();

            if (!_account.equals(account)) {
                if (_account.provider.equals("MR")) m_email = _account.email;

                AccountManager.update(this, _account, new AccountManager.Listener() {
                    @Override
                    public void onSuccess(Account _account) {
                        finish();
                    }
                    @Override
                    public void onFailure(AccountException e) {
                        // Redraws from the stored account, discarding the edits, before the error
                        // is shown.
                        updateLayout();
                        onError(e);
                    }
                });
            }
            else {
                return true;
            }
        }
        catch (Exception e) {
            onError(e);
        }
        return false;
    }

    /**
     * After confirmation, API.resetPassword runs in a SimpleAsyncTask off the UI thread; its
     * outcome is not reported.
     */
    private void resetPassword(final String email) {
        showConfirmationMessage(getString(R.string.account_forgot_title), getString(R.string.account_forgot, email), new Runnable() {
            @Override
            public void run() {
                new SimpleAsyncTask() {
                    @Override
                    protected void doInBackground() throws Exception {
                        API.resetPassword(AccountActivity.this, email);
                    }
                }.execute();
            }
        });
    }

    /**
     * On success, RESULT_OK makes the non-wizard screen redraw into the disconnected layout.
     */
    private void disconnectAccount() {
        AccountManager.disconnect(this, new AccountManager.Listener() {
            @Override
            public void onSuccess(Account account) {
                setActivityResult(RESULT_OK);
            }
            @Override
            public void onFailure(AccountException e) {
                onError(e);
            }
        });
    }

    /**
     * In wizard mode it sets the result and finishes, which skips updateAccount. Otherwise only
     * RESULT_OK redraws the screen; cancels change nothing.
     */
    private void setActivityResult(int resultCode) {
        if (m_wizard) {
            setResult(resultCode);
            finish();
        }
        else if (resultCode == RESULT_OK) {
            updateLayout();
        }
    }

    /**
     * Always throws, so callers use it as a guard statement; the message comes from resources.
     */
    private void error(int resourceId) throws Exception {
        throw new Exception(getString(resourceId));
    }

    /**
     * Accepts 1 to 50 characters with no trimming, so 51 characters fail and "   " passes.
     */
    private String validateFirstName(String firstName) throws Exception {
        if (firstName.length() == 0) error(R.string.account_firstname_empty);
        if (firstName.length() > MAX_NAME_LENGTH) error(R.string.account_firstname_invalid);
        return firstName;
    }

    private String validateLastName(String lastName) throws Exception {
        if (lastName.length() == 0) error(R.string.account_lastname_empty);
        if (lastName.length() > MAX_NAME_LENGTH) error(R.string.account_lastname_invalid);
        return lastName;
    }

    /**
     * The empty case is checked first so it gets its own message before the pattern check.
     */
    private String validateEmail(String email) throws Exception {
        if (email.length() == 0) error(R.string.account_email_empty);
        if (!email.matches(EMAIL_REGEXP)) error(R.string.account_email_invalid);
        return email;
    }

    /**
     * Empty and under-six-character passwords fail first. A non-null confirm must be non-empty and
     * equal. "abc12" fails length, and "abc123" with "abc124" fails as a mismatch.
     */
    private String validatePassword(String password, String confirm) throws Exception {
        if (password.length() == 0) error(R.string.account_password_empty);
        if (password.length() < MIN_PASSWORD_LENGTH) error(R.string.account_password_invalid);
        if (confirm != null) {
            if (confirm.length() == 0) error(R.string.account_password_empty);
            if (!confirm.equals(password)) error(R.string.account_password_mismatch);
        }
        return password;
    }

    /**
     * Uses the activity layout's email field; does nothing when that layout has none, as in the
     * disconnected layout.
     */
    private void closeSoftKeyboard() {
        EditText edit = (EditText)findViewById(R.id.email);
        if (edit != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); 
        }
    }

    private void closeSoftKeyboard(View content) {
        EditText edit = (EditText)content.findViewById(R.id.email);
        if (edit != null) {
            InputMethodManager imm = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE); 
            imm.hideSoftInputFromWindow(edit.getWindowToken(), 0); 
        }
    }

    /**
     * Hides the keyboard before any action and returns false for ids it does not handle.
     */
    @Override
    protected boolean onClick(int id) {
        closeSoftKeyboard();
        switch (id) {
        case R.id.fbconnect:
            fbConnect();
            break;
        case R.id.twitter_login:
            twitterLogin();
            break;
        case R.id.google_signin:
            signIn();
            break;
        case R.id.weibo_login:
            weiboLogin();
            break;
        case R.id.account_connect:
            connectAccount();
            break;
        case R.id.disconnect:
            // Signs out of each provider client before the account itself.
            fbDisconnect(); // disconnect facebook connection
            twitterLogout(); // disconnect twitter connection
            signOut(); // disconnect google connection
            weiboLogout(); // disconnect weibo connection
            disconnectAccount(); // disconnect the account
            break;
        case R.id.create:
            showAccountChooser(true);
            break;
        case R.id.connect:
            showAccountChooser(false);
            break;
        default:
            return false;
        }
        return true;
    }

    /**
     * Outside wizard mode with a connected account, pending profile edits are validated and saved
     * first; returning early keeps the activity open until updateAccount allows it.
     */
    @Override
    public void finish() {
        if (!m_wizard && AccountManager.isConnected(this)) {
            if (!updateAccount()) {
                return;
            }
        }
        super.finish();
    }

    @Override
    protected void onSavePreferences(SharedPreferences.Editor editor) {
        // Persists the remembered email for the next launch's prefill.
        editor.putString("email", m_email);
        super.onSavePreferences(editor);
    }

}
