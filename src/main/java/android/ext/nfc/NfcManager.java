/*
 * Sets the NDEF message an activity offers over NFC push, made of a URI record and an application
 * record for the app's package; with no NFC adapter nothing happens.
 */
package android.ext.nfc;

import android.app.Activity;
import android.net.Uri;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;

public final class NfcManager
{
  private NfcManager()
  {
    // Nothing...
  }
  
  public static void setNdefPushMessage(Activity activity, Uri uri)
  {
    NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
    if (adapter != null)
    {
      // Stays null when uri is null, which turns off push for this activity.
      NdefMessage msg = null;
      if (uri != null)
      {
        msg = new NdefMessage(new NdefRecord[] {
                    NdefRecord.createUri(uri),
                    NdefRecord.createApplicationRecord(activity.getPackageName()) // AAR
                });
      }
      
      try
      {
        adapter.setNdefPushMessage(msg, activity);
      }
      catch (Exception e)
      {
        // Ignore NFC errors.
      }
    }
  }
}
