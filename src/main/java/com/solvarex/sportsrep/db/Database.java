/*
 * Persists per-user app data (favorite tags, saved news, per-news flags and the provider filter)
 * as private files, plus special "fake" favorite tags in shared preferences. Loaders read a file
 * and, when it is missing, try to restore a per-region backup copy. For favorites and the filter,
 * they otherwise fetch defaults from the API and save them. Passing null to a saver moves the
 * current file to that region's backup instead of writing. Preference keys include the mapped tag
 * id and usually the region id, so each region keeps its own settings. Most public methods are
 * static synchronized, so they serialize on the class.
 */
package com.solvarex.sportsrep.db;

import android.content.Context;
import android.content.SharedPreferences;
import android.ext.preference.Preferences;
import android.ext.util.IntArray;
import android.ext.util.Log;
import android.util.SparseIntArray;

import com.solvarex.sportsrep.HomeActivity;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Parser;
import com.solvarex.sportsrep.cms.Provider;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.cms.Writer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

public final class Database
{
	private Database()
	{
	}


	/*
	 * File access
	 */

	private static InputStream openFileInput(Context ctxt, String name) throws IOException
	{
		InputStream istr;

		try
		{
			// When the file is absent, a backup saved for the current region is copied back and
			// the open is retried. With no backup, the original FileNotFoundException propagates.
			istr = ctxt.openFileInput(name);
		}
		catch(FileNotFoundException e)
		{
			if(restoreFile(ctxt, name))
			{
				istr = ctxt.openFileInput(name);
			}
			else
			{
				throw e;
			}
		}

		return istr;
	}

	private static OutputStream openFileOutput(Context ctxt, String name) throws IOException
	{
		return ctxt.openFileOutput(name, Context.MODE_PRIVATE);
	}

	private static String getBackupName(Context ctxt, String name)
	{
		String backup;
		// The backup name is the file name plus the region id: "favorites.xml" in region 3 becomes
		// "favorites.xml.3". A region id of 0 or less means no backup is used.
		int regionId = API.getRegionId();

		if(regionId > 0)
		{
			backup = name+"."+regionId;
		}
		else
		{
			backup = null;
		}

		return backup;
	}

	private static boolean backupFile(Context ctxt, String name) throws IOException
	{
		boolean backup = false;

		try
		{
			// Copies the file to its region backup, then deletes it. A missing source makes
			// copyFile throw before anything is written, which leaves the result false.
			String backupName = getBackupName(ctxt, name);
			
			if(backupName != null)
			{
				copyFile(ctxt, name, backupName);
				ctxt.deleteFile(name);
				backup = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		
		return backup;
	}

	private static boolean restoreFile(Context ctxt, String name) throws IOException
	{
		boolean restored = false;

		try
		{
			// Reverse of backupFile: copies the region backup over the file and deletes the
			// backup. It returns false when there is no region or no backup.
			String backupName = getBackupName(ctxt, name);
			
			if(backupName != null)
			{
				copyFile(ctxt, backupName, name);
				ctxt.deleteFile(backupName);
				restored = true;
			}
		}
		catch(FileNotFoundException e)
		{
		}
		
		return restored;
	}

	private static void copyFile(Context ctxt, String srcName, String dstName) throws IOException
	{
		InputStream  istr = ctxt.openFileInput (srcName);
		OutputStream ostr = ctxt.openFileOutput(dstName, Context.MODE_PRIVATE);

		byte buffer[] = new byte[1024];
		int  len;

		// Streams in 1024-byte chunks until read returns -1.
		while((len = istr.read(buffer)) != -1)
		{
			ostr.write(buffer, 0, len);
		}

		istr.close();
		ostr.close();
	}

	
	private static boolean isVeryOldInstall(Context ctxt)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(ctxt, HomeActivity.class);
		
		// An install counts as "very old" when HomeActivity's preferences hold a "changelog"
		// entry; isOldInstall checks "tutorial2" the same way.
		return prefs.contains("changelog");
	}
	
	private static boolean isOldInstall(Context ctxt)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(ctxt, HomeActivity.class);
		
		return prefs.contains("tutorial2");
	}
	

	/*
	 * Favorites
	 */

	private static boolean isDefaultFakeFavorite(Context ctxt, int id)
	{
		boolean fake;
		
		// Default enabled state of each special tag when no preference is stored. -1006, -1005 and
		// -1000 are always on. -1009 and -1008 are on only when API maps them to a nonzero tag id.
		// -1014 and -1001 depend on install age. Everything else is off.
		switch(id)
		{
		case -1014:
			fake = isOldInstall(ctxt);
			break;
			
		case -1009:
		case -1008:
			fake = API.getTagId(id) != 0;
			break;
		
		case -1006:
		case -1005:
		case -1000:
			fake = true;
			break;
		
		case -1002:
			fake = false;
			break;
		
		case -1001:
			fake = isVeryOldInstall(ctxt);
			break;
			
		default:
			fake = false;
			break;
		}
		
		return fake;
	}
	
	public static Tag loadFakeFavorite(Context ctxt, int id)
	{
		// Layout values come from the "notifs" preferences and default to -1 when unset. lastIdx
		// uses a region-independent key, topIdx always restarts at 0, and _position is taken from
		// getDefaultPosition rather than stored.
		Tag tag = Tag.makeTag(ctxt, id, null, null);
		
		SharedPreferences prefs = Preferences.getSharedPreferences(ctxt, "notifs");
		
		tag.position = prefs.getInt(getKey(tag, "position"), -1);
		tag._position = getDefaultPosition(ctxt, tag.id);
		tag.width    = prefs.getInt(getKey(tag, "width"), -1);
		tag.height   = prefs.getInt(getKey(tag, "height"), -1);
		tag.topIdx  = 0;
		tag.lastIdx  = prefs.getInt(getGlobalKey(tag, "lastIdx"), 0);
		
		return tag;
	}
	
	public static void saveFakeFavorite(Context ctxt, Tag tag)
	{
		SharedPreferences.Editor prefs = Preferences.getSharedPreferences(ctxt, "notifs").edit();
		
		// Writes the same keys loadFakeFavorite reads; _position and topIdx are not stored.
		// apply() commits in the background.
		prefs.putInt(getKey(tag, "position"), tag.position);
		prefs.putInt(getKey(tag, "width"), tag.width);
		prefs.putInt(getKey(tag, "height"), tag.height);
		prefs.putInt(getGlobalKey(tag, "lastIdx"), tag.lastIdx);
		
		prefs.apply();
	}
	
	private static int getDefaultPosition(Context ctxt, int id)
	{
		int position;
		
		// special navs always on top
		switch (id)
		{
		// Ranks: -1005 gets -6, -1000 -5, -1006 -4, -1008 -3, -1009 -2, and -1014 and -1001 get
		// -1. -1002 gets 9999; all other ids get 0.
		case -1014:
		case -1001:
			position = -1;
			break;
			
		case -1009:
			position = -2;
			break;
		
		case -1008:
			position = -3;
			break;
		
		case -1006:
			position = -4;
			break;
		
		case -1005:
			position = -6;
			break;
			
		case -1002:
			position = 9999;
			break;
		
		case -1000:
			position = -5;
			break;
			
		default:
			position = 0;
			break;
		}
		
		return position;
	}
	
	private static String getGlobalKey(Tag tag, String name)
	{
		// For a mapped tag id of 42 this yields "42.lastIdx", shared across regions; getKey gives
		// "42.width.3" in region 3.
		int tagId = API.getTagId(tag.id);

		return tagId+"."+name;
	}

	private static String getKey(Tag tag, String name)
	{
		int tagId = API.getTagId(tag.id);

		return tagId+"."+name+"."+API.getRegionId();
	}
	
	
	// old preference keys, indexed by -id-1000
	private static final String KEYS[] = new String[]
		{
			  "all news",    // -1000
			  "scan",        // -1001
			  null,          // -1002
			  null,          // -1003
			  null,          // -1004
			  "top stories", // -1005
			  "moods",       // -1006
			  null,          // -1007
			  "photos",      // -1008
			  "videos",      // -1009
			  null,          // -1010
			  "facebook",    // -1011
			  "twitter",     // -1012
			  "linkedin",    // -1013
			  "one feed",    // -1014
			  "digest",      // -1015
			  "profile"      // -1016
		};

	/**
	 * Ids that have an enabled flag. loadFakeFavorites returns tags in this order, and
	 * saveFakeFavorites disables any of these left out of its list.
	 */
	private static final int FAKE_IDS[] = new int[]
		{
			-1005,
			-1000,
			-1006,
			-1008,
			-1009,
			-1001,
			-1014,
			-1011,
			-1012,
			-1013,
			-1015,
			-1016
		};
	
	private static String getOldKey(int id)
	{
		// Maps -1000..-1016 to indexes 0..16: -1008 gives KEYS[8], "photos". Ids without an old
		// key throw; ids outside that range go past the array bounds.
		String key = KEYS[-id-1000];
		
		if(key == null)
		{
			throw new RuntimeException("Implementation error");
		}
		
		return key;
	}
	
	private static String getKey(int id)
	{
		// Only ids in FAKE_IDS are accepted. For example, -1008 in region 3 gives
		// "-1008.enabled.3".
		if(IntArray.indexOf(FAKE_IDS, id) == -1)
		{
			throw new RuntimeException("Implementation error");
		}
		
		return id+".enabled."+API.getRegionId();
	}
	
	public static void setFakeFavorite(Context ctxt, int tagId, boolean enabled)
	{
		SharedPreferences prefs = Preferences.getSharedPreferences(ctxt);
		SharedPreferences.Editor editor = prefs.edit();
		
		editor.putBoolean(getKey(tagId), enabled);
		
		editor.apply();
	}
		
	public static boolean isFakeFavorite(Context ctxt, int id)
	{
		boolean fake;
		
		// Ids that API maps to 0 are never enabled. Otherwise the stored per-region flag wins,
		// then the old-style key, then isDefaultFakeFavorite. Callers must pass ids that have both
		// an old key and a FAKE_IDS entry, or a RuntimeException is thrown.
		if(API.getTagId(id) != 0)
		{
			SharedPreferences prefs = Preferences.getSharedPreferences(ctxt);
			Boolean fakeOld = prefs.getBoolean(getOldKey(id), isDefaultFakeFavorite(ctxt, id));
			Boolean fakeNew = prefs.getBoolean(getKey(id), fakeOld); 
			
			fake = fakeNew;
		}
		else
		{
			fake = false;
		}
		
		return fake;
	}
	
	public static synchronized ArrayList<Tag> loadFakeFavorites(Context ctxt)
	{
		ArrayList<Tag> fakes = new ArrayList<Tag>();
		
		for(int id : FAKE_IDS)
		{
			if(isFakeFavorite(ctxt, id))
			{
				Tag fake = loadFakeFavorite(ctxt, id);
				fakes.add(fake);
			}
		}
		
		return fakes;
	}
	
	public static synchronized void saveFakeFavorites(Context ctxt, ArrayList<Tag> fakes)
	{
		for(Tag fake : fakes)
		{
			// First marks every given tag enabled and stores its layout. Then it disables each
			// FAKE_IDS entry not in the list, using Tag equality against a freshly built tag.
			setFakeFavorite(ctxt, fake.id, true);
			
			saveFakeFavorite(ctxt, fake);
		}
		
		for(int id : FAKE_IDS)
		{
			Tag fake = Tag.makeTag(ctxt, id, null, null);
			
			if(!fakes.contains(fake))
			{
				setFakeFavorite(ctxt, id, false);
			}
		}
	}

	public static synchronized ArrayList<Tag> loadFavorites(Context ctxt)
	{
		ArrayList<Tag> list;

		try
		{
			try
			{
				// A missing file with no backup falls through to the API's home list, which is
				// saved so later loads read from disk. Any other failure, including a failed
				// fetch, is logged and gives an empty list.
				InputStream istr = openFileInput(ctxt, "favorites.xml");

				try
				{
					list = Parser.parseTags(istr, null);
				}
				finally
				{
					istr.close();
				}
			}
			catch(FileNotFoundException e)
			{
				list = API.getHome(ctxt, null, 0, true);
				
				saveFavorites(ctxt, list);
			}
		}
		catch(Exception e)
		{
			Log.e(e);
			list = new ArrayList<Tag>();
		}

		return list;
	}

	public static synchronized void saveFavorites(Context ctxt, ArrayList<Tag> list)
	{
		try
		{
			// A null list moves the current file to the region backup rather than writing
			// anything; errors are only logged.
			if(list == null)
			{
				backupFile(ctxt, "favorites.xml");
			}
			else
			{
				OutputStream ostr = openFileOutput(ctxt, "favorites.xml");

				try
				{
					Writer.writeTags(ostr, list);
				}
				finally
				{
					ostr.close();
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
	}

	
	/*
	 * Saved news
	 */
	
	public static synchronized ArrayList<News> loadNews(Context ctxt)
	{
		ArrayList<News> news;

		try
		{
			InputStream istr = openFileInput(ctxt, "saved-news.xml");

			try
			{
				news = Parser.parseFlow(istr, null);
			}
			finally
			{
				istr.close();
			}
		}
		catch(FileNotFoundException e)
		{
			// A missing file means nothing has been saved yet, so an empty list is returned
			// without logging.
			news = new ArrayList<News>();
		}
		catch(Exception e)
		{
			Log.e(e);
			news = new ArrayList<News>();
		}

		return news;
	}

	public static synchronized void saveNews(Context ctxt, ArrayList<News> news)
	{
		try
		{
			if(news == null)
			{
				backupFile(ctxt, "saved-news.xml");
			}
			else
			{
				OutputStream ostr = openFileOutput(ctxt, "saved-news.xml");

				try
				{
					Writer.writeFlow(ostr, news);
				}
				finally
				{
					ostr.close();
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
	}
	
	public static synchronized SparseIntArray loadNewsFlags(Context ctxt)
	{
		SparseIntArray map;
		
		try
		{
			// Created before the read so a missing file returns an empty map.
			map = new SparseIntArray();
			
			try
			{
				InputStream istr = openFileInput(ctxt, "news.props");
				
				try
				{
					BufferedReader rdr = new BufferedReader(new InputStreamReader(istr, "utf-8"));
					
					for(;;)
					{
						String line = rdr.readLine();
						
						if(line == null)
						{
							break;
						}
						
						// Each line is "newsId=flags". A line without '=' makes substring throw,
						// which discards everything read so far and returns an empty map.
						int idx = line.indexOf('=');
						
						int newsId =  Integer.parseInt(line.substring(0, idx));
						int flags  =  Integer.parseInt(line.substring(idx+1));
						
						map.put(newsId, flags);
					}
				}
				finally
				{
					istr.close();
				}
			}
			catch(FileNotFoundException e)
			{
			}
		}
		catch(Exception e)
		{
			Log.e(e);
			map = new SparseIntArray();
		}
		
		return map;
	}
	
	public static synchronized void saveNewsFlags(Context ctxt, SparseIntArray map, int maxSize)
	{
		try
		{
			if(map == null)
			{
				backupFile(ctxt, "news.props");
			}
			else
			{
				OutputStream ostr = openFileOutput(ctxt, "news.props");
				
				try
				{
					BufferedWriter wrt = new BufferedWriter(new OutputStreamWriter(ostr, "utf-8"));
					
					int length = map.size();
					// SparseIntArray keeps keys ascending, so walking down from the end writes the
					// highest news ids first and stops after maxSize entries. For example, keys
					// 1..10 with maxSize 3 write 10, 9 and 8; when maxSize ≥ size, all entries are
					// written.
					int minPos = Math.max(length-maxSize, 0);
					
					for(int pos=length-1; pos>=minPos; pos--)
					{
						wrt.write(map.keyAt(pos)+"="+map.valueAt(pos));
						wrt.newLine();
					}
					
					// The writer's buffer must be flushed here, because the finally block closes
					// only the underlying stream.
					wrt.flush();
				}
				finally
				{
					ostr.close();
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
	}

	
	/*
	 * Filter
	 */
	
	public static synchronized ArrayList<Provider> loadFilter(Context ctxt)
	{
		ArrayList<Provider> list;
		
		try
		{
			try
			{
				// Same fallback as favorites: with no file or backup, the provider list is fetched
				// from the API and saved; any other error yields an empty list.
				InputStream istr = openFileInput(ctxt, "filter.xml");
				
				try
				{
					list = Parser.parseProviders(istr, true);
				}
				finally
				{
					istr.close();
				}
			}
			catch(FileNotFoundException e)
			{
				list = API.getProviders(ctxt, false);
				
				saveFilter(ctxt, list);
			}
		}
		catch(Exception e)
		{
			Log.e(e);
			list = new ArrayList<Provider>();
		}
		
		return list;
	}
	
	public static synchronized void saveFilter(Context ctxt, ArrayList<Provider> list)
	{
		try
		{
			// As with the other savers, null moves the file to the region backup instead of
			// overwriting it.
			if(list == null)
			{
				backupFile(ctxt, "filter.xml");
			}
			else
			{
				OutputStream ostr = openFileOutput(ctxt, "filter.xml");
				
				try
				{
					Writer.writeProviders(ostr, list);
				}
				finally
				{
					ostr.close();
				}
			}
		}
		catch(Exception e)
		{
			Log.e(e);
		}
	}
}
