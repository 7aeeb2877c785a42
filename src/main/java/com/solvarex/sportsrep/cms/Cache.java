/*
 * Static, synchronized front for the offline article database. One lazily created DatabaseHelper
 * serves every call, and locking on the class runs all reads and writes one at a time. Database
 * errors are logged and become empty results or no-ops instead of being thrown.
 */
package com.solvarex.sportsrep.cms;

import android.content.Context;
import android.database.SQLException;
import android.ext.util.Log;

import java.util.ArrayList;

public final class Cache
{
	private static DatabaseHelper m_helper;
	
	/**
	 * Seven days in milliseconds: 7*24*3600*1000 = 604,800,000.
	 */
	private static final long VALIDITY_DELAY = 7*24*3600*1000L; 
	
	private Cache() { }
	
	private static synchronized DatabaseHelper getDatabase(Context context)
	{
		if(m_helper == null)
		{
			// The application context lets the shared helper outlive whichever component first
			// asked for it.
			m_helper = new DatabaseHelper(context.getApplicationContext());
		}
		return m_helper;
	}
	
	public static synchronized long getSize(Context context)
	{
		return getDatabase(context).size(context);
	}
	
	public static synchronized ArrayList<Tag> getHome(Context context, ArrayList<Tag> topStories)
	{
		// fetch top story(ies) for section(s)
		ArrayList<Tag> results = new ArrayList<Tag>();
		if(topStories != null)
		{
			for(Tag topStory : topStories)
			{
		    	// Each section gets its first ten stories in ID order (orderBy 1, offset 0), with
		    	// no edito reordering.
		    	ArrayList<News> news = getFlow(context, topStory, 1, 0, 10, false);
		    	results.add(Tag.makeTag(context, topStory.id, topStory.name, news));
			}
		}
		return results;
	}
	
    public static synchronized ArrayList<News> getFlow(Context context, Tag tag, int orderBy, int offset, int size, boolean edito)
    {
    	try
    	{
    		ArrayList<News> news = getDatabase(context).selectNews(tag, orderBy,
    				offset, size, edito);
        	return news;
    	}
    	catch(SQLException e)
    	{
    		Log.e(e);
    		return new ArrayList<News>();
    	}
    }
    
    public static synchronized void saveFlow(Context context, Tag tag, ArrayList<News> news)
    {
    	try
    	{
    		getDatabase(context).insertNews(tag, news);
    	}
    	catch(SQLException e)
    	{
    		Log.e(e);
    	}
    }
    
    public static synchronized void clean(Context context)
    {
    	try
    	{
    		long now = System.currentTimeMillis();
    		// Drops articles published more than seven days ago, so PUBDATE values must be in
    		// milliseconds.
    		getDatabase(context).deleteNews(now - VALIDITY_DELAY);
    	}
    	catch(SQLException e)
    	{
    		Log.e(e);
    	}
    }
    
    public static synchronized void clear(Context context)
    {
    	try
    	{
    		// Zero tells deleteNews to delete every row.
    		getDatabase(context).deleteNews(0);
    	}
    	catch(SQLException e)
    	{
    		Log.e(e);
    	}
    }
}
