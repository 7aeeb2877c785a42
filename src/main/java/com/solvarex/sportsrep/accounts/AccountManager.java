/*
 * Keeps the signed-in account as static state. The account is cached in memory and persisted in
 * the "account" shared preferences. Create, update, connect, disconnect and sync each run their
 * network call in an anonymous AccountTask subclass. Each of these calls setAccount to update the
 * cache and the preferences. When a task returns an account, AccountTask reconciles the activity's
 * favorite tags and provider filter with it, then reports to the Listener.
 */
package com.solvarex.sportsrep.accounts;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.ext.os.AsyncTask;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.view.Window;

import com.solvarex.sportsrep.BaseActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.tagnav.TagNav;

import java.util.ArrayList;

public final class AccountManager
{
	/**
	 * Sentinel meaning the account is known to be absent. A null m_account means the preferences
	 * have not been read yet, so with this sentinel they are read only once.
	 */
	private static final Account DISCONNECTED = new Account();

	private static Account m_account = null;

	public interface Listener
	{
		public abstract void onSuccess(Account account);
		public abstract void onFailure(AccountException exception);
	}

	/**
	 * Base for the account tasks. Subclasses supply run(); this class owns the optional progress
	 * dialog and routes run's outcome.
	 */
	private abstract static class AccountTask extends AsyncTask<Object>
	{
		private ProgressDialog m_progress;
		private Listener m_listener;

		/**
		 * The progress dialog exists only when a listener is given, so sync, which passes null,
		 * runs without a dialog and only logs its errors.
		 */
		private AccountTask(Context context, boolean connect, Listener listener)
		{
			super(context);

			if(listener != null)
			{
				m_progress = new ProgressDialog(context);
				m_progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
				m_progress.setMessage(context.getString(connect ? R.string.account_connecting : R.string.account_disconnecting));
				m_progress.setCancelable(false);
			}

			m_listener = listener;
		}

		@Override
		protected void onPreExecute()
		{
			if(m_progress != null)
			{
				m_progress.show();
			}
		}

		@Override
		protected void doInBackground() throws Exception
		{
			try
			{
				// A returned value and a thrown exception both go through publishProgress;
				// onProgressUpdate then tells them apart with instanceof.
				publishProgress(run());
			}
			catch(Exception e)
			{
				publishProgress(e);
			}
		}

		protected abstract Object run() throws Exception;

		@Override
		protected void onProgressUpdate(Object result)
		{
			if(result instanceof Exception)
			{
				Exception e = (Exception)result;

				if(m_listener != null)
				{
					if(e instanceof AccountException)
					{
						m_listener.onFailure((AccountException)e);
					}
					else
					{
						// Non-account exceptions are wrapped with status ERROR and the original
						// message, so listeners only ever receive AccountException.
						m_listener.onFailure(new AccountException(AccountException.ERROR, e.getMessage()));
					}
				}
				else
				{
					Log.e(e);
				}
			}
			else
			{
				// A null result (disconnect, or sync with nothing to sync) skips the tag and
				// filter reconciliation, but the listener still gets onSuccess(null).
				if(result != null)
				{
					syncAccount(getContext(), (Account)result);
				}

				if(m_listener != null)
				{
					m_listener.onSuccess((Account)result);
				}
			}
		}

		@Override
		protected void onPostExecute()
		{
			if(m_progress != null)
			{
				m_progress.dismiss();
			}
		}
	}

	private AccountManager()
	{
		/* Must not be instantiated */
	}

	/**
	 * Preferences are written first. A null account clears them and caches the sentinel, so later
	 * getAccount calls return null without reading the preferences again.
	 */
	public static void setAccount(Context context, Account account)
	{
		saveAccount(context, account);
		m_account = account != null ? account : DISCONNECTED;
	}

	/**
	 * Loads lazily on the first call. It returns null both when no "id" key is stored and after
	 * setAccount(null).
	 */
	public static Account getAccount(Context context)
	{
		if(m_account == null)
		{
			m_account = loadAccount(context);

			if(m_account == null)
			{
				m_account = DISCONNECTED;
			}
		}

		return (m_account != DISCONNECTED) ? m_account : null;
	}
	
	public static String getAccountId(Context context)
	{
		return isConnected(context) ? getAccount(context).id : null;
	}

	public static boolean isConnected(Context context)
	{
		return (getAccount(context) != null);
	}

	public static void create(final Context context, final Account account, Listener listener)
	{
		new AccountTask(context, true, listener)
		{
			@Override
			protected Object run() throws Exception
			{
				// The server-assigned id is copied into the caller's account before comparing. The
				// equality check then covers only the other persistent fields, and any difference
				// throws AssertionError.
				Account _account = API.createAccount(context, account);
				
				account.id = _account.id;
				
				if(!_account.equals(account)) {
					throw new AssertionError("Account mismatch");
				}
				
				setAccount(context, _account);
				TagNav.syncAccount(context, _account, true);
				
				return _account;
			}
		}.execute();
	}

	public static void update(final Context context, final Account account, Listener listener)
	{
		new AccountTask(context, true, listener)
		{
			@Override
			protected Object run() throws Exception
			{
				// Only the update's success matters here; the caller's account object is what gets
				// cached and saved.
				API.updateAccount(context, account);
				setAccount(context, account);

				return account;
			}
		}.execute();
	}

	public static void connect(final Context context, final String provider, final String uid, final String email, final String password, Listener listener)
	{
		new AccountTask(context, true, listener)
		{
			@Override
			protected Object run() throws Exception
			{
				Account account = API.connectAccount(context, provider, uid, email, password);
				setAccount(context, account);
				TagNav.syncAccount(context, account, true);

				return account;
			}
		}.execute();
	}

	public static void disconnect(final Context context, Listener listener)
	{
		new AccountTask(context, false, listener)
		{
			@Override
			protected Object run() throws Exception
			{
				// When not connected, nothing is sent and the task reports success with a null
				// account.
				if(isConnected(context))
				{
					API.disconnectAccount(context, getAccount(context));
					setAccount(context, null);
				}

				return null;
			}
		}.execute();
	}
	
	public static void sync(final Context context)
	{
		new AccountTask(context, true, null)
		{
			@Override
			protected Object run() throws Exception
			{
				if(isConnected(context))
				{
					final Account account = getAccount(context);
					
					// An account whose id is this literal string is disconnected on the server and
					// cleared locally instead of being synced.
					if("2147483647".equals(account.id))
					{
						API.disconnectAccount(context, account);
						setAccount(context, null);
					}
					else
					{
						Account sync = API.syncAccount(context, account);
						setAccount(context, sync);
						TagNav.syncAccount(context, sync, false);

						return sync;
					}
				}
				
				return null;
			}
		}.execute();
	}

	// Synchronization

	private static boolean contains(int[] array, int value)
	{
		return IntArray.indexOf(array, value) != -1;
	}

	private static boolean contains(ArrayList<Tag> list, int value)
	{
		for(Tag tag : list)
		{
			if(tag.id == value)
			{
				return true;
			}
		}

		return false;
	}

	/**
	 * Runs only for a BaseActivity context and a non-empty tag list. A null filter becomes an
	 * empty array, so syncFilter treats every provider as absent from it.
	 */
	private static void syncAccount(final Context context, Account account)
	{
		if(account.tags != null && account.tags.length > 0 && context instanceof BaseActivity)
		{
			syncFavorites((BaseActivity)context, account.tags);

			if(account.filter == null)
			{
				account.filter = new int[0];
			}

			syncFilter((BaseActivity)context, account.filter);
		}
	}

	/**
	 * Iterates over a clone because removeFavorite changes the live list. For example, with local
	 * non-social tags 3 and 5 and server tags [5, 8], tag 3 is removed and tag 8 is added with an
	 * empty name; social tags are never removed.
	 */
	private static void syncFavorites(BaseActivity activity, int[] favorites)
	{
		ArrayList<Tag> tmp = (ArrayList<Tag>)activity.getFavorites(true).clone();

		for(Tag tag : tmp)
		{
			if(!tag.isSocial() && !contains(favorites, tag.id))
			{
				activity.removeFavorite(tag);
			}
		}

		for(int id : favorites)
		{
			if(!contains(tmp, id))
			{
				Tag tag = Tag.makeTag(activity, id, "", null);
				activity.addFavorite(tag);
			}
		}
	}

	/**
	 * Acts only where the local flag and list membership disagree. A provider with filter set but
	 * missing from the list is passed to selectProvider; one with filter clear but listed is
	 * passed to unselectProvider. With an empty list, every provider with filter set is selected
	 * and the rest are left alone.
	 */
	private static void syncFilter(BaseActivity activity, int[] filter)
	{
		ArrayList<Provider> tmp = (ArrayList<Provider>)activity.getFilter().clone();

		for(Provider provider : tmp)
		{
			if(provider.filter)
			{
				if(!contains(filter, provider.id))
				{
					activity.selectProvider(provider);
				}
			}
			else
			{
				if(contains(filter, provider.id))
				{
					activity.unselectProvider(provider);
				}
			}
		}
	}

	// Persistence

    private static Account loadAccount(Context context)
    {
        Account account;
        SharedPreferences preferences = Preferences.getSharedPreferences(context, "account");
		
        // The "id" key alone decides whether an account is stored; the other keys fall back to
        // null or false.
        if(!preferences.contains("id"))
        {
            account = null;
        }
        else
        {
            account = new Account();
			
            account.id          = preferences.getString("id", null);
			account.provider	= preferences.getString("provider", null);
            account.uid         = preferences.getString("uid", null);
            account.firstName   = preferences.getString("firstName", null);
            account.lastName    = preferences.getString("lastName", null);
            account.email       = preferences.getString("email", null);
			account.password    = preferences.getString("password", null);
            account.newsletter  = preferences.getBoolean("newsletter", false);
			account.digest      = preferences.getBoolean("digest", false);
			
			if(account.provider == null) {
				/* No stored provider: derive it from the uid */
				account.provider = account.uid != null ? Account.FACEBOOK : Account.EMAIL;
			}
        }
		
        return account;
    }
	
    /**
     * Only persistent fields are written; tags, filter and the counters are not kept. A null
     * account clears every key in this preferences file, and apply() writes without waiting for
     * the disk.
     */
    private static void saveAccount(Context context, Account account)
    {
        SharedPreferences.Editor editor = Preferences.getSharedPreferences(context, "account").edit();
		
        if(account != null)
        {
            editor.putString("id",			account.id);
            editor.putString("provider",	account.provider);
            editor.putString("uid",			account.uid);
            editor.putString("firstName",	account.firstName);
            editor.putString("lastName",	account.lastName);
            editor.putString("email",		account.email);
            editor.putString("password",	account.password);
            editor.putBoolean("newsletter",	account.newsletter);
			editor.putBoolean("digest",		account.digest);
        }
        else
        {
            editor.clear();
        }
		
        editor.apply();
    }
}
