// Working replacement for com.jakewharton.disklrucache.DiskLruCache (2.0.2 lacks touch() and a public
// executor): a journal-less disk LRU cache; recency is the files' mtime, a "version" file guards the format.
package com.jakewharton.disklrucache;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Keeps no journal file, unlike the library: open() rebuilds the entries from the directory
 * listing, ordered by file modification time, and each read or commit moves an entry to the recent
 * end by setting that time.
 */
public final class DiskLruCache {
	/** One background thread, for the caller's cache work (and the trims after a commit). */
	public final ThreadPoolExecutor executorService = new ThreadPoolExecutor(0, 1, 60L, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), r -> {
		Thread thread = new Thread(r, "DiskLruCache");
		thread.setDaemon(true);
		return thread;
	});

	private final File m_directory;
	private final int m_valueCount;
	private final long m_maxSize;
	/** Key to the byte lengths of its files, least recently used first. */
	private final LinkedHashMap<String, long[]> m_entries = new LinkedHashMap<String, long[]>(16, 0.75f, true);
	private final Map<String, Editor> m_editors = new LinkedHashMap<String, Editor>();
	private long m_size;
	private boolean m_closed;

	private DiskLruCache(File directory, int valueCount, long maxSize) {
		m_directory = directory;
		m_valueCount = valueCount;
		m_maxSize = maxSize;
	}

	public static DiskLruCache open(File directory, int appVersion, int valueCount, long maxSize) throws IOException {
		if (maxSize <= 0 || valueCount <= 0) throw new IllegalArgumentException("maxSize and valueCount must be positive");
		DiskLruCache cache = new DiskLruCache(directory, valueCount, maxSize);
		File version = new File(directory, "version");
		String expected = appVersion + " " + valueCount;
		// In place of the library's journal header check, a version file holding appVersion and
		// valueCount wipes the directory when it differs, e.g. "3 2" on disk against an expected
		// "4 2".
		if (!version.exists() || !expected.equals(new String(Files.readAllBytes(version.toPath()), StandardCharsets.UTF_8))) {
			deleteContents(directory);
			directory.mkdirs();
			Files.write(version.toPath(), expected.getBytes(StandardCharsets.UTF_8));
		}
		cache.load();
		cache.trimToSize();
		return cache;
	}

	/** Reads the complete entries back in order of last use; drops partial ones and leftovers. */
	private void load() {
		File[] files = m_directory.listFiles();
		Map<String, File[]> found = new LinkedHashMap<String, File[]>();
		for (File file : files != null ? files : new File[0]) {
			String name = file.getName();
			int dot = name.lastIndexOf('.');
			if (name.equals("version")) continue;
			int index = -1;
			try {
				if (dot > 0 && !name.endsWith(".tmp")) index = Integer.parseInt(name.substring(dot + 1));
			} catch (NumberFormatException e) {
			}
			if (index < 0 || index >= m_valueCount) {
				file.delete();
				continue;
			}
			found.computeIfAbsent(name.substring(0, dot), k -> new File[m_valueCount])[index] = file;
		}
		List<Map.Entry<String, File[]>> complete = new ArrayList<Map.Entry<String, File[]>>();
		for (Map.Entry<String, File[]> entry : found.entrySet()) {
			if (Arrays.asList(entry.getValue()).contains(null)) {
				for (File file : entry.getValue()) if (file != null) file.delete();
			} else {
				complete.add(entry);
			}
		}
		// Recency comes from the modification time of the first value file only, so an entry whose
		// files are touched outside the cache sorts as recently used.
		complete.sort(Comparator.comparingLong(entry -> entry.getValue()[0].lastModified()));
		for (Map.Entry<String, File[]> entry : complete) {
			long[] lengths = new long[m_valueCount];
			for (int i = 0; i < m_valueCount; i++) lengths[i] = entry.getValue()[i].length();
			m_entries.put(entry.getKey(), lengths);
			m_size += sum(lengths);
		}
	}

	private File getFile(String key, int index) {
		return new File(m_directory, key + "." + index);
	}

	private File getTempFile(String key, int index) {
		return new File(m_directory, key + "." + index + ".tmp");
	}

	private void checkNotClosed() {
		if (m_closed) throw new IllegalStateException("cache is closed");
	}

	private static void checkKey(String key) {
		if (!key.matches("[a-z0-9_-]{1,64}")) throw new IllegalArgumentException("keys must match [a-z0-9_-]{1,64}: \"" + key + "\"");
	}

	/** A snapshot of the entry, or null if there is none; reading it makes it the most recent. */
	public synchronized Snapshot get(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		// The access-ordered map promotes the key in memory here, and markUsed persists that order
		// through modification times rather than a journal record.
		if (m_entries.get(key) == null) return null;
		InputStream[] ins = new InputStream[m_valueCount];
		try {
			for (int i = 0; i < m_valueCount; i++) ins[i] = new FileInputStream(getFile(key, i));
		} catch (FileNotFoundException e) {
			for (InputStream in : ins) if (in != null) in.close();
			return null;
		}
		markUsed(key);
		return new Snapshot(ins);
	}

	/** Makes the entry the most recently used one, if it exists. */
	public synchronized void touch(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		if (m_entries.get(key) != null) markUsed(key);
	}

	private void markUsed(String key) {
		long now = System.currentTimeMillis();
		for (int i = 0; i < m_valueCount; i++) getFile(key, i).setLastModified(now);
	}

	/** An editor for the entry, or null while another edit of it is in progress. */
	public synchronized Editor edit(String key) throws IOException {
		checkNotClosed();
		checkKey(key);
		if (m_editors.containsKey(key)) return null;
		Editor editor = new Editor(key);
		m_editors.put(key, editor);
		return editor;
	}

	private synchronized void completeEdit(Editor editor, boolean success) throws IOException {
		m_editors.remove(editor.m_key);
		String key = editor.m_key;
		// A value counts as present if its temp file exists or the key already has an entry; e.g.
		// with valueCount 2, a first commit that wrote only index 0 fails with IOException and its
		// temp file is deleted.
		for (int i = 0; success && i < m_valueCount; i++) success = getTempFile(key, i).exists() || m_entries.containsKey(key);
		if (!success) {
			for (int i = 0; i < m_valueCount; i++) getTempFile(key, i).delete();
			if (editor.m_committed) throw new IOException("entry " + key + " was committed with a value missing");
			return;
		}
		long[] lengths = m_entries.remove(key);
		if (lengths != null) m_size -= sum(lengths);
		lengths = new long[m_valueCount];
		for (int i = 0; i < m_valueCount; i++) {
			File temp = getTempFile(key, i), file = getFile(key, i);
			if (temp.exists() && !temp.renameTo(file)) throw new IOException("cannot rename " + temp);
			lengths[i] = file.length();
		}
		m_entries.put(key, lengths);
		m_size += sum(lengths);
		markUsed(key);
		if (m_size > m_maxSize) executorService.execute(() -> {
			synchronized (DiskLruCache.this) {
				if (!m_closed) trimToSize();
			}
		});
	}

	private void trimToSize() {
		Iterator<Map.Entry<String, long[]>> it = m_entries.entrySet().iterator();
		while (m_size > m_maxSize && it.hasNext()) {
			Map.Entry<String, long[]> eldest = it.next();
			if (m_editors.containsKey(eldest.getKey())) continue;
			for (int i = 0; i < m_valueCount; i++) getFile(eldest.getKey(), i).delete();
			m_size -= sum(eldest.getValue());
			it.remove();
		}
	}

	/** The bytes the entries take on disk. */
	public synchronized long size() {
		return m_size;
	}

	public synchronized void close() throws IOException {
		if (m_closed) return;
		for (Editor editor : new ArrayList<Editor>(m_editors.values())) editor.abortUnlessCommitted();
		m_closed = true;
	}

	/** Closes the cache and deletes everything in it. */
	public void delete() throws IOException {
		close();
		deleteContents(m_directory);
	}

	private static void deleteContents(File directory) throws IOException {
		File[] files = directory.listFiles();
		if (files == null) return;
		for (File file : files) {
			if (file.isDirectory()) deleteContents(file);
			if (!file.delete() && file.exists()) throw new IOException("cannot delete " + file);
		}
	}

	private static long sum(long[] values) {
		long total = 0;
		for (long value : values) total += value;
		return total;
	}

	/** The values of an entry as they were when get() returned it. */
	public final class Snapshot {
		private final InputStream[] m_ins;

		private Snapshot(InputStream[] ins) {
			m_ins = ins;
		}

		public InputStream getInputStream(int index) {
			return m_ins[index];
		}

		public void close() {
			for (InputStream in : m_ins) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/** Writes the values of an entry; they appear together on commit(). */
	public final class Editor {
		private final String m_key;
		private boolean m_done, m_committed;

		private Editor(String key) {
			m_key = key;
		}

		/** A stream to the value at index; a value left unwritten keeps its previous contents. */
		public OutputStream newOutputStream(int index) throws IOException {
			synchronized (DiskLruCache.this) {
				if (m_done) throw new IllegalStateException("edit already completed");
				m_directory.mkdirs();
				return new FileOutputStream(getTempFile(m_key, index));
			}
		}

		public void commit() throws IOException {
			if (m_done) throw new IllegalStateException("edit already completed");
			m_done = m_committed = true;
			completeEdit(this, true);
		}

		public void abort() throws IOException {
			if (m_done) return;
			m_done = true;
			completeEdit(this, false);
		}

		private void abortUnlessCommitted() {
			try {
				abort();
			} catch (IOException e) {
			}
		}
	}
}
