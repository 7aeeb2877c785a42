/*
 * Wraps a GoogleApiClient set up with the Plus API and profile scope, and reports connection
 * outcomes to one ConnectionListener. The constructor throws at once when Play Services is
 * missing. connect() either reports success straight away or starts a connection. A failed
 * connection goes through a resolution intent or an error dialog. Before either is shown, a
 * one-shot activity-result listener is registered: it reconnects on RESULT_OK, reports a cancel
 * otherwise, and then unregisters itself. getCurrentPerson and getAccountName both query the same
 * client.
 */
package com.google.plus;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.ext.app.Activity;
import android.ext.util.Config;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

public class PlusClient {
	private Activity m_activity;
	private ConnectionListener m_listener;
	private GoogleApiClient m_client;
	
	public interface ConnectionListener {
		public void onConnectionSuccess();
		public void onConnectionCanceled();
		public void onConnectionFailed(Exception e);
		public void onDisconnected();
	}
	
	public PlusClient(Activity activity, ConnectionListener listener) {
		// The check runs before any field is assigned, so no instance exists unless Play Services
		// is present.
		if (!isAvailable(activity)) throw new RuntimeException("Google Play Services not available");
		m_activity = activity;
		m_listener = listener;
		// The callback objects built by the two factory methods below read m_listener, m_activity
		// and m_client through this instance.
		m_client = new GoogleApiClient.Builder(activity).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_PROFILE).addConnectionCallbacks(ConnectionCallbacks()).addOnConnectionFailedListener(OnConnectionFailedListener()).build();
	}

	/**
	 * Returns false below API level 9 or when the availability call throws. Otherwise it returns
	 * true for every status except SERVICE_MISSING, so an installed but out-of-date service still
	 * counts as available.
	 */
	public static boolean isAvailable(Context context) {
		boolean available = false;
		if (Config.API_LEVEL >= 9) {
			try {
				available = (GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != ConnectionResult.SERVICE_MISSING);
			} catch (Exception ignored) {}
		}
		return available;
	}
	
	private GoogleApiClient.ConnectionCallbacks ConnectionCallbacks() {
		return new GoogleApiClient.ConnectionCallbacks() {
			
			@Override
			public void onConnected(Bundle connectionHint) {
				m_listener.onConnectionSuccess();
				
			}

			@Override
			public void onConnectionSuspended(int cause) {
				onDisconnected();
			}
			
			// This method carries no @Override; here it is reached only through
			// onConnectionSuspended.
			public void onDisconnected() {
				m_listener.onDisconnected();
			}
		};
	}
	
	private GoogleApiClient.OnConnectionFailedListener OnConnectionFailedListener() {
		return new GoogleApiClient.OnConnectionFailedListener() {
			
			@Override
			public void onConnectionFailed(ConnectionResult result) {
				
				// The listener is registered before resolution starts so that the result of the
				// resolution activity is caught. It removes itself after the first result it
				// receives.
				final Activity.OnActivityResultListener listener = new Activity.OnActivityResultListener() {
					
					@Override
					public void onActivityResult(int requestCode, int resultCode, Intent data) {
				        // The request code is not checked, so any activity result delivered while
				        // this listener is registered is taken as the resolution outcome.
				        if (resultCode == Activity.RESULT_OK) {
							m_client.connect();
						} else {
							m_listener.onConnectionCanceled();
						}
						m_activity.removeOnActivityResultListener(this);
					}
				};
				m_activity.addOnActivityResultListener(listener);
				
				if (result.hasResolution()) {
					try {
						result.startResolutionForResult(m_activity, 0);
					} catch (IntentSender.SendIntentException e) {
						m_listener.onConnectionFailed(e);
						// No result will arrive after a failed launch, so the listener is removed
						// here to keep it from handling some later unrelated result.
						m_activity.removeOnActivityResultListener(listener);
					}
				} else {
					Dialog dlg = GooglePlayServicesUtil.getErrorDialog(result.getErrorCode(), m_activity, /*requestCode*/0, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							m_listener.onConnectionCanceled();
							// Cancelling the error dialog unregisters the listener.
							m_activity.removeOnActivityResultListener(listener);
						}
					});
					// If no dialog is returned, the failure is reported as an exception carrying
					// the error code, and the listener is removed.
					if (dlg != null) {
						dlg.show();
					} else {
						m_listener.onConnectionFailed(new Exception("Google Play Services connection failed: " + result.getErrorCode()));
						m_activity.removeOnActivityResultListener(listener);
					}
				}
				
			}
		};
	}
	
	public void connect() {
		// An already connected client is not reconnected; success is reported at once instead.
		if (m_client.isConnected()) {
			m_listener.onConnectionSuccess();
		} else {
			m_client.connect();
		}
	}
	
	public void disconnect() {
		m_client.disconnect();
	}
	
	public Person getCurrentPerson() {
		return Plus.PeopleApi.getCurrentPerson(m_client);
	}
	
	public String getAccountName() {
		return Plus.AccountApi.getAccountName(m_client);
	}
	
}
