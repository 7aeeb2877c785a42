/*
 * SQLite cache of serialized articles, used through Cache, holding one row per tag and article ID.
 * insertNews stores each article in a batch together with its list position and skips rows that
 * already exist. selectNews builds a query from an orderBy code and then reworks the decoded list
 * in memory: rating filter, edito promotion, offset and size trimming, and per-section visibility.
 */
package com.solvarex.sportsrep.cms;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.ext.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;

class DatabaseHelper extends SQLiteOpenHelper
{
	private static final String DB_NAME = "offline";
	private static final int DB_VERSION = 3;
	
	private static final String ARTICLES = "ARTICLES";
	
	private static final String TAG = "TAG";		// tag ID (int)
	private static final String ID = "ID";			// article ID (int)
	private static final String PUBDATE = "PUBDATE";// publication date (long)
	private static final String DATA = "DATA";		// the serialized article (text)
	private static final String RATES = "RATES";	// article's ratings (int)
	private static final String VIDEO = "VIDEO";	// is it a video (bool)
	private static final String POSITION = "POSITION";
	
	public DatabaseHelper(Context context)
	{
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) throws SQLException
	{
		// The unique (TAG, ID) pair makes a second insert of a cached article fail, and insertNews
		// relies on that to skip it.
		db.execSQL("CREATE TABLE " + ARTICLES + " ("
				+ TAG + " INTEGER, "
				+ ID + " INTEGER, "
				+ PUBDATE +" LONG, "
				+ DATA + " TEXT, "
				+ RATES + " INTEGER, "
				+ VIDEO + " INTEGER, "
				+ POSITION + " INTEGER, "
				+ "UNIQUE (" + TAG + ", " + ID + ")"
				+ ")");
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) throws SQLException
	{
		db.execSQL("DROP TABLE IF EXISTS "+ARTICLES);
		onCreate(db);
	}
	
	public long size(Context context)
	{
		return context.getDatabasePath(DB_NAME).length();
	}
	
	public long count(Context context) throws SQLException
	{
		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.rawQuery("SELECT COUNT(*) FROM "+ARTICLES, null);
		long count = 0;
		if(c.moveToFirst())
		{
			count = c.getLong(0);
		}
		c.close();
		db.close();
		return count;
	}
	
	private String serialize(News article) throws IOException
	{
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArrayList<News> list = new ArrayList<News>();
		list.add(article);
		Writer.writeFlow(stream, list);
		return stream.toString("UTF-8");
	}
	
	private News unserialize(String data) throws IOException, ParseException
	{
		InputStream stream = new ByteArrayInputStream(data.getBytes("UTF-8"));
		ArrayList<News> list = Parser.parseFlow(stream, null); 
		News news = list.get(0);
		return news;
	}
	
	public void insertNews(Tag tag, ArrayList<News> news) throws SQLException
	{
		SQLiteDatabase db = getWritableDatabase();
		// Positions start at 0 on each call. Null entries and articles that fail to serialize take
		// no number, but duplicates still do.
		int position = 0;
		for(News n : news)
		{
			if(n != null)
			{
				try
				{
					ContentValues cv = new ContentValues();
					cv.put(TAG, tag.id);
					cv.put(ID, n.id);
					cv.put(PUBDATE, n.pubDate);
					cv.put(DATA, serialize(n));
					cv.put(RATES, n.ratings);
					cv.put(VIDEO, n.isVideo() ? 1 : 0);
					cv.put(POSITION, position++);
					try
					{
						// A duplicate throws a constraint exception that is swallowed, so the
						// existing row keeps its older data and position.
						db.insertOrThrow(ARTICLES, null, cv);
					}
					catch(SQLiteConstraintException e)
					{
						// article already cached
					}
				}
				catch(Exception e)
				{
					Log.e(e);
				}
			}
		}
		db.close();
	}
	
	public ArrayList<News> selectNews(Tag tag, int orderBy, int offset, int size, boolean edito) throws SQLException
	{
		ArrayList<News> news = new ArrayList<News>();
		
		// oS and oP keep the caller's offset and size. The local offset and size may be widened
		// for the query and are compared with them later to decide whether to trim in memory.
		int oB = orderBy, oS = offset, oP = size;
		int rate = -1;
		// A negative orderBy asks for one exact rating, with the 0x100 video flag allowed. E.g.
		// -261 (0x105) gives rate 5 and oB 0x102: videos sorted by RATES descending, with no
		// limit.
		if(oB < 0)
		{
			// modify actual query values to fetch all most rated
			rate = -oB & ~0x100;
			oB = 2 | (-oB & 0x100);
			size = -1;
		}
		
		String where = TAG + "=? AND " + ID + "<?";
		if((oB & 0x100) != 0)
		{
			where += " AND " + VIDEO + "=1";
		}
		
		String orderByFinal = null;
		switch(oB & ~0x100)
		{
		case 1:
		case 3:
			orderByFinal = ID + ( tag.isRSS() ? " ASC" : " DESC");
			break;
		case 2:
			orderByFinal = RATES + " DESC";
			if(offset != 0) // cannot paginate sameRate articles
			{
				// Rating order cannot use the ID bound, so every row is fetched and the page is
				// cut out in memory further down.
				offset = 0;
				size = -1;
			}
			break;
		}
		
		// Offset 0 means the first page, and MAX_VALUE lets the ID < offset condition match every
		// row.
		if(offset == 0) offset = Integer.MAX_VALUE;
		if(orderByFinal == null) orderByFinal = POSITION + " ASC";

		SQLiteDatabase db = getReadableDatabase();
		Cursor c = db.query(ARTICLES, new String[] { DATA },
				where, new String[] { tag.id + "", offset + "" },
				null, null,
				orderByFinal, 
				size != -1 ? size+"" : null);
		if(c.moveToFirst())
		{
			do
			{
				try
				{
					String data = c.getString(0);
					News n = unserialize(data);
					news.add(n);
				}
				catch(Exception e)
				{
					Log.e(e);
				}
			}
			while(c.moveToNext());
		}
		c.close();
		db.close();
		
		// re-select most rated news
		if(rate != -1)
		{
			// Sorts with the rating comparator, then walks backwards so removals don't shift the
			// items still to visit, keeping only articles whose maxRate equals rate.
			Collections.sort(news, new News.ORDER_BY_RATE(rate));
			
			for(int i=news.size()-1; i>=0; i--)
			{
				News n = news.get(i);
				if(n.maxRate() != rate) news.remove(i);
			}
		}
		
		// move the first edito article to the top
		if(oS == 0 && edito)
		{
			for(News n : news)
			{
				// Only on the first page. Breaking right after the move stops the for-each from
				// going on over the changed list.
				if(n.editoType != 0)
				{
					news.remove(n);
					news.add(0, n);
					break;
				}
			}
		}
		
		// remove articles before offset
		if(oS != 0 && offset != oS)
		{
			// Drops articles from the front up to and including the one whose ID is oS. If no
			// article has that ID, the list ends up empty.
			while(news.size() > 0)
			{
				News n = news.remove(0);
				if(n.id == oS) break;
			}
		}
		
		// trim to the requested size
		if(oP != -1 && size != oP)
		{
			while(news.size() > oP)
			{
				news.remove(news.size()-1);
			}
		}
		
		// only the first two articles of each section are visible
		if(news.size() > 0 && news.get(0).section != null)
		{
			Tag section = null;
			int index = 0;
			for(News n : news)
			{
				// A run is a stretch of consecutive articles with one section. The null starting
				// value makes the first article open a run, and a section that comes back later
				// starts a new run.
				if(!n.section.equals(section))
				{
					section = n.section;
					index = 0;
				}
				n.visible = index < 2;
				index++;
			}
		}
		
		return news;
	}
	
	public void deleteNews(long freshTime) throws SQLException
	{
		SQLiteDatabase db = getWritableDatabase();
		if(freshTime != 0)
		{
			// Removes rows published before freshTime. A freshTime of 0 instead empties the table.
			db.delete(ARTICLES, PUBDATE + "<?", new String[] { ""+freshTime });
		}
		else
		{
			db.delete(ARTICLES, null, null);
		}
		db.close();
	}
}
