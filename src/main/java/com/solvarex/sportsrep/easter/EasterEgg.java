/*
 * Runs a side-scrolling tap-to-jump game drawn entirely in onDraw, where each frame recomputes the
 * bird height and pipe positions from elapsed time instead of stepping stored positions. start()
 * records the start time and seeds the gap table, touches restart the jump curve, and each frame
 * reschedules itself through refresh() until a pipe or the bottom edge is hit. At that point
 * stop() clears the clock and the listener is told. Time spent with the window hidden is tracked
 * in m_idle and subtracted from every clock reading, so the game pauses while off screen.
 */
package com.solvarex.sportsrep.easter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.support.v4.view.ViewCompat;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.solvarex.sportsrep.R;

import java.util.Random;

public class EasterEgg extends View {
    public interface OnGameOverListener {
        void onGameOver();
    }

    /**
     * The geometry values below are written in dp and turned into pixels once in the constructor,
     * so after construction they all hold pixel values, and PIPE_SPEED means pixels per second.
     */
    private int R_2 = 32; // Bird radius.
    private int JUMP_HEIGHT = 64; // Vertical jump amplitude.
    private int JUMP_DURATION = 300; // Jump duration in millis.
    private int PIPE_SPEED = 100; // Horizontal scroll speed in px/sec.
    private int PIPE_WIDTH = 50; // Pipe width.
    private int PIPE_DISTANCE = 180; // Horizontal distance between pipe pairs.
    private int GAP_HEIGHT = 160; // Pipe gap = Bird radius * 5.
    private int GAP_AMPLITUDE = 150; // Vertical amplitude of the gap position.
    private int SCORE_COLOR = Color.BLACK; // Score color.
    private int PIPE_COLOR = Color.GRAY; // Pipe color.
    private int PIPE_COLOR_ = Color.LTGRAY; // Pipe highlight color.
    private Bitmap BIRD = null; // Bird icon.

    private int m_y = 0; // Bird Y.
    private int m_y0 = 0; // Bird Y at the beginning of current jump.

    /**
     * Zero here and in m_time0 means "not started", which is what isStarted() tests.
     */
    private long m_time = 0; // Current jump start time.
    private long m_time0 = 0; // Game start time.

    private int m_score = 0; // Current score = number of successful passes.

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private OnGameOverListener m_listener; // Game over listener.

    private boolean m_visible = true; // Is the game on screen?
    /**
     * Grows by the length of each hidden period: hiding at 10000 ms and showing again at 15000 ms
     * leaves it 5000 higher.
     */
    private long m_idle = 0L; // Time spent in the background => not present in game time.

    /**
     * Gap i always reads the same entry, so a pipe keeps its gap from frame to frame. The pattern
     * repeats every 256 pipes and changes with each start() seed.
     */
    private final float[] randomTable = new float[256]; // Pipe random heights table for faster access.

    public EasterEgg(Context context) {
        super(context);
        // Conversions must come before any drawing, because every layout formula mixes these
        // fields with pixel sizes.
        setFocusableInTouchMode(true);

        // To dip.
        R_2 = dip(R_2);
        JUMP_HEIGHT = dip(JUMP_HEIGHT);
        PIPE_SPEED = dip(PIPE_SPEED);
        PIPE_WIDTH = dip(PIPE_WIDTH);
        PIPE_DISTANCE = dip(PIPE_DISTANCE);
        GAP_HEIGHT = dip(GAP_HEIGHT);
        GAP_AMPLITUDE = dip(GAP_AMPLITUDE);

        // Load.
        Resources resources = getResources();
        SCORE_COLOR = resources.getColor(R.color.score);
        PIPE_COLOR = resources.getColor(R.color.pipe);
        // Keeps the pipe colour's RGB with alpha 0x80, giving a half-transparent highlight for the
        // pipe gradient.
        PIPE_COLOR_ = 0x80000000 | (PIPE_COLOR & 0xffffff);
        BIRD = BitmapFactory.decodeResource(getResources(), R.drawable.icon);
    }

    public void start() {
        m_y = 0;
        m_y0 = 0;
        // Setting m_time as well means the first frame is already a jump from height 0, so the
        // bird rises before it starts to fall.
        m_time0 = m_time = currentTimeMillis();
        setRandomSeed(m_time0);
        refresh();
    }

    public void stop() {
        m_y = 0;
        m_y0 = 0;
        m_time = 0L;
        m_time0 = 0L;
        refresh();
    }

    public boolean isStarted() {
        return m_time0 > 0L;
    }

    public int getScore() {
        return m_score;
    }

    /**
     * Returns false when idle so touches pass through. While playing it consumes the gesture, and
     * each ACTION_DOWN starts a new jump from the bird's current height.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isStarted()) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            m_y0 = computeBirdY();
            m_time = currentTimeMillis(); // Reset jump start time.
        }
        return true;
    }

    @Override
    public void onDraw(Canvas c) {
        int w = getWidth(), h = getHeight();
        // When idle, draws a centred bird and a score of 0 without calling refresh(), so the
        // animation loop stops.
        if (!isStarted()) {
            drawBird(c, w / 2, h / 2);
            drawScore(c, w / 2, h / 4, 0);
            return;
        }

        // Draw the bird.
        int bx = w / 2;
        // Bird height counts upward from the centre, so it is subtracted from h/2 to get a screen
        // Y.
        int by = h / 2 - computeBirdY();
        drawBird(c, bx, by);

        // Compute current pipe's coordinates and detect collisions.
        int dt = (int) (currentTimeMillis() - m_time0);
        // Pipe 0 enters at the right edge and moves left by PIPE_SPEED px/s; pipe i sits i periods
        // of PIPE_WIDTH + PIPE_DISTANCE to its right.
        int px0 = w - PIPE_SPEED * dt / 1000;
        boolean hit_pipe = false;
        // There is no loop bound. Pipes off the left edge are skipped, and the first pipe past the
        // right edge ends the frame, so every visible pipe is drawn and tested first.
        for (int i = 0; ; i++) {
            int px = px0 + i * (PIPE_WIDTH + PIPE_DISTANCE);
            if (px + PIPE_WIDTH < 0) continue;    // Skip not visible pipes.
            if (px > w) { // Pipe is past the right edge: all visible pipes are drawn.
                // Counts the pipes whose centre has reached the bird's X. With width 50, distance
                // 180, w 400 and bx 200: at px0=200 the result is (200-225+230)/230 = 0; at
                // px0=150 it is (200-175+230)/230 = 1.
                m_score = Math.max(0, (bx - (px0 + PIPE_WIDTH / 2) + (PIPE_WIDTH + PIPE_DISTANCE)) / (PIPE_WIDTH + PIPE_DISTANCE));
                drawScore(c, w / 2, h / 4, m_score);
                final boolean hit_ground = by + R_2 > h;
                if (!hit_pipe && !hit_ground) {
                    // Requests the next frame; this is the only place the game loop continues.
                    refresh();
                    return;
                }
                // Game over.
                vibrate();
                // stop() zeroes the clocks, so the next frame shows the idle screen, while m_score
                // keeps the final value for getScore().
                stop();
                notifyGameOver();
                return;
            }
            // Draw the pipe and detect collisions.
            int py = h / 2 - computeGapY(i);
            drawPipe(c, px, py);
            // Checks whether the bird's bounding square overlaps the pipe horizontally while its
            // top is above the gap or its bottom is below it.
            if (px < bx + R_2 && px + PIPE_WIDTH > bx - R_2 && (by - R_2 < py - GAP_HEIGHT / 2 || by + R_2 > py + GAP_HEIGHT / 2)) {
                hit_pipe = true;
            }
        }
    }

    private void drawBird(Canvas c, int x, int y) {
        c.drawBitmap(BIRD, null, new Rect(x - R_2, y - R_2, x + R_2, y + R_2), paint);
    }

    private void drawPipe(Canvas c, int x, int y) {
        // A mirrored gradient from a quarter of the width to the right edge shades the pipe from
        // the translucent highlight to the solid colour. It is cleared afterwards so the score
        // text is painted with a plain colour.
        paint.setShader(new LinearGradient(x + PIPE_WIDTH / 4, 0, x + PIPE_WIDTH, 0, PIPE_COLOR_, PIPE_COLOR, Shader.TileMode.MIRROR));
        c.drawRect(x, 0, x + PIPE_WIDTH, y - GAP_HEIGHT / 2, paint);
        c.drawRect(x, y + GAP_HEIGHT / 2, x + PIPE_WIDTH, getHeight(), paint);
        paint.setShader(null);
    }

    private void drawScore(Canvas c, int x, int y, int n) {
        paint.setColor(SCORE_COLOR);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(dip(50));
        c.drawText("" + n, x, y, paint);
    }

    /**
     * Gives 0 at f=0 and 1 at f=1, and then falls again for f>1. That fall is what brings the bird
     * back down.
     */
    private static float easeOutQuad(float f) {
        return 1.0f - (1.0f - f) * (1.0f - f);
    }

    /**
     * With JUMP_HEIGHT 64 and duration 300 ms, the bird is m_y0+64 at 300 ms, back at m_y0 at 600
     * ms, and m_y0-192 at 900 ms, so it keeps falling faster until the next tap.
     */
    private int computeBirdY() {
        final int dt = (int) (currentTimeMillis() - m_time);
        return m_y0 + (int) (JUMP_HEIGHT * easeOutQuad((float) dt / JUMP_DURATION));
    }

    private int computeGapY(int i) {
        // Maps a table value in [0,1) to an offset in [-GAP_AMPLITUDE, GAP_AMPLITUDE). Positive
        // values move the gap above the centre.
        return (int) (GAP_AMPLITUDE * (2 * nextRandomFloat(i) - 1));
    }

    private long currentTimeMillis() {
        return System.currentTimeMillis() - m_idle;
    }

    @Override
    public void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        // Ignores repeated reports of the same state, so each hidden period is added exactly once.
        final boolean visible = visibility == View.VISIBLE;
        if (visible == m_visible) return;
        m_visible = visible;
        long t = System.currentTimeMillis();
        // Subtracting the hide time and then adding the show time leaves m_idle increased by
        // exactly the hidden duration.
        if (!visible) t = -t;
        m_idle += t;
    }

    private void setRandomSeed(long seed) {
        Random rnd = new Random(seed);
        for (int i = 0; i < randomTable.length; i++) {
            randomTable[i] = rnd.nextFloat();
        }
    }

    private float nextRandomFloat(int i) {
        return randomTable[i % randomTable.length];
    }

    private int dip(int value) {
        // The result is truncated toward zero, so fractional densities round small sizes down.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    private void refresh() {
        // Schedules another onDraw for the next animation frame instead of redrawing immediately.
        ViewCompat.postInvalidateOnAnimation(this);
    }

    private void vibrate() {
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }

    public void setOnGameOverListener(OnGameOverListener listener) {
        m_listener = listener;
    }

    private void notifyGameOver() {
        if (m_listener != null) {
            m_listener.onGameOver();
        }
    }
}
