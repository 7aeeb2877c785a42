/*
 * Serves the same topic and article queries as the generic provider, but with its own article
 * columns. It overrides only queryArticles, ignoring the default names and types passed in and
 * substituting its own pair, so callers get columns such as "Provider", "Abstract" and "NR_Score".
 */
package com.solvarex.sportsrep.content;

import android.database.Cursor;

public class AcerContentProvider extends GenericContentProvider
{
	private static final String[] ARTICLES_COLUMN_NAMES = new String[]
		{
			"Provider",
			"Title",
			"Abstract",
			"Content",
			"Image",
			"Icon",
			"PublishTime",
			"ActionURI",
			"NR_TopicID",
			"NR_TopicName",
			"NR_ArticleID",
			"NR_ProviderName",
			"NR_RelatedTopicsIds",
			"NR_RelatedTopicsNames",
			"NR_WebLink",
			"NR_ShareLink",
			"NR_Score"
		};

	private static final int[] ARTICLES_COLUMN_TYPES = new int[]
		{
			APP_NAME,
			NEWS_TITLE,
			NULL,
			NEWS_DESC,
			NEWS_MEDIAS,
			PROVIDER_ICON,
			NEWS_PUBDATE,
			NEWS_DEEPLINK,
			TAG_ID,
			TAG_NAME,
			NEWS_ID,
			PROVIDER_NAME,
			TAG_IDS,
			TAG_NAMES,
			NEWS_LINK,
			NEWS_SHARELINK,
			NEWS_SCORE
		};


	@Override
	protected Cursor queryArticles(int tagId, int size, String[] columnNames, String[] defaultColumnNames, int[] defaultColumnTypes) // for Acer
	{
		return super.queryArticles(tagId, size, columnNames, ARTICLES_COLUMN_NAMES, ARTICLES_COLUMN_TYPES);
	}

}
