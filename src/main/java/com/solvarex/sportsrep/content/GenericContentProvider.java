/*
 * Exposes topics and articles through a read-only content provider, matched on "topics" and
 * "articles/<tagId>" under any authority. query dispatches by URI to queryTopics or queryArticles.
 * Each maps the caller's requested column names to type codes through a names/types pair aligned
 * by index. It then fills a MatrixCursor row by row, with one switch case per type code. Topics
 * come from the saved favorites, with special tags moved to the front; articles come from a
 * fetched flow for one tag. Subclasses change the schema by passing their own names/types pair to
 * these query methods.
 */
package com.solvarex.sportsrep.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.ext.net.HttpUtils;
import android.ext.util.ArrayUtils;
import android.ext.util.Log;
import android.net.Uri;

import com.solvarex.sportsrep.DeepLinkActivity;
import com.solvarex.sportsrep.R;
import com.solvarex.sportsrep.cms.API;
import com.solvarex.sportsrep.cms.Media;
import com.solvarex.sportsrep.cms.News;
import com.solvarex.sportsrep.cms.Tag;
import com.solvarex.sportsrep.db.Database;
import com.solvarex.sportsrep.tagnav.TagNav;

import java.util.ArrayList;
import java.util.Collections;

public class GenericContentProvider extends ContentProvider
{
	/**
	 * The "*" authority lets the same patterns match whatever authority the provider is registered
	 * under.
	 */
	private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	private static final int GET_TOPICS = 0;
	private static final int GET_ARTICLES = 1;

	static
	{
		MATCHER.addURI("*", "topics", GET_TOPICS);
		MATCHER.addURI("*", "articles/*", GET_ARTICLES);
	}


	/**
	 * Type codes that say how a column's value is produced. NULL yields a column whose value is
	 * always null.
	 */
	protected static final int NULL = -1;
	protected static final int APP_NAME = 0;
	protected static final int TAG_ID = 1;
	protected static final int TAG_NAME = 2;
	protected static final int NEWS_ID = 3;
	protected static final int PROVIDER_NAME = 4;
	protected static final int PROVIDER_ICON = 5;
	protected static final int NEWS_TITLE = 6;
	protected static final int NEWS_PUBDATE = 7;
	protected static final int NEWS_DESC = 8;
	protected static final int NEWS_MEDIAS = 9;
	protected static final int TAG_IDS = 10;
	protected static final int TAG_NAMES = 11;
	protected static final int NEWS_DEEPLINK = 12;
	protected static final int NEWS_LINK = 13;
	protected static final int NEWS_SHARELINK = 14;
	protected static final int NEWS_SCORE = 15;

	private static final String[] TOPICS_COLUMN_NAMES = new String[]
		{
			"Id",
			"Name"
		};

	private static final int[] TOPICS_COLUMN_TYPES = new int[]
		{
			TAG_ID,
			TAG_NAME
		};

	/**
	 * Matched by index with ARTICLES_COLUMN_TYPES; getColumnTypes relies on that pairing.
	 */
	private static final String[] ARTICLES_COLUMN_NAMES = new String[]
		{
			"Id",
			"ProviderName",
			"ProviderIconUrl",
			"Title",
			"PubDate",
			"Description",
			"ImageUrls",
			"RelatedTopicIds",
			"RelatedTopicNames",
			"DeepLink",
			"WebLink",
			"ShareLink"
		};

	private static final int[] ARTICLES_COLUMN_TYPES = new int[]
		{
			NEWS_ID,
			PROVIDER_NAME,
			PROVIDER_ICON,
			NEWS_TITLE,
			NEWS_PUBDATE,
			NEWS_DESC,
			NEWS_MEDIAS,
			TAG_IDS,
			TAG_NAMES,
			NEWS_DEEPLINK,
			NEWS_LINK,
			NEWS_SHARELINK
		};


	@Override
	public boolean onCreate()
	{
		return true;
	}

	@Override
	public String getType(Uri url) 
	{
		// Both known URIs report no MIME type; any other URI is rejected.
		switch (MATCHER.match(url))
		{
		case GET_TOPICS:
		case GET_ARTICLES:
			return null;

		default:
			throw new IllegalArgumentException("Unknown URL: "+url);
		}
	}

	@Override
	public Cursor query(Uri url, String[] columnNames, String selection, String[] selectionArgs, String sortOrder)
	{
		switch (MATCHER.match(url))
		{
		case GET_TOPICS:
			return queryTopics(columnNames, TOPICS_COLUMN_NAMES, TOPICS_COLUMN_TYPES);

		case GET_ARTICLES: 
			// The last path segment must be an integer tag id; otherwise Integer.parseInt throws
			// NumberFormatException to the caller.
			int tagId = Integer.parseInt(url.getLastPathSegment());
			// The optional "size" query parameter is read with 100 passed as the default.
			int size = HttpUtils.getQueryParameter(url, "size", 100);

			return queryArticles(tagId, size, columnNames, ARTICLES_COLUMN_NAMES, ARTICLES_COLUMN_TYPES);

		default:
			throw new IllegalArgumentException("Unknown URL: "+url);
		}
	}

	@Override
	public int update(Uri url, ContentValues values, String where, String[] whereArgs)
	{
		// Read-only: update, insert and delete always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public Uri insert(Uri url, ContentValues values)
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public int delete(Uri url, String where, String[] whereArgs)
	{
		throw new UnsupportedOperationException();
	}


	/*
	 * Tags
	 */

	private int[] getColumnTypes(String[] columnNames, String[] defaultColumnNames, int[] defaultColumnTypes)
	{
		// Looks up each requested name in the default names and takes the type at the same index.
		// For example, ["Title","Id"] with the generic defaults gives [NEWS_TITLE, NEWS_ID]. Any
		// unknown name aborts the whole query with IllegalArgumentException.
		int[] columnTypes = new int[columnNames.length];

		for (int i = 0; i < columnNames.length; i++)
		{
			int idx = ArrayUtils.indexOf(defaultColumnNames, columnNames[i]);

			if(idx == -1)
			{
				throw new IllegalArgumentException("Unknown column name: "+columnNames[i]);
			}

			columnTypes[i] = defaultColumnTypes[idx];
		}

		return columnTypes;
	}

	private int addTag(int tagId, int index, ArrayList<Tag> list)
	{
		// The id tests run first, so isFakeFavorite is never reached for -1015 or -1003. Those two
		// are always inserted; for -1003, Database.getOldKey would throw because that id has no
		// old key. Any existing copy is removed before inserting, so the tag is not listed twice.
		// The returned index is where the next special tag goes.
		if (tagId==-1015 || tagId==-1003 || Database.isFakeFavorite(getContext(), tagId))
		{
			removeTag(tagId, list);
			
			list.add(index, Tag.makeTag(getContext(), tagId, null, null));
			index += 1;
		}

		return index;
	}
	
	private void removeTag(int tagId, ArrayList<Tag> list)
	{
		// Builds a tag from the id mapped by API.getTagId, so removal depends on Tag's equality
		// matching that mapped id.
		Tag tag = Tag.makeTag(getContext(), API.getTagId(tagId), null, null);

		list.remove(tag);
	}
	
	private ArrayList<Tag> getHome()
	{
		// Name-sorted favorites come first; the addTag calls then push special tags in front, in
		// call order. For example, if only -1015, -1000 and -1003 qualify, the list becomes
		// [-1015, -1000, -1003, favorites A–Z].
		ArrayList<Tag> list = Database.loadFavorites(getContext());
		
		Collections.sort(list, Tag.ORDER_BY_NAME);
		
		int index = 0;
		
		index = addTag(-1015, index, list);
		index = addTag(-1005, index, list);
		index = addTag(-1000, index, list);
		index = addTag(-1008, index, list);
		index = addTag(-1009, index, list);
		index = addTag(-1001, index, list);
		index = addTag(-1014, index, list);
		addTag(-1003, index, list);
		
		return list;
	}

	protected Cursor queryTopics(String[] columnNames, String[] defaultColumnNames, int[] defaultColumnTypes)
	{
		int[] columnTypes;

		// A null projection means all default columns, in default order.
		if(columnNames != null)
		{
			columnTypes = getColumnTypes(columnNames, defaultColumnNames, defaultColumnTypes);
		}
		else
		{
			columnNames = defaultColumnNames;
			columnTypes = defaultColumnTypes;
		}

		MatrixCursor cursor = new MatrixCursor(columnNames);

		ArrayList<Tag> tags = getHome();

		for(Tag tag : tags)
		{
			MatrixCursor.RowBuilder row = cursor.newRow();

			for(int type : columnTypes)
			{
				switch(type)
				{
				case TAG_ID:
					row.add(tag.id);
					break;

				case TAG_NAME:
					row.add(tag.name);
					break;

				default:
					// Only reachable when a subclass passes types other than TAG_ID and TAG_NAME.
					throw new IllegalArgumentException("Unknown column type: "+type);
				}
			}
		}

		return cursor;
	}


	/*
	 * Articles
	 */
	
	private String getMedias(News news)
	{
		// Joins media URLs with commas, encoding commas inside a URL as %2C so the list splits
		// cleanly. For example, "a.jpg" and "b,c.jpg" give "a.jpg,b%2Cc.jpg". It returns null
		// rather than an empty string when nothing was appended.
		StringBuffer buf = new StringBuffer();
		
		for(Media media : news.medias)
		{
			if(buf.length() > 0)
			{
				buf.append(",");
			}
			
			buf.append(media.url.replace(",", "%2C"));
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	private String getTagIds(News news)
	{
		// Comma-joined tag ids in news.tags order, or null when there are none.
		StringBuffer buf = new StringBuffer();
		
		for(Tag tag : news.tags)
		{
			if(buf.length() > 0)
			{
				buf.append(",");
			}
			
			buf.append(tag.id+"");
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	private String getTagNames(News news)
	{
		// Walks news.tags in the same order as getTagIds, replacing commas inside a name with
		// spaces. For example, "Paris, France" becomes "Paris  France". It returns null when
		// nothing was appended.
		StringBuffer buf = new StringBuffer();
		
		for(Tag tag : news.tags)
		{
			if(buf.length() > 0)
			{
				buf.append(",");
			}
			
			buf.append(tag.name.replace(",", " "));
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	private ArrayList<News> getFlow(Tag tag, int size)
	{
		try
		{
			// A tag built from only an id has no name; API.getTagNames is given a one-element list
			// so the name can be filled before the flow is fetched.
			if (tag.name == null)
			{
				ArrayList<Tag> list = new ArrayList<Tag>();
				
				list.add(tag);
				
				API.getTagNames(getContext(), list);
			}
			
			return API.getFlow(getContext(), tag, 1, 0, size, false, "provider");
		}
		catch(Exception e)
		{
			Log.e(e);
			throw new RuntimeException(e);
		}
	}
	
	protected Cursor queryArticles(int tagId, int size, String[] columnNames, String[] defaultColumnNames, int[] defaultColumnTypes)
	{
		int[] columnTypes;
		
		if (columnNames != null)
		{
			columnTypes = getColumnTypes(columnNames, defaultColumnNames, defaultColumnTypes);
		}
		else
		{
			columnNames = defaultColumnNames;
			columnTypes = defaultColumnTypes;
		}
		
		MatrixCursor cursor = new MatrixCursor(columnNames);
		
		// The tag id and name written in TAG_ID and TAG_NAME columns are the same on every row:
		// those of the requested tag.
		Tag tag = Tag.makeTag(getContext(), tagId, null, null);
		
		for (News news : getFlow(tag, size))
		{
			// Only news items of type 1 become rows; all others are skipped.
			if (news.type == 1)
			{
				MatrixCursor.RowBuilder row = cursor.newRow();
				
				for (int type : columnTypes)
				{
					switch(type)
					{
					case APP_NAME:
						row.add(getContext().getString(R.string.app_name));
						break;
						
					case TAG_ID:
						row.add(tag.id);
						break;
						
					case TAG_NAME:
						row.add(tag.name);
						break;
						
					case NEWS_ID:
						row.add(news.id);
						break;
						
					case PROVIDER_NAME:
						row.add(news.provName);
						break;
						
					case PROVIDER_ICON:
						row.add(API.getProviderIconUrl(getContext(), news, 40));
						break;
						
					case NEWS_TITLE:
						row.add(news.title);
						break;
						
					case NEWS_PUBDATE:
						row.add(news.pubDate);
						break;
						
					case NEWS_DESC:
						row.add(news.desc + (news.copyright != null ? "<p>" + news.copyright + "</p>" : ""));
						break;
						
					case NEWS_MEDIAS:
						row.add(getMedias(news));
						break;
						
					case TAG_IDS:
						row.add(getTagIds(news));
						break;
						
					case TAG_NAMES:
						row.add(getTagNames(news));
						break;
						
					case NEWS_LINK:
						row.add(news.link);
						break;
						
					case NEWS_DEEPLINK:
						row.add(DeepLinkActivity.getUri(getContext(), tag, news, "provider").toString());
						break;
						
					case NEWS_SHARELINK:
						row.add(news.shareLink);
						break;
						
					case NEWS_SCORE:
						// The score is scaled to an integer percentage and truncated: 0.876
						// becomes 87.
						row.add((int) (100.0 * TagNav.getScore(getContext(), news)));
						break;
						
					case NULL:
						row.add((String) null);
						break;
						
					default:
						throw new IllegalArgumentException("Unknown column type: " + type);
					}
				}
			}
		}
		
		return cursor;
	}
}
