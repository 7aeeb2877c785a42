package com.solvarex.sportsrep.tagnav;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Binary form of a Profile, kept on the device and sent to the server as "ReadingProfile".
 * Big-endian: int version (1), int nbRead, int nbRate, int nbShare, int count, then count times
 * (int tagId, float weight, UTF name), heaviest first.
 */
public final class Database {

	private static final int VERSION = 1;

	private Database() {
	}

	public static void save(OutputStream out, Profile p, int nbRead, int nbRate, int nbShare) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(VERSION);
		data.writeInt(nbRead);
		data.writeInt(nbRate);
		data.writeInt(nbShare);
		if (p == null) p = new Profile();
		data.writeInt(p.size());
		for (Profile.Entry entry : p.getEntries()) {
			data.writeInt(entry.id);
			data.writeFloat(entry.weight);
			data.writeUTF(entry.name != null ? entry.name : "");
		}
		data.flush();
	}

	/**
	 * Reads what save wrote; the three counters go to counters[0..2].
	 */
	static Profile load(InputStream in, int[] counters) throws IOException {
		DataInputStream data = new DataInputStream(in);
		int version = data.readInt();
		if (version != VERSION) throw new IOException("Unknown profile version " + version);
		counters[0] = data.readInt();
		counters[1] = data.readInt();
		counters[2] = data.readInt();
		Profile p = new Profile();
		for (int i = data.readInt(); i > 0; i--) {
			int id = data.readInt();
			float weight = data.readFloat();
			p.put(id, data.readUTF(), weight);
		}
		return p;
	}
}
