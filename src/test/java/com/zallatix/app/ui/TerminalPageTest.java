/*
 * Runs real shell commands through TerminalPage's intro and command section under Robolectric.
 * Before each test, the page is built and the status label and stop button are located by their
 * exact starting text. Commands finish off the main thread, so await repeatedly drains the main
 * looper and polls a condition until it holds or a deadline passes. Output is checked through
 * LogBus snapshots. The run buttons are every Button in the section, in depth-first order.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zallatix.app.core.LogBus;
import com.zallatix.app.core.Terminal;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class TerminalPageTest {
    private View section;
    private TextView status;
    private Button stop;

    @Before public void build() {
        TerminalPage page = new TerminalPage(RuntimeEnvironment.getApplication());
        View intro = page.buildIntro();
        section = page.buildCommandsSection();
        status = text(intro, "点下方任意命令开始");
        stop = (Button) text(intro, "停止");
    }

    @Test public void presetCommandLogsLinesAndFinishes() throws Exception {
        // The preset label's grandparent is its row, and child 1 of that row is the preset's run
        // button.
        ViewGroup row = (ViewGroup) text(section, "自检").getParent().getParent();
        row.getChildAt(1).performClick();
        assertTrue(stop.isEnabled());
        // While a command runs, only stop is enabled. When it finishes, the states swap back.
        for (Button b : runButtons()) assertFalse(b.isEnabled());
        await(10_000, () -> status.getText().toString().equals("完成：自检"));
        assertTrue(logged("uid="));
        // A finished run ends its log with an exit-code line, here with code 0.
        assertTrue(logged("— 结束（退出码 0）"));
        assertFalse(stop.isEnabled());
        for (Button b : runButtons()) assertTrue(b.isEnabled());
    }

    @Test public void typedLineRunsOrIsRefusedAndStopEndsIt() throws Exception {
        EditText input = (EditText) all(section).stream().filter(v -> v instanceof EditText).findFirst().get();
        Button run = runButtons().get(0);
        // Input that is only whitespace is refused with a toast, and nothing starts.
        input.setText("  ");
        run.performClick();
        assertEquals("先输入要执行的命令", ShadowToast.getTextOfLatestToast());

        input.setText("echo typed-line-ok");
        run.performClick();
        await(10_000, () -> status.getText().toString().equals("完成"));
        assertTrue(logged("typed-line-ok"));

        input.setText("sleep 10");
        run.performClick();
        // A second click while "sleep 10" is still running is refused. Stop then ends the run, and
        // the status reports an exit code whose value the test leaves open.
        run.performClick();
        assertEquals("有命令正在执行，请先点「停止」", ShadowToast.getTextOfLatestToast());
        stop.performClick();
        await(5_000, () -> status.getText().toString().startsWith("完成（退出码 "));
    }

    @Test public void everyGroupIdIsACommandAndNoOtherGroup() throws Exception {
        // Reads the private CMD_GROUPS by reflection. Element 0 of each row is a group title that
        // must appear in the section; the remaining elements are command ids.
        Field f = TerminalPage.class.getDeclaredField("CMD_GROUPS");
        f.setAccessible(true);
        List<String> ids = new ArrayList<>();
        for (String[] g : (String[][]) f.get(null)) {
            assertNotNull(text(section, g[0]));
            for (int i = 1; i < g.length; i++) ids.add(g[i]);
        }
        List<String> have = new ArrayList<>();
        for (Terminal.Command c : Terminal.commands()) have.add(c.id);
        // The ids are compared as sets, so the groups must cover every Terminal command and no
        // unknown id, and no catch-all group title may be shown.
        assertEquals(new HashSet<>(ids), new HashSet<>(have));
        assertNull(text(section, "其他"));
        // There is one run button per grouped id plus one for the typed line.
        assertEquals(ids.size() + 1, runButtons().size());
    }

    /**
     * The typed-line test takes index 0 of this depth-first list as the button beside the input.
     */
    private List<Button> runButtons() {
        List<Button> out = new ArrayList<>();
        for (View v : all(section)) if (v instanceof Button) out.add((Button) v);
        return out;
    }

    private static boolean logged(String part) {
        return LogBus.get().snapshot().stream().anyMatch(e -> e.msg.contains(part));
    }

    private static TextView text(View root, String s) {
        for (View v : all(root))
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(s)) return (TextView) v;
        return null;
    }

    /**
     * Returns a pre-order list of the tree that includes the root itself.
     */
    private static List<View> all(View v) {
        List<View> out = new ArrayList<>();
        out.add(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(all(((ViewGroup) v).getChildAt(i)));
        return out;
    }

    /**
     * Idling the main looper lets results posted from worker threads reach the views. Polling
     * every 10 ms, it fails with "timed out" once the deadline has passed and the condition is
     * still false.
     */
    static void await(long ms, BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ok.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }
}
