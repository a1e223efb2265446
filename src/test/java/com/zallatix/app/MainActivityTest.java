package com.zallatix.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;

import com.zallatix.app.core.LogBus;
import com.zallatix.app.mcp.client.McpClientManager;
import com.zallatix.app.net.mcp.McpForegroundService;
import com.zallatix.app.net.mcp.McpPrefs;
import com.zallatix.app.net.mcp.McpServerManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** 经 MainActivity（README 启动命令同样的方式）走各个入口。 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> ctl;
    private MainActivity act;

    @Before
    public void setUp() throws Exception {
        // 两个单例与 MainActivity 的悬浮窗跨测试保留，各测试从新的实例开始
        for (Class<?> c : new Class<?>[]{McpClientManager.class, McpServerManager.class}) {
            Field f = c.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        }
        Field window = MainActivity.class.getDeclaredField("floatWindow");
        window.setAccessible(true);
        window.set(null, null);
        // 代码雨每帧都重发帧回调：暂停编舞者，主线程才能排空
        ShadowChoreographer.setPaused(true);
        ctl = Robolectric.buildActivity(MainActivity.class);
    }

    @After
    public void tearDown() {
        McpServerManager.get(act).stop();
        ctl.pause().stop().destroy();
    }

    private MainActivity start() {
        act = ctl.setup().get();
        return act;
    }

    @Test
    public void startShowsTerminalLogWindowAndGateway() throws Exception {
        com.zallatix.app.core.LogBus.get().info("测试", "开窗之前");
        start();
        com.zallatix.app.core.LogBus.get().info("测试", "开窗之后");
        idle();
        View content = act.findViewById(android.R.id.content);
        assertNotNull(find(content, "自检"));
        assertNotNull(find(content, "MCP 悬浮窗"));
        String log = findWith(content, "开窗之前").getText().toString();
        assertTrue(log, log.contains("[测试] 开窗之后"));
        try (Response r = new OkHttpClient().newCall(
                new Request.Builder().url("http://127.0.0.1:18899/v1/models").build()).execute()) {
            assertEquals(200, r.code());
            assertTrue(r.body().string().contains("\"data\""));
        }
    }

    @Test
    public void terminalCommandOutputReachesLogWindow() {
        View content = start().findViewById(android.R.id.content);
        TextView log = find(content, t -> t.getParent() instanceof NestedScrollView);
        int before = log.length();
        ((ViewGroup) find(content, "自检").getParent().getParent()).getChildAt(1).performClick();
        waitFor(() -> log.getText().toString().substring(before).contains("uid="));
    }

    @Test
    public void logWindowFollowsOutputOnlyFromItsBottom() {
        View content = start().findViewById(android.R.id.content);
        NestedScrollView scroller = (NestedScrollView) find(content, t -> t.getParent() instanceof NestedScrollView).getParent();
        for (int i = 1; i <= 60; i++) LogBus.get().info("seq", "行 " + i);
        idleFor(600);
        assertTrue(scroller.getScrollY() > 0);
        assertFalse(scroller.canScrollVertically(1));
        scroller.scrollTo(0, 0);
        for (int i = 1; i <= 5; i++) LogBus.get().info("seq", "又一行 " + i);
        idleFor(600);
        assertEquals(0, scroller.getScrollY());
        scroller.scrollTo(0, 100000);
        for (int i = 1; i <= 5; i++) {
            LogBus.get().info("seq", "逐行 " + i);
            idleFor(32);
        }
        assertFalse(scroller.canScrollVertically(1));
    }

    @Test
    public void logFilterRedrawsAndExportReachesTheDocument() throws Exception {
        LogBus.get().info("筛选", "苹果 1");
        LogBus.get().info("筛选", "香蕉 1");
        View content = start().findViewById(android.R.id.content);
        TextView log = find(content, t -> t.getParent() instanceof NestedScrollView);
        ((EditText) find(content, t -> t instanceof EditText)).setText("苹果");
        LogBus.get().info("筛选", "苹果 2");
        LogBus.get().info("筛选", "香蕉 2");
        idle();
        String shown = log.getText().toString();
        assertTrue(shown, shown.contains("[筛选] 苹果 1") && shown.contains("[筛选] 苹果 2"));
        assertFalse(shown, shown.contains("香蕉"));

        find(content, "导出日志").performClick();
        Intent save = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, save.getAction());
        assertEquals("zallatix-log.txt", save.getStringExtra(Intent.EXTRA_TITLE));
        File f = File.createTempFile("log", ".txt");
        shadowOf(act).receiveResult(save, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals(shown, new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void configPageSavesReopensAndImports() throws Exception {
        start().getSharedPreferences("gadget_config", Context.MODE_PRIVATE).edit()
                .putString("config_text", "{\"interaction\": {\"type\": \"connect\"}}").commit();
        View content = act.findViewById(android.R.id.content);
        find(content, "手写 config.so").performClick();
        EditText editor = editor();
        assertEquals("{\"interaction\": {\"type\": \"connect\"}}", editor.getText().toString());
        editor.setText("{\"interaction\": {\"type\": \"listen\"}}");
        find(content, "保存并用于注入").performClick();
        assertNotNull(find(content, "自检"));

        find(content, "手写 config.so").performClick();
        assertEquals("{\"interaction\": {\"type\": \"listen\"}}", editor().getText().toString());
        find(content, "从文件导入").performClick();
        Intent pick = shadowOf(act).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        File f = File.createTempFile("gadget", ".config.so");
        Files.write(f.toPath(), "{\"interaction\": {\"type\": \"script\"}}".getBytes(StandardCharsets.UTF_8));
        shadowOf(act).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        assertEquals("{\"interaction\": {\"type\": \"script\"}}", editor().getText().toString());

        find(content, "← 返回").performClick();
        assertNull(find(content, "自检"));
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        assertNotNull(find(content, "自检"));
    }

    private EditText editor() {
        return (EditText) find(act.findViewById(android.R.id.content), t -> t instanceof EditText);
    }

    @Test
    public void floatWindowDrivesTheMcpServer() throws Exception {
        Application app = start().getApplication();
        ShadowSettings.setCanDrawOverlays(true);
        find(act.findViewById(android.R.id.content), "MCP 悬浮窗").performClick();
        idle();
        View window = overlay();
        find(window, "启动服务").performClick();
        ServiceController<McpForegroundService> service = Robolectric.buildService(McpForegroundService.class,
                shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        McpServerManager server = McpServerManager.get(app);
        assertTrue(server.isRunning());
        idle();
        assertNotNull(find(window, "●  MCP 运行中"));

        find(window, "复制地址").performClick();
        String clip = ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.matches("http://[0-9.]+:8899/mcp\nAuthorization: Bearer " + server.token()));

        find(window, "令牌鉴权:开").performClick();
        assertTrue(server.isTokenRequired());
        find(window, "再点确认关闭").performClick();
        assertFalse(server.isTokenRequired());
        find(window, "免鉴权！").performClick();
        assertTrue(server.isTokenRequired());

        find(window, "挂起操作").performClick();
        assertTrue(McpPrefs.loadBlockOps(app));
        find(window, "已挂起操作").performClick();
        assertFalse(McpPrefs.loadBlockOps(app));

        assertTrue(gatedRun(window, true).contains("gate-ok"));
        String denied = gatedRun(window, false);
        assertTrue(denied, denied.contains("已拒绝") && !denied.contains("gate-ok"));

        find(window, "停止服务").performClick();
        assertTrue(shadowOf(app).getNextStoppedService().getComponent().getClassName().endsWith("McpForegroundService"));
        service.destroy();
        assertFalse(server.isRunning());
        idle();
        assertNotNull(find(window, "○  MCP 已停止"));
    }

    @Test
    public void recreatedActivityShowsTheSameFloatWindow() {
        ShadowSettings.setCanDrawOverlays(true);
        find(start().findViewById(android.R.id.content), "MCP 悬浮窗").performClick();
        ActivityController<MainActivity> second = Robolectric.buildActivity(MainActivity.class).setup();
        ctl.pause().stop().destroy();
        ctl = second;
        find(second.get().findViewById(android.R.id.content), "MCP 悬浮窗").performClick();
        idle();
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        int windows = 0;
        for (String name : wm.getViewRootNames()) if (findWith(wm.getRootView(name), "MCP 已停止") != null) windows++;
        assertEquals(1, windows);
        assertTrue(McpServerManager.get(act).start());
        idle();
        assertNotNull(find(overlayWith("●  MCP 运行中"), "●  MCP 运行中"));
    }

    /** 客户端在工作线程调用受控的 terminal_run，悬浮窗上出现询问后按「允许」或「拒绝」。 */
    private String gatedRun(View window, boolean allow) throws Exception {
        McpClientManager client = McpClientManager.get(act);
        AtomicReference<String> result = new AtomicReference<>();
        Thread t = new Thread(() -> result.set(client.callTool(client.getAllEndpoints().get(0),
                "terminal_run", "{\"command\":\"echo gate-ok\"}")));
        t.start();
        waitFor(() -> findWith(window, "echo gate-ok") != null && findWith(window, "echo gate-ok").isShown());
        ViewGroup answers = (ViewGroup) ((ViewGroup) findWith(window, "echo gate-ok").getParent()).getChildAt(1);
        answers.getChildAt(allow ? 0 : 1).performClick();
        t.join(10_000);
        idle();
        return String.valueOf(result.get());
    }

    private static View overlay() {
        return overlayWith("○  MCP 已停止");
    }

    private static View overlayWith(String pill) {
        WindowManagerGlobal wm = WindowManagerGlobal.getInstance();
        for (String name : wm.getViewRootNames()) {
            View v = wm.getRootView(name);
            if (find(v, pill) != null) return v;
        }
        throw new AssertionError("悬浮窗没有显示");
    }

    /** 暂停的编舞者只在时钟前进时出帧；遍历前的同步屏障也要等这一帧才解除。 */
    private static void idle() {
        idleFor(50);
    }

    private static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void waitFor(BooleanSupplier ok) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            idle();
            if (ok.getAsBoolean()) return;
            assertTrue("等待超时", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** 第一个文字等于 text 的 TextView。 */
    private static TextView find(View v, String text) {
        return find(v, t -> t.getText().toString().equals(text));
    }

    /** 第一个文字含 part 的 TextView。 */
    private static TextView findWith(View v, String part) {
        return find(v, t -> t.getText().toString().contains(part));
    }

    private static TextView find(View v, Predicate<TextView> match) {
        if (v instanceof TextView && match.test((TextView) v)) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView hit = find(((ViewGroup) v).getChildAt(i), match);
                if (hit != null) return hit;
            }
        }
        return null;
    }
}
