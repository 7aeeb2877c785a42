/*
 * Wraps a NotificationCompat.Builder. Plain settings pass straight through to it, while the
 * expanded style and the wearable extender are held apart and attached only when build runs. Of
 * setBigPicture, setBigText and setInbox, only the last one called takes effect. build applies
 * that style if there is one, extends the builder with the wearable options, builds the
 * Notification and then writes a positive count into its number field.
 */
package com.solvarex.sportsrep.notifs;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

public class NotificationBuilder
{
	private NotificationCompat.Builder m_builder;
	/**
	 * Null until a style setter runs; each style setter replaces the previous value.
	 */
	private NotificationCompat.Style m_style;
	private NotificationCompat.WearableExtender m_extender;
	/**
	 * Copy of the last setNumber value; build writes it onto the result only when it is above
	 * zero.
	 */
	private int m_number;

	public NotificationBuilder(Context context)
	{
		m_style = null;
		m_extender = new NotificationCompat.WearableExtender();
		m_number = 0;
		m_builder = new NotificationCompat.Builder(context);
	}

	public void addAction(int icon, CharSequence title, PendingIntent intent)
	{
		m_builder.addAction(icon, title, intent);
	}

	public void setAutoCancel(boolean autoCancel)
	{
		m_builder.setAutoCancel(autoCancel);
	}

	public void setCategory(String category)
	{
		m_builder.setCategory(category);
	}

	public void setColor(int argb)
	{
		m_builder.setColor(argb);
	}

	public void setContent(RemoteViews views)
	{
		m_builder.setContent(views);
	}

	public void setContentInfo(CharSequence info)
	{
		m_builder.setContentInfo(info);
	}

	public void setContentIntent(PendingIntent intent)
	{
		m_builder.setContentIntent(intent);
	}

	public void setContentText(CharSequence text)
	{
		m_builder.setContentText(text);
	}

	public void setContentTitle(CharSequence text)
	{
		m_builder.setContentTitle(text);
	}

	public void setDefaults(int defaults)
	{
		m_builder.setDefaults(defaults);
	}

	public void setDeleteIntent(PendingIntent intent)
	{
		m_builder.setDeleteIntent(intent);
	}

	public void setGroup(String groupKey)
	{
		m_builder.setGroup(groupKey);
	}

	public void setGroupSummary(boolean isGroupSummary)
	{
		m_builder.setGroupSummary(isGroupSummary);
	}

	public void setLargeIcon(Bitmap icon)
	{
		m_builder.setLargeIcon(icon);
	}

	public void setLights(int argb, int onMs, int offMs)
	{
		m_builder.setLights(argb, onMs, offMs);
	}

	public void setLocalOnly(boolean localOnly)
	{
		m_builder.setLocalOnly(localOnly);
	}

	/**
	 * Sets the count on the builder and also keeps it, so build can write it onto the built
	 * Notification.
	 */
	public void setNumber(int number)
	{
		m_builder.setNumber(number);
		m_number = number;
	}

	public void setOngoing(boolean ongoing)
	{
		m_builder.setOngoing(ongoing);
	}

	public void setOnlyAlertOnce(boolean onlyAlertOnce)
	{
		m_builder.setOnlyAlertOnce(onlyAlertOnce);
	}

	public void setPriority(int pri)
	{
		m_builder.setPriority(pri);
	}

	public void setSmallIcon(int icon)
	{
		m_builder.setSmallIcon(icon);
	}

	public void setSmallIcon(int icon, int level)
	{
		m_builder.setSmallIcon(icon, level);
	}

	public void setSortKey(String sortKey)
	{
		m_builder.setSortKey(sortKey);
	}

	public void setSound(Uri sound)
	{
		m_builder.setSound(sound);
	}

	public void setSubText(CharSequence text)
	{
		m_builder.setSubText(text);
	}

	public void setTicker(CharSequence tickerText)
	{
		m_builder.setTicker(tickerText);
	}

	public void setVibrate(long[] pattern)
	{
		m_builder.setVibrate(pattern);
	}

	public void setVisibility(int visibility)
	{
		m_builder.setVisibility(visibility);
	}

	public void setWhen(long when)
	{
		m_builder.setWhen(when);
	}

	public void setBigPicture(Bitmap bmp)
	{
		m_style = new NotificationCompat.BigPictureStyle().bigPicture(bmp);
	}

	public void setBigText(CharSequence text)
	{
		m_style = new NotificationCompat.BigTextStyle().bigText(text);
	}

	/**
	 * Creates a new InboxStyle on each call, so lines from an earlier call are dropped. An empty
	 * array gives an inbox with no lines, and a null array throws.
	 */
	public void setInbox(CharSequence[] lines)
	{
		m_style = new NotificationCompat.InboxStyle();

		for (CharSequence line : lines)
			((NotificationCompat.InboxStyle) m_style).addLine(line);
	}

	/**
	 * These actions go only to the wearable extender, not to the phone-side actions added by
	 * addAction.
	 */
	public void addWearableAction(int icon, CharSequence title, PendingIntent intent)
	{
		m_extender.addAction(new NotificationCompat.Action(icon, title, intent));
	}

	public void setWearableBackground(Bitmap bmp)
	{
		m_extender.setBackground(bmp);
	}

	/**
	 * Because the style is applied only here, style setters may be called in any order relative to
	 * the other setters. For example, setNumber(3) followed by build gives notif.number 3.
	 */
	public Notification build()
	{
		if (m_style != null)
			m_builder.setStyle(m_style);

		// Extends the builder even when no wearable action or background was set.
		m_builder.extend(m_extender);

		Notification notif = m_builder.build();

		if (m_number > 0)
			notif.number = m_number;

		return notif;
	}
}
