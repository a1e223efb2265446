/*
 * Animates columns of characters falling down a grid, each column led by a head row that moves
 * down one row at a time and wraps from the bottom back to the top. A change of view size runs
 * layout, which measures cells from the hot paint, fills a Layer with the grid, head rows and
 * character offsets, and seeds a short trail per column. Then start begins a Choreographer loop.
 * That loop reposts itself every frame while running is true and calls step and invalidate once at
 * least FRAME_INTERVAL_MS has passed. step advances heads through nextDrops and writes new
 * characters. onDraw paints each head with the glow and hot paints and each other cell with a
 * paint from the fading ramp chosen by trailDistance.
 */
package com.zallatix.app.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.Choreographer;
import android.view.View;

import com.zallatix.app.R;

import java.util.Random;

/** Matrix-style rain of glyphs, stepped at a fixed frame interval while visible. */
public class CodeRainView extends View {

    /**
     * Caps trailDistance's result and sets TRAIL to 6 - 2 = 4.
     */
    static final int RAMP_STEPS = 6;
    static final float GLOW_STROKE_DP = 1.1f;

    static final String EXTRA_GLYPHS = "\u96e8\u96f7\u98ce\u706b\u5149\u6697\u6728\u6c34\u91d1\u571f\u65e5\u6708\u661f\u4e91\u9704\u9f99\u864e\u5251\u9053\u5ff5\u865a\u7a7a\u65e0\u754c\u7ec8\u59cb\u5929\u5730+=<>|*&#%@$~^";

    public static final String RAIN_TEXT = "\u4eba\u4e4b\u521d\u6027\u672c\u5584\u6027\u76f8\u8fd1\u4e60\u76f8\u8fdc\u82df\u4e0d\u6559\u6027\u4e43\u8fc1\u6559\u4e4b\u9053\u8d35\u4ee5\u4e13\u6614\u5b5f\u6bcd\u62e9\u90bb\u5904\u5b50\u4e0d\u5b66\u65ad\u673a\u677c\u7aa6\u71d5\u5c71\u6709\u4e49\u65b9\u6559\u4e94\u5b50\u540d\u4ff1\u626c\u517b\u4e0d\u6559\u7236\u4e4b\u8fc7\u6559\u4e0d\u4e25\u5e08\u4e4b\u60f0\u5e8a\u524d\u660e\u6708\u5149\u7591\u662f\u5730\u4e0a\u971c\u4e3e\u5934\u671b\u660e\u6708\u4f4e\u5934\u601d\u6545\u4e61\u6625\u7720\u4e0d\u89c9\u6653\u5904\u5904\u95fb\u557c\u9e1f\u591c\u6765\u98ce\u96e8\u58f0\u82b1\u843d\u77e5\u591a\u5c11\u767d\u65e5\u4f9d\u5c71\u5c3d\u9ec4\u6cb3\u5165\u6d77\u6d41\u6b32\u7a77\u5343\u91cc\u76ee\u66f4\u4e0a\u4e00\u5c42\u697c\u4eba\u95f2\u6842\u82b1\u843d\u591c\u9759\u6625\u5c71\u7a7a\u6708\u51fa\u60ca\u5c71\u9e1f\u65f6\u9e23\u6625\u6da7\u4e2d\u9752\u5c71\u6a2a\u5317\u90ed\u767d\u6c34\u7ed5\u4e1c\u57ce\u6b64\u5730\u4e00\u4e3a\u522b\u5b64\u84ec\u4e07\u91cc\u5f81\u6d6e\u4e91\u6e38\u5b50\u610f\u843d\u65e5\u6545\u4eba\u60c5\u6325\u624b\u81ea\u5179\u53bb\u8427\u8427\u73ed\u9a6c\u9e23\u5355\u8f66\u6b32\u95ee\u8fb9\u5c5e\u56fd\u8fc7\u5c45\u5ef6\u5f81\u84ec\u51fa\u6c49\u585e\u5f52\u96c1\u5165\u80e1\u5929\u5927\u6f20\u5b64\u70df\u76f4\u957f\u6cb3\u843d\u65e5\u5706\u8427\u5173\u9022\u5019\u9a91\u90fd\u62a4\u5728\u71d5\u7136";
    /**
     * Built once when the class loads, from the 45 code units from uff71 to uff9d, the 26 capital
     * letters, the 10 digits and then EXTRA_GLYPHS.
     */
    public static final char[] GLYPHS = buildGlyphs();
    public static final long FRAME_INTERVAL_MS = 170;
    /**
     * Sets both how many trail rows get their own paint and the length of the ramp array, so it
     * must match the four alphas in the constructor.
     */
    public static final int TRAIL = RAMP_STEPS - 2;
    /**
     * Each column moves on a given step with probability 0.45, drawn independently per column.
     */
    static final double STEP_PROB = 0.45;

    /** Number of rain characters cycled through by {@link #rainChar(int)}. */
    private static final int RAND_LEN = 220;

    public static final int FLICKER_TRAIL = 3;
    public static final double FLICKER_PROB = 0.0;

    private static char[] buildGlyphs() {
        StringBuilder builder = new StringBuilder();
        // Half-width katakana
        for (char c = '\uff71'; c <= '\uff9d'; c++) {
            builder.append(c);
        }
        for (char c = 'A'; c <= 'Z'; c++) {
            builder.append(c);
        }
        for (char c = '0'; c <= '9'; c++) {
            builder.append(c);
        }
        return builder.append(EXTRA_GLYPHS).toString().toCharArray();
    }

    public static char rainChar(int offset) {
        // floorMod keeps the index in [0, 220) even for negative offsets, so -1 maps to 219;
        // RAIN_TEXT must be at least RAND_LEN characters long or charAt throws.
        int index = Math.floorMod(offset, RAND_LEN);
        return RAIN_TEXT.charAt(index);
    }

    public static void nextDrops(int[] drops, int rows, double prob) {
        // Passing null speeds makes every column that moves advance by exactly one row.
        nextDrops(drops, null, rows, prob);
    }

    /**
     * Does nothing for null drops or non-positive rows. A missing speeds array, a missing entry or
     * a speed of zero or less all fall back to a step of 1, and larger speeds are capped at rows.
     */
    public static void nextDrops(int[] drops, int[] speeds, int rows, double prob) {
        if (drops != null && rows > 0) {
            int index = 0;
            while (index < drops.length) {
                if (Math.random() < prob) {
                    int step = 1;
                    if (speeds != null) {
                        if (index < speeds.length) {
                            int speed = speeds[index];
                            if (speed > 0) {
                                step = Math.min(speed, rows);
                            }
                        }
                    }
                    // Wraps at the bottom: with rows 10, a head at 9 and speed 3, the head lands
                    // on (9 + 3) % 10 = 2.
                    drops[index] = (drops[index] + step) % rows;
                }
                index++;
            }
        }
    }

    /** Rotates the hue of an ARGB color by {@code hueDelta} degrees, keeping alpha and value. */
    public static int shiftHue(int color, float hueDelta) {
        int blue = color & 0xff;
        // Keeps only the top byte, so alpha passes through unchanged.
        int alpha = color >>> 24 << 24;
        int red = color >> 16 & 0xff;
        int green = color >> 8 & 0xff;
        float max = Math.max(red, Math.max(green, blue));
        float min = Math.min(red, Math.min(green, blue));
        float chroma = max - min;
        // A gray has no hue, and returning here also avoids dividing by a zero chroma below.
        if (chroma <= 0f) {
            return color;
        }
        float scaledChroma = chroma / 255f;

        float hue;
        // Hue is measured in sextants from 0 to 6; in the red branch, adding 6 before % 6 keeps a
        // negative difference in range.
        if (max == red) {
            hue = ((green - blue) / chroma + 6f) % 6f;
        } else if (max == green) {
            hue = ((blue - red) / chroma) + 2f;
        } else {
            hue = ((red - green) / chroma) + 4f;
        }

        float normalizedHue = hue / 6f;
        float delta = hueDelta / 360f;
        // Adding 1 before % 1 wraps the shifted hue back into [0, 1). For example, pure red
        // 0xffff0000 shifted by 120 gives (0 + 1/3 + 1) % 1 * 6 = 2, which is segment 2, so the
        // result is 0xff00ff00.
        float shifted = ((normalizedHue + delta + 1f) % 1f) * 6f;
        float secondary = scaledChroma * (1f - Math.abs((shifted % 2f) - 1f));
        // Equals min/255; adding it back to every channel restores the original minimum, so the
        // largest channel stays at max.
        float lightnessOffset = (max / 255f) - scaledChroma;

        float outRed;
        float outGreen;
        float outBlue;
        // The cast binds before %, and shifted stays below 6, so segment is 0 to 5 and the default
        // branch covers 5.
        int segment = (int) shifted % 6;
        switch (segment) {
            case 0:
                outRed = scaledChroma;
                outGreen = secondary;
                outBlue = 0f;
                break;
            case 1:
                outRed = secondary;
                outGreen = scaledChroma;
                outBlue = 0f;
                break;
            case 2:
                outRed = 0f;
                outGreen = scaledChroma;
                outBlue = secondary;
                break;
            case 3:
                outRed = 0f;
                outGreen = secondary;
                outBlue = scaledChroma;
                break;
            case 4:
                outRed = secondary;
                outGreen = 0f;
                outBlue = scaledChroma;
                break;
            default:
                outRed = scaledChroma;
                outGreen = 0f;
                outBlue = secondary;
                break;
        }

        int newRed = Math.round((outRed + lightnessOffset) * 255f) << 16;
        int newGreen = Math.round((outGreen + lightnessOffset) * 255f) << 8;
        int newBlue = Math.round((outBlue + lightnessOffset) * 255f);
        return alpha | newRed | newGreen | newBlue;
    }

    /**
     * Counts rows from cell up to head with wrap-around, clamped to [1, RAMP_STEPS]. The head
     * itself scores 1, like the row just above it. With rows 20, a head at 2 and a cell at 18, (2
     * - 18 + 20) % 20 = 4.
     */
    static int trailDistance(int head, int cell, int rows) {
        if (rows <= 0) {
            return 1;
        }

        int difference = head - cell;
        int wrapped = (difference + rows) % rows;
        int clamped = Math.max(1, wrapped);
        return Math.min(RAMP_STEPS, clamped);
    }

    /**
     * Counts rows forward from the head to cell, so it is true only for the cells just below the
     * head, from 1 up to min(flickerTrail, rows - 1) rows away.
     */
    public static boolean inFlickerZone(int head, int cell, int rows, int flickerTrail) {
        if (rows <= 0 || flickerTrail <= 0) {
            return false;
        }

        int difference = cell - head;
        int distance = (difference + rows) % rows;
        if (distance < 1) {
            return false;
        }

        int maxDistance = Math.min(flickerTrail, rows - 1);
        return distance <= maxDistance;
    }

    /**
     * Holds all mutable rain state. grid is indexed [column][row], drops holds each column's head
     * row, and offsets holds each column's next position in the rainChar sequence. The empty
     * arrays set by the constructor make step and onDraw return early until layout runs.
     */
    public static final class Layer {
        float baselineOffset;
        float cellH;
        float cellW;
        Paint glow;
        Paint hot;
        int rows;
        int[] drops;
        int[] offsets;
        char[][] grid;
        Paint[] ramp;

        private Layer() {
            this.drops = new int[0];
            this.offsets = new int[0];
            this.grid = new char[0][0];
            this.ramp = new Paint[TRAIL];
        }
    }

    /**
     * A single generator, used only by layout to randomise start rows and text offsets.
     */
    private static final Random RND = new Random();

    private final Layer rain = new Layer();

    private boolean running;
    /**
     * Uptime in milliseconds of the last step. start resets it to 0, so the first frame after a
     * start steps at once.
     */
    private long lastStepMs;

    private final Choreographer.FrameCallback frame = new Choreographer.FrameCallback() {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Once stop clears running, the callback returns without reposting, which ends the
            // loop.
            if (!running) {
                return;
            }
            long now = SystemClock.uptimeMillis();
            if (now - lastStepMs >= FRAME_INTERVAL_MS) {
                lastStepMs = now;
                step();
                invalidate();
            }
            // Reposted on every frame, while the interval check above limits stepping to about one
            // step per 170 ms.
            Choreographer.getInstance().postFrameCallback(this);
        }
    };

    public CodeRainView(Context context) {
        super(context);
        int rainColor = UiKit.color(context, R.color.brand);
        int glowColor = UiKit.color(context, R.color.brand_light);
        int hotColor = UiKit.color(context, R.color.text_on_brand);
        float textSize = UiKit.dp(context, 18f);

        // The glow paint draws a thin, translucent outline stroke under the opaque hot fill of the
        // head character.
        rain.glow = newPaint(glowColor, textSize);
        rain.glow.setStyle(Paint.Style.STROKE);
        rain.glow.setStrokeWidth(UiKit.dp(context, GLOW_STROKE_DP));
        rain.glow.setAlpha(80);

        rain.hot = newPaint(hotColor, textSize);
        rain.hot.setAlpha(230);

        // Alpha values from nearest to farthest behind the head, one for each of the TRAIL ramp
        // paints.
        int[] alphas = new int[]{176, 128, 86, 50};
        for (int index = 0; index < TRAIL; index++) {
            int faded = UiKit.fade(rainColor, alphas[index]);
            rain.ramp[index] = newPaint(faded, textSize);
        }
    }

    private static Paint newPaint(int color, float textSize) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        return paint;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Skips zero sizes. Any real resize rebuilds the grid from scratch, and start does nothing
        // if the loop is already running.
        if (w <= 0 || h <= 0) {
            return;
        }
        layout(w, h);
        start();
    }

    private void layout(int width, int height) {
        Paint paint = rain.hot;
        // The cell width comes from one measured character, and the height adds 30% line spacing.
        // A baseline offset of -top puts the top of each character at the top of its row.
        rain.cellW = paint.measureText("\u96e8");
        rain.cellH = paint.getTextSize() * 1.3f;
        rain.baselineOffset = -paint.getFontMetrics().top;

        // At least one column and one row are kept even when the view is smaller than a cell.
        int columns = Math.max(1, (int) (width / rain.cellW));
        int rows = Math.max(1, (int) (height / rain.cellH));
        rain.rows = rows;
        rain.grid = new char[columns][rows];
        rain.drops = new int[columns];
        rain.offsets = new int[columns];

        int column = 0;
        while (column < columns) {
            rain.offsets[column] = RND.nextInt(RAND_LEN);
            rain.drops[column] = RND.nextInt(rows);

            int row = 0;
            while (row < rows) {
                rain.grid[column][row] = ' ';
                row++;
            }

            // Seeds the head plus up to TRAIL rows above it. Capping at rows - 1 stops the trail
            // from wrapping onto the head: with rows 3, only rows head, head-1 and head-2 are
            // filled.
            int maxTrail = Math.min(TRAIL, rows - 1);
            int trailIndex = 0;
            while (trailIndex <= maxTrail) {
                int cell = Math.floorMod(rain.drops[column] - trailIndex, rows);
                rain.grid[column][cell] = rainChar(rain.offsets[column]++);
                trailIndex++;
            }
            column++;
        }
    }

    /** Advances the columns one step in the buffer. */
    public void step() {
        if (rain.drops.length == 0 || rain.rows <= 0) {
            return;
        }

        // A snapshot of the head rows before the move, used to find which columns moved and how
        // far.
        int[] previous = rain.drops.clone();
        nextDrops(rain.drops, null, rain.rows, STEP_PROB);

        int column = 0;
        while (column < rain.drops.length) {
            if (rain.drops[column] != previous[column]) {
                // With null speeds each move is one row, so this is 1 here; the modulo handles a
                // head that wrapped from the last row to 0.
                int travelled = (rain.drops[column] - previous[column] + rain.rows) % rain.rows;

                int offset = 0;
                while (offset < travelled) {
                    int cell = (previous[column] + offset) % rain.rows;
                    int distance = trailDistance(rain.drops[column], cell, rain.rows);
                    // A cell passed over is blanked only if it lies more than TRAIL rows behind
                    // the new head.
                    if (distance > TRAIL) {
                        rain.grid[column][cell] = ' ';
                    }
                    offset++;
                }

                // Each new head takes the column's next character and advances its offset.
                rain.grid[column][rain.drops[column]] = rainChar(rain.offsets[column]++);
            }
            column++;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rain.grid.length == 0) {
            return;
        }

        Rect visible = canvas.getClipBounds();

        // Draws only the columns that meet the clip. The +1 covers a partly visible column, and
        // the clamp keeps the index inside the grid.
        int lastColumn = (int) (visible.right / rain.cellW) + 1;
        lastColumn = Math.min(rain.grid.length - 1, lastColumn);

        int firstColumn = (int) (visible.left / rain.cellW);
        firstColumn = Math.max(0, firstColumn);

        int column = firstColumn;
        while (column <= lastColumn) {
            float drawX = column * rain.cellW;
            int head = rain.drops[column];

            int row = 0;
            while (row < rain.rows) {
                char value = rain.grid[column][row];
                if (value != ' ') {
                    float drawY = row * rain.cellH + rain.baselineOffset;
                    String text = String.valueOf(value);

                    if (row == head) {
                        canvas.drawText(text, drawX, drawY, rain.glow);
                        canvas.drawText(text, drawX, drawY, rain.hot);
                    } else {
                        int distance = trailDistance(head, row, rain.rows);
                        // Uses distance - 1 as the ramp index, capped at TRAIL - 1: distance 2
                        // picks alpha 128, and distances 4 to 6 all use the faintest paint.
                        int rampIndex = Math.min(TRAIL - 1, distance - 1);
                        canvas.drawText(text, drawX, drawY, rain.ramp[rampIndex]);
                    }
                }
                row++;
            }
            column++;
        }
    }

    private void start() {
        // Prevents a second callback from being posted while running, and prevents any start
        // before layout has built the columns.
        if (running || rain.drops.length == 0) {
            return;
        }
        running = true;
        lastStepMs = 0;
        Choreographer.getInstance().postFrameCallback(frame);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing the flag here lets a pending frame callback end the loop after the view leaves
        // its window.
        stop();
        super.onDetachedFromWindow();
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // The aggregated visibility folds in the visibility of the view's ancestors and window, so
        // the loop also pauses when the view is hidden by a parent.
        if (isVisible) {
            start();
        } else {
            stop();
        }
    }

    private void stop() {
        // No callback is removed here; the loop ends when the next frame callback reads the flag.
        running = false;
    }

    public boolean isRunning() {
        return running;
    }
}
