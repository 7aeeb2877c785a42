/*
 * Stores a shared top-20 high score list through API.getData/API.setData as a run of UTF name and
 * int score records. download() decodes the bytes into a list of exactly MAX_SCORES slots, with
 * null for missing records, and hands it to a callback. addScore() reuses that list: it finds the
 * slot the new score earns, asks a NameGetter for the player's name asynchronously, inserts the
 * entry, trims to twenty, reports the list and uploads it.
 */
package com.solvarex.sportsrep.easter;

import android.content.Context;
import android.ext.os.AsyncTask;
import android.ext.os.SimpleAsyncTask;

import com.solvarex.sportsrep.cms.API;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public final class EasterEggDB {
    public static class HighScore {
        public String name;
        public int score;

        public HighScore(String name, int score) {
            this.name = name;
            this.score = score;
        }
    }

    public interface HighScoresSetter {
        void setHighScores(ArrayList<HighScore> scores);
    }

    public interface NameGetter {
        void getName(NameSetter setter);
    }

    public interface NameSetter {
        void setName(String name);
    }

    private static final int MAX_SCORES = 20;

    private EasterEggDB() {
    }

    /**
     * Scores are compared with '>', so a tie ranks below the existing entry. For example, with
     * [50, 40, null, …] a score of 45 goes to index 1. If the score beats no entry and no slot is
     * empty, no name is asked for and neither callback runs.
     */
    public static void addScore(final Context context, final int score, final NameGetter getter, final HighScoresSetter setter) {
        download(context, new HighScoresSetter() {
            @Override
            public void setHighScores(final ArrayList<HighScore> scores) {
                for (int i = 0; i < MAX_SCORES; i++) {
                    HighScore hs = scores.get(i);
                    if (hs == null || score > hs.score) {
                        final int index = i;
                        getter.getName(new NameSetter() {
                            @Override
                            public void setName(final String name) {
                                scores.add(index, new HighScore(name, score));
                                // After the insert the list holds MAX_SCORES+1 entries, so this
                                // drops the one pushed past the end.
                                scores.remove(MAX_SCORES);
                                setter.setHighScores(scores);
                                upload(context, scores);
                            }
                        });
                        break;
                    }
                }
            }
        });
    }

    public static void getHighScores(Context context, HighScoresSetter setter) {
        download(context, setter);
    }

    private static void upload(final Context context, final ArrayList<HighScore> scores) {
        new SimpleAsyncTask() {
            @Override
            protected void doInBackground() throws Exception {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                encode(out, scores);
                API.setData(context, out.toByteArray());
            }
        }.execute();
    }

    private static void encode(OutputStream output, ArrayList<HighScore> scores) throws IOException {
        DataOutputStream out = new DataOutputStream(output);
        // Null slots are skipped, so only filled entries are stored and the stream ends after the
        // last one.
        for (HighScore hs : scores) {
            if (hs != null) {
                out.writeUTF(hs.name);
                out.writeInt(hs.score);
            }
        }
        out.flush();
    }

    private static void download(final Context context, final HighScoresSetter setter) {
        new AsyncTask<ArrayList<HighScore>>(context) {
            @Override
            protected void doInBackground() throws Exception {
                byte[] data = API.getData(context);
                ByteArrayInputStream in = new ByteArrayInputStream(data);
                // The decoded list goes to the caller through publishProgress/onProgressUpdate
                // rather than a result.
                publishProgress(decode(in, new ArrayList<HighScore>()));
            }

            @Override
            protected void onProgressUpdate(ArrayList<HighScore> scores) {
                setter.setHighScores(scores);
            }
        }.execute();
    }

    private static ArrayList<HighScore> decode(InputStream input, ArrayList<HighScore> scores) throws IOException {
        DataInputStream in = new DataInputStream(input);
        // Always produces MAX_SCORES slots, so addScore can index 0..19. Once the data runs out or
        // a record cannot be read, the catch fills that slot with null.
        for (int i = 0; i < MAX_SCORES; i++) {
            try {
                scores.add(new HighScore(in.readUTF(), in.readInt()));
            } catch (Exception e) {
                scores.add(null);
            }
        }
        return scores;
    }
}
