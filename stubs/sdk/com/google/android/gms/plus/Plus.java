// Stand-in for Google Play services Plus (com.google.android.gms.plus, not served for 8.4.0): an Api whose
// client connects at once, no Google server; the user comes from system properties stubs.google.*.
package com.google.android.gms.plus;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.internal.zzf;
import com.google.android.gms.common.internal.zzp;
import com.google.android.gms.plus.model.people.Person;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Set;

/**
 * The client posts its connection result and onConnected(null) to the looper it was built with;
 * disconnect() only clears the flag and calls no callback.
 */
public final class Plus {
	public interface People {
		Person getCurrentPerson(GoogleApiClient client);
	}

	public interface Account {
		String getAccountName(GoogleApiClient client);
	}

	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final Api<Api.ApiOptions.NoOptions> API = new Api<Api.ApiOptions.NoOptions>("Plus.API", new Api.zza<Client, Api.ApiOptions.NoOptions>() {
		@Override
		public Client zza(Context context, Looper looper, zzf settings, Api.ApiOptions.NoOptions options, GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
			return new Client(looper, callbacks);
		}
	}, new Api.zzc<Client>());

	/** The person stubs.google.id, .given_name, .family_name (no stubs.google.id: none). */
	public static final People PeopleApi = new People() {
		// Ignores the client argument; an unset given or family name reads as an empty string, not
		// null.
		public Person getCurrentPerson(GoogleApiClient client) {
			final String id = System.getProperty("stubs.google.id");
			if (id == null) return null;
			return new Person() {
				public String getId() {
					return id;
				}

				public Name getName() {
					return new Name() {
						public String getGivenName() {
							return System.getProperty("stubs.google.given_name", "");
						}

						public String getFamilyName() {
							return System.getProperty("stubs.google.family_name", "");
						}
					};
				}
			};
		}
	};

	/** The account stubs.google.email. */
	public static final Account AccountApi = new Account() {
		// Ignores the client argument and gives null when the property is unset.
		public String getAccountName(GoogleApiClient client) {
			return System.getProperty("stubs.google.email");
		}
	};

	private Plus() {
	}

	/**
	 * The Api's client (Api.zzb in play-services 8.4.0), needing no sign-in: connect (zza) reports
	 * its service bound at once, and asking for the remote service (zza) reports it connected.
	 */
	private static final class Client implements Api.zzb {
		private final Handler m_handler;
		private final GoogleApiClient.ConnectionCallbacks m_callbacks;
		private boolean m_connected;

		Client(Looper looper, GoogleApiClient.ConnectionCallbacks callbacks) {
			m_handler = new Handler(looper);
			m_callbacks = callbacks;
		}

		public void zza(final GoogleApiClient.zza binding) {
			m_handler.post(new Runnable() {
				public void run() {
					binding.zza(new ConnectionResult(ConnectionResult.SUCCESS));
				}
			});
		}

		public void disconnect() {
			m_connected = false;
		}

		public boolean isConnected() {
			return m_connected;
		}

		public void zza(zzp accountAccessor, Set<Scope> scopes) {
			m_handler.post(new Runnable() {
				public void run() {
					m_connected = true;
					m_callbacks.onConnected(null);
				}
			});
		}

		public boolean zzmE() {
			return false;
		}

		public boolean zznb() {
			return false;
		}

		public Intent zznc() {
			return null;
		}

		public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
		}

		public IBinder zzoT() {
			return null;
		}
	}
}
