/*
 * Shows a draggable overlay that controls an MCP server. A pill shows whether the server runs, and
 * a panel under it holds buttons to start or stop the foreground service, copy the endpoint,
 * switch token authentication, flip the block-operations preference and open the main activity.
 * show() must run first: it builds the views, adds them to the WindowManager and registers a
 * FridaSession listener, and hide() undoes all three. updateState() repaints every label and
 * background from McpServerManager, McpPrefs and FridaSession. confirmGate() gives tool code a
 * gate that blocks a worker thread on a CountDownLatch until the allow button, the deny button,
 * hide() or a timeout releases it.
 */
package com.zallatix.app.ui;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatix.app.MainActivity;
import com.zallatix.app.core.T;
import com.zallatix.app.frida.FridaSession;
import com.zallatix.app.net.mcp.McpForegroundService;
import com.zallatix.app.net.mcp.McpPrefs;
import com.zallatix.app.net.mcp.McpServerManager;
import com.zallatix.app.net.mcp.McpToolRegistry;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Floating controller for the MCP server.
 *
 * <p>The window itself is simple:
 * - the toggle button starts / stops the MCP foreground service
 * - drag the pill to move it, tap it to show or hide the panel
 * - the token button switches token authentication on or off
 * - the copy button copies the endpoint address
 * - the confirm area asks the user to allow or deny gated tool calls</p>
 */
public final class McpFloatWindow {

    /**
     * Each pair is a normal and a pressed colour, fed to roundRect in buildViews to make the pill
     * backgrounds.
     */
    private static final int PILL_RUN         = 0xE82F9E44;
    private static final int PILL_RUN_PRESS   = 0xF537B04F;
    private static final int PILL_STOP        = 0xB3494E58;
    private static final int PILL_STOP_PRESS  = 0xCC5A606C;

    private static final int PANEL_BG         = 0xF21C1F26;
    private static final int PANEL_STROKE     = 0x1FFFFFFF;
    private static final int WARN_ACT         = 0xE8B02509;
    private static final int WARN_ACT_PRESS   = 0xF58F1F08;

    /**
     * ARM_WINDOW_MS is how long after a first tap on the token button a second tap still counts as
     * confirmation. CONFIRM_TIMEOUT_MS is the longest awaitConfirm ever blocks, whatever timeout
     * the caller asks for.
     */
    private static final long ARM_WINDOW_MS        = 3000L;
    private static final long CONFIRM_TIMEOUT_MS   = 90_000L;

    private final Context ctx;
    private final WindowManager wm;
    private final McpServerManager manager;
    /**
     * Every view change goes through this main-looper handler, because Frida callbacks and
     * awaitConfirm can arrive on other threads.
     */
    private final Handler main = new Handler(Looper.getMainLooper());

    /**
     * root is null whenever the window is not shown, and show, hide, updateState and the posted
     * runnables test it to tell.
     */
    private View root;
    private WindowManager.LayoutParams params;
    private TextView pillStatus;
    private LinearLayout panel;
    private TextView statusLine;
    private TextView statsLine;
    private Button toggleBtn;
    private Button tokenBtn;
    private Button blockBtn;
    /**
     * Holds the time in milliseconds of the first tap that armed the token switch. Its starting
     * value of 0 lies far in the past, so the button starts unarmed.
     */
    private long   tokenArmAt = 0;
    private LinearLayout confirmArea;
    private TextView confirmText;

    /**
     * gateLock guards gateLatch, which is non-null only while one awaitConfirm is waiting, so at
     * most one confirmation is pending at a time. gateAnswer is volatile because the main thread
     * writes it and the waiting thread reads it.
     */
    private final Object gateLock = new Object();
    private CountDownLatch gateLatch;
    private volatile boolean gateAnswer;

    /**
     * Only state changes matter here. The repaint is reposted to the main looper because the
     * thread that calls this listener is not known.
     */
    private final FridaSession.Listener fridaListener = new FridaSession.Listener() {
        public void onStateChanged(FridaSession.State state, int pid, String detail) {
            main.post(new Runnable() { public void run() { updateState(); } });
        }
        public void onScriptMessage(int sessionId, String messageType, String payload) { }
        public void onError(String message) { }
    };

    public McpFloatWindow(Context c) {
        ctx = c.getApplicationContext();
        wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        manager = McpServerManager.get(ctx);
    }

    /**
     * Without this permission show() returns quietly and adds no window.
     */
    public static boolean hasPermission(Context c) {
        return Settings.canDrawOverlays(c);
    }

    /**
     * Opens the system overlay-permission screen for this package. NEW_TASK is needed because c
     * may not be an activity, and a RuntimeException such as a missing settings screen is
     * swallowed rather than crashing the caller.
     */
    public static void requestPermission(Context c) {
        Intent i = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + c.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { c.startActivity(i); } catch (RuntimeException ignored) { }
    }

    /**
     * Does nothing if the window is already shown or the overlay permission is missing.
     */
    public void show() {
        if (root != null) return;
        if (!hasPermission(ctx)) return;

        buildViews();
        params = new WindowManager.LayoutParams();
        // From Android O an overlay must use TYPE_APPLICATION_OVERLAY, and older releases fall
        // back to TYPE_PHONE.
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // NOT_FOCUSABLE leaves key input with whatever app is underneath. LAYOUT_NO_LIMITS lets
        // the window be dragged partly off screen.
        params.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.format = PixelFormat.TRANSLUCENT;
        // TOP|START makes params.x and params.y offsets from the top-left corner, which the drag
        // and snap arithmetic assumes.
        params.gravity = Gravity.TOP | Gravity.START;
        params.x = 0;
        params.y = UiKit.dp(ctx, 96);
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        wm.addView(root, params);

        // The listener is registered only after the window exists. The first repaint is posted
        // rather than run directly, so it happens after the view is attached.
        FridaSession.get().addListener(fridaListener);
        main.post(new Runnable() { public void run() { updateState(); } });
    }

    public void hide() {
        if (root == null) return;
        // The deny answer goes out first, so a thread blocked in awaitConfirm is released at once
        // instead of waiting out its timeout.
        answerGate(false);
        FridaSession.get().removeListener(fridaListener);
        wm.removeView(root);
        // Clearing root makes later updateState calls and runnables still in the queue treat the
        // window as gone.
        root = null;
    }

    /**
     * Builds a vertical column with the pill on top and the panel below it, with the panel hidden.
     * The shared drawables are created first because the pill and every chip use them.
     */
    private void buildViews() {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        root = column;

        // A 999 radius makes the pill ends fully round at any height, while action chips use a
        // corner of 10.
        pillRunBg = roundRect(PILL_RUN, PILL_RUN_PRESS, 999);
        pillStopBg = roundRect(PILL_STOP, PILL_STOP_PRESS, 999);
        goBg = roundRect(GO, GO_PRESS, 10);
        stopBg = roundRect(STOP_ACT, STOP_ACT_PRESS, 10);
        ghostBg = roundRect(GHOST, GHOST_PRESS, 10);
        warnBg = roundRect(WARN_ACT, WARN_ACT_PRESS, 10);

        pillStatus = new TextView(ctx);
        pillStatus.setText("●  MCP");
        pillStatus.setTextSize(13);
        pillStatus.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        pillStatus.setTextColor(CLR_WHITE);
        pillStatus.setIncludeFontPadding(false);
        int ph = UiKit.dp(ctx, 14), pv = UiKit.dp(ctx, 8);
        pillStatus.setPadding(ph, pv, ph, pv);
        pillStatus.setBackground(pillStopBg);
        pillStatus.setElevation(UiKit.dp(ctx, 5));
        // One listener handles both dragging the window and tapping to toggle the panel.
        pillStatus.setOnTouchListener(new DragAndToggle());
        column.addView(pillStatus);

        panel = new LinearLayout(ctx);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable pbg = new GradientDrawable();
        pbg.setColor(PANEL_BG);
        pbg.setCornerRadius(UiKit.dp(ctx, 18));
        pbg.setStroke(UiKit.dp(ctx, 1), PANEL_STROKE);
        panel.setBackground(pbg);
        int pp = UiKit.dp(ctx, 12);
        panel.setPadding(pp, pp, pp, pp);
        // The panel is 300 wide but is capped at the screen width minus 24, so it still fits on
        // narrow screens.
        LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(
                Math.min(UiKit.dp(ctx, 300), ctx.getResources().getDisplayMetrics().widthPixels
                        - UiKit.dp(ctx, 24)),
                LinearLayout.LayoutParams.WRAP_CONTENT);
        pl.topMargin = UiKit.dp(ctx, 8);
        panel.setLayoutParams(pl);
        panel.setElevation(UiKit.dp(ctx, 8));
        panel.setVisibility(View.GONE);
        column.addView(panel);

        statusLine = new TextView(ctx);
        statusLine.setTextColor(CLR_TEXT_SUB);
        statusLine.setTextSize(12);
        panel.addView(statusLine);

        LinearLayout first = hRow();
        toggleBtn = chip(T.tr(manager.isRunning() ? "停止服务" : "启动服务"), goBg, CLR_WHITE);
        toggleBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The button only asks the service to start or stop. Its label and colour change
                // only on the next updateState call.
                if (manager.isRunning()) McpForegroundService.stop(ctx);
                else McpForegroundService.start(ctx);
            }
        });
        first.addView(toggleBtn);
        gapAfter(toggleBtn);
        Button copy = chip(T.tr("复制地址"), ghostBg, GHOST_TEXT);
        copy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { copyAddress(); }
        });
        first.addView(copy);
        panel.addView(first);

        LinearLayout second = hRow();
        tokenBtn = chip(T.tr("令牌"), ghostBg, GHOST_TEXT);
        tokenBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { onTokenClicked(); }
        });
        second.addView(tokenBtn);
        gapAfter(tokenBtn);
        Button openApp = chip(T.tr("打开 App"), ghostBg, GHOST_TEXT);
        openApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ctx.startActivity(new Intent(ctx, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                  Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        });
        second.addView(openApp);
        panel.addView(second);

        statsLine = new TextView(ctx);
        statsLine.setTextColor(CLR_TEXT_SUB);
        statsLine.setTextSize(11.5f);
        statsLine.setVisibility(View.GONE);
        panel.addView(statsLine);

        LinearLayout third = hRow();
        blockBtn = chip(T.tr("挂起操作"), ghostBg, GHOST_TEXT);
        blockBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Flips the saved preference, then repaints so blockBtn shows the new value.
                McpPrefs.saveBlockOps(ctx, !McpPrefs.loadBlockOps(ctx));
                updateState();
            }
        });
        third.addView(blockBtn);
        panel.addView(third);

        confirmArea = new LinearLayout(ctx);
        confirmArea.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable cbg = new GradientDrawable();
        cbg.setColor(CONFIRM_BG);
        cbg.setCornerRadius(UiKit.dp(ctx, 12));
        cbg.setStroke(UiKit.dp(ctx, 1), CONFIRM_STROKE);
        confirmArea.setBackground(cbg);
        int cpad = UiKit.dp(ctx, 10);
        confirmArea.setPadding(cpad, cpad, cpad, cpad);
        LinearLayout.LayoutParams cap = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cap.topMargin = UiKit.dp(ctx, 10);
        confirmArea.setLayoutParams(cap);
        // Stays hidden until awaitConfirm posts a request, and is hidden again after each request
        // ends.
        confirmArea.setVisibility(View.GONE);
        panel.addView(confirmArea);

        confirmText = new TextView(ctx);
        confirmText.setTextColor(0xFFFFD8D8);
        confirmText.setTextSize(12);
        confirmText.setLineSpacing(0, 1.15f);
        confirmArea.addView(confirmText);

        LinearLayout cRow = hRow();
        Button allow = chip(T.tr("允许"), goBg, CLR_WHITE);
        allow.setOnClickListener(new View.OnClickListener() {
            // Both buttons only release the latch through answerGate. If no request is pending,
            // nothing happens beyond setting gateAnswer.
            public void onClick(View v) { answerGate(true); }
        });
        cRow.addView(allow);
        gapAfter(allow);
        Button deny = chip(T.tr("拒绝"), stopBg, CLR_WHITE);
        deny.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) { answerGate(false); }
        });
        cRow.addView(deny);
        confirmArea.addView(cRow);
    }

    /**
     * Returns a full-width horizontal row with a top margin, used for each row of chips.
     */
    private LinearLayout hRow() {
        LinearLayout r = new LinearLayout(ctx);
        r.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = UiKit.dp(ctx, 10);
        r.setLayoutParams(lp);
        return r;
    }

    /**
     * Weight 1 with a width of 0 makes the chips in a row share its width equally. Zero minimum
     * sizes and a null state-list animator stop the platform button defaults from enlarging or
     * lifting the chip.
     */
    private Button chip(String text, Drawable bg, int color) {
        Button b = new Button(ctx);
        b.setText(text);
        b.setAllCaps(false);
        b.setTextSize(12.5f);
        b.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        b.setTextColor(color);
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setMinHeight(0); b.setMinimumHeight(0);
        b.setIncludeFontPadding(false);
        b.setStateListAnimator(null);
        b.setPadding(UiKit.dp(ctx, 6), 0, UiKit.dp(ctx, 6), 0);
        b.setBackground(bg);
        b.setLayoutParams(new LinearLayout.LayoutParams(0, UiKit.dp(ctx, 38), 1f));
        return b;
    }

    /**
     * Works only after chip has set LinearLayout.LayoutParams, because the cast depends on it.
     */
    private void gapAfter(View v) {
        ((LinearLayout.LayoutParams) v.getLayoutParams()).rightMargin = UiKit.dp(ctx, 8);
    }

    /**
     * The pressed state is added first because StateListDrawable uses the first matching entry.
     * The empty state set matches everything, so placing it first would hide the pressed colour.
     */
    private Drawable roundRect(int normal, int pressed, int radiusDp) {
        GradientDrawable n = new GradientDrawable();
        n.setColor(normal);
        n.setCornerRadius(UiKit.dp(ctx, radiusDp));
        GradientDrawable p = new GradientDrawable();
        p.setColor(pressed);
        p.setCornerRadius(UiKit.dp(ctx, radiusDp));
        StateListDrawable s = new StateListDrawable();
        s.addState(new int[]{ android.R.attr.state_pressed }, p);
        s.addState(new int[]{}, n);
        return s;
    }

    /**
     * Moves the window to the left or right edge, depending on which half of the screen holds its
     * centre. For example, with a screen width of 1080, a window width of 200 and x of 700, the
     * centre is 800, which is at least 540, so x becomes 880. The floor of 48 covers a window not
     * yet measured, and max(0, …) keeps x at least 0 when the window is wider than the screen.
     */
    public void snapToEdge() {
        if (params == null || root == null || !root.isAttachedToWindow()) return;
        int sw = ctx.getResources().getDisplayMetrics().widthPixels;
        int w = Math.max(root.getWidth(), UiKit.dp(ctx, 48));
        int center = params.x + w / 2;
        params.x = center < sw / 2 ? 0 : Math.max(0, sw - w);
        wm.updateViewLayout(root, params);
    }

    public void togglePanel() {
        // Repainting is needed because updateState fills the status line only while the panel is
        // visible.
        panel.setVisibility(panel.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
        paintPillAlpha();
        updateState();
    }

    private void paintPillAlpha() {
        if (pillStatus == null || panel == null) return;
        // The pill is dimmed to 0.62 alpha while the panel is collapsed.
        pillStatus.setAlpha(panel.getVisibility() == View.VISIBLE ? 1f : 0.62f);
    }

    /**
     * Must run on the main thread. The status and stats lines are refreshed only while the panel
     * is open, but the stopped branch always hides the stats line.
     */
    public void updateState() {
        if (root == null) return;

        if (manager.isRunning()) {
            pillStatus.setText(T.tr("●  MCP 运行中"));
            pillStatus.setBackground(pillRunBg);
            if (panel.getVisibility() == View.VISIBLE) {
                statusLine.setText(T.tr("端口 ") + manager.port() + " · "
                        + T.tr(manager.isTokenRequired() ? "令牌鉴权" : "免令牌（局域网裸奔）")
                        + T.tr(" · 会话 ") + manager.sessions.size()
                        + " · Frida " + fridaTag());
                String stats = manager.callStatsLine();
                // An empty stats string hides the line instead of leaving a blank row.
                statsLine.setVisibility(stats.isEmpty() ? View.GONE : View.VISIBLE);
                statsLine.setText(stats);
            }
            toggleBtn.setText(T.tr("停止服务"));
            toggleBtn.setBackground(stopBg);
        } else {
            pillStatus.setText(T.tr("○  MCP 已停止"));
            pillStatus.setBackground(pillStopBg);
            if (panel.getVisibility() == View.VISIBLE) statusLine.setText(T.tr("▷ 服务未运行"));
            statsLine.setVisibility(View.GONE);
            toggleBtn.setText(T.tr("启动服务"));
            toggleBtn.setBackground(goBg);
        }
        refreshTokenBtn();
        refreshBlockBtn();
        paintPillAlpha();
    }

    private void refreshBlockBtn() {
        if (root == null) return;
        boolean on = McpPrefs.loadBlockOps(ctx);
        blockBtn.setText(T.tr(on ? "已挂起操作" : "挂起操作"));
        blockBtn.setBackground(on ? warnBg : ghostBg);
    }

    /**
     * Builds the Frida part of the status line: the process name when attached, a
     * connected-but-waiting label, or an idle label for any other state.
     */
    private static String fridaTag() {
        FridaSession s = FridaSession.get();
        switch (s.state()) {
            case ATTACHED:  return T.tr("已附加 ") + s.processName();
            case CONNECTED: return T.tr("已连接待附加");
            default:        return T.tr("空闲");
        }
    }

    private void copyAddress() {
        int port = manager.port();
        // A port of 0 or less is treated as meaning the server is not running, so there is nothing
        // to copy.
        if (port <= 0) {
            Toast.makeText(ctx, T.tr("服务未运行，没有可复制的地址"), Toast.LENGTH_SHORT).show();
            return;
        }
        String[] ips = manager.localIps();
        String host = (ips.length > 0 && ips[0] != null && !ips[0].isEmpty()) ? ips[0] : "127.0.0.1";
        StringBuilder sb = new StringBuilder("http://").append(host).append(':').append(port).append("/mcp");
        // When tokens are required, the bearer header is copied as a second line in plain text
        // next to the URL.
        if (manager.isTokenRequired()) sb.append("\nAuthorization: Bearer ").append(manager.token());
        ClipboardManager cb = (ClipboardManager) ctx.getSystemService(Context.CLIPBOARD_SERVICE);
        // The success toast appears only when the clipboard service exists.
        if (cb != null) {
            cb.setPrimaryClip(ClipData.newPlainText("MCP", sb.toString()));
            Toast.makeText(ctx, T.tr("已复制接入地址"), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Turning authentication on takes one tap, but turning it off takes two taps within
     * ARM_WINDOW_MS. For example, a first tap at t=10000 with tokenArmAt 0 arms the switch because
     * 10000 is more than 3000. A second tap at 11500 is only 1500 later, so it disables tokens. A
     * tap at 14000 instead would be 4000 later, so it arms the switch again.
     */
    private void onTokenClicked() {
        if (manager.isTokenRequired()) {
            long now = System.currentTimeMillis();
            if (now - tokenArmAt > ARM_WINDOW_MS) {
                tokenArmAt = now;
                tokenBtn.setText(T.tr("再点确认关闭"));
                // The extra 100 ms makes the delayed refresh run after the window has lapsed, so
                // refreshTokenBtn sees the switch as unarmed and restores the normal label.
                main.postDelayed(new Runnable() { public void run() { refreshTokenBtn(); } }, ARM_WINDOW_MS + 100);
                return;
            }
            tokenArmAt = 0;
            manager.setTokenRequired(false);
        } else {
            manager.setTokenRequired(true);
        }
        updateState();
    }

    /**
     * Whether the switch is armed is worked out again from the clock, so this is correct whenever
     * it is called and needs no separate disarm step.
     */
    public void refreshTokenBtn() {
        if (root == null) return;
        if (manager.isTokenRequired()) {
            boolean armed = System.currentTimeMillis() - tokenArmAt <= ARM_WINDOW_MS;
            tokenBtn.setText(T.tr(armed ? "再点确认关闭" : "令牌鉴权:开"));
            tokenBtn.setBackground(ghostBg);
        } else {
            tokenBtn.setText(T.tr("免鉴权！"));
            tokenBtn.setBackground(warnBg);
        }
    }

    /** Blocks the calling thread until the user answers in the panel or the wait times out. */
    public McpToolRegistry.ConfirmGate confirmGate() {
        // Only one request may wait at a time. A call made while gateLatch is set is denied at
        // once with false and never shows a prompt.
        return new McpToolRegistry.ConfirmGate() {
            public boolean awaitConfirm(final String toolName, final String summary,
                                        final String clientOrigin, long timeoutMs) {
                CountDownLatch latch;
                synchronized (gateLock) {
                    if (gateLatch != null) return false;
                    latch = gateLatch = new CountDownLatch(1);
                    gateAnswer = false;
                }
                // Opens the panel even if it was collapsed, so the question is visible. If the
                // window has already been removed, the request is denied straight away.
                main.post(new Runnable() {
                    public void run() {
                        if (root == null) {
                            answerGate(false);
                            return;
                        }
                        panel.setVisibility(View.VISIBLE);
                        confirmArea.setVisibility(View.VISIBLE);
                        confirmText.setText(T.tr("外部请求执行 ") + toolName + "\n"
                                + (summary == null ? "" : summary + "\n")
                                + T.tr("来自 ") + clientOrigin + T.tr("，允许吗？"));
                        updateState();
                    }
                });
                // A timeoutMs of 0 or less means the 90000 default. Otherwise the smaller value
                // wins, so 120000 becomes 90000 and 5000 stays 5000.
                long wait = timeoutMs > 0 ? Math.min(timeoutMs, CONFIRM_TIMEOUT_MS) : CONFIRM_TIMEOUT_MS;
                boolean completed = false;
                try {
                    // await returns false on timeout. An interrupt restores the thread's interrupt
                    // flag and leaves completed false, so both cases end in denial.
                    completed = latch.await(wait, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                } finally {
                    // Clearing gateLatch in finally lets the next request start whatever happened.
                    // Hiding the confirm area is posted because this runs on the waiting thread.
                    synchronized (gateLock) { gateLatch = null; }
                    main.post(new Runnable() {
                        public void run() {
                            if (root != null) confirmArea.setVisibility(View.GONE);
                        }
                    });
                }
                // Both must hold, so a timed-out wait is denied even if gateAnswer had been set.
                return completed && gateAnswer;
            }
        };
    }

    /**
     * The answer is written before countDown, so the waiting thread reads it after await returns.
     * When no latch is pending only the field changes, and the next awaitConfirm resets it to
     * false.
     */
    private void answerGate(boolean allow) {
        gateAnswer = allow;
        CountDownLatch latch;
        synchronized (gateLock) { latch = gateLatch; }
        if (latch != null) latch.countDown();
    }

    /**
     * Colours for the action chips and the confirm box, turned into drawables in buildViews.
     */
    private static final int GHOST = 0x1FFFFFFF;
    private static final int GHOST_PRESS = 0x3DFFFFFF;
    private static final int GHOST_TEXT = 0xFFE9ECF2;
    private static final int STOP_ACT = 0xE8E03131;
    private static final int STOP_ACT_PRESS = 0xF5C22525;
    private static final int GO = 0xE82F9E44;
    private static final int GO_PRESS = 0xF5248239;
    private static final int CONFIRM_BG = 0x40E03131;
    private static final int CONFIRM_STROKE = 0x66FF8787;
    private static final int CLR_WHITE = 0xFFFFFFFF;
    private static final int CLR_TEXT_SUB = 0xBFD0D5E0;

    /**
     * Built once in buildViews and shared by several views. updateState and the refresh methods
     * swap them in as state changes.
     */
    private Drawable pillRunBg;
    private Drawable pillStopBg;
    private Drawable goBg;
    private Drawable stopBg;
    private Drawable ghostBg;
    private Drawable warnBg;


    /**
     * Treats a gesture as a drag once the finger moves more than 24 raw pixels on either axis from
     * where it went down. Otherwise the release counts as a tap that toggles the panel. While
     * dragging, the window follows the finger's offset from its start position, and on release it
     * snaps to the nearest side.
     */
    public final class DragAndToggle implements View.OnTouchListener {
        private float downX;
        private float downY;
        private int startPX;
        private int startPY;
        private boolean dragging;

        private DragAndToggle() { }

        public boolean onTouch(View v, MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // Raw screen coordinates are used because the view moves with the window, so
                    // view-relative positions would shift under the finger.
                    downX = e.getRawX();
                    downY = e.getRawY();
                    if (params != null) { startPX = params.x; startPY = params.y; }
                    dragging = false;
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    float dx = e.getRawX() - downX;
                    float dy = e.getRawY() - downY;
                    // Once set, dragging stays true until the next ACTION_DOWN. For example, a
                    // move of (10, 30) crosses the threshold on y, and params.y becomes startPY +
                    // 30.
                    if (Math.abs(dx) > 24 || Math.abs(dy) > 24) dragging = true;
                    if (dragging && params != null) {
                        params.x = startPX + (int) dx;
                        params.y = startPY + (int) dy;
                        if (root != null && root.isAttachedToWindow()) wm.updateViewLayout(root, params);
                    }
                    return true;
                }
                case MotionEvent.ACTION_UP:
                    if (dragging) snapToEdge();
                    else togglePanel();
                    return true;
            }
            // Actions other than down, move and up, such as ACTION_CANCEL, are not consumed, so a
            // cancelled gesture neither snaps nor toggles.
            return false;
        }
    }
}
