/*
 * Builds a two-part debug terminal screen: an intro card with a status line and a stop button, and
 * a commands section with a free-text command field plus grouped preset commands from
 * Terminal.commands(). Every run button passes its command to one shared Terminal, and the
 * listener callbacks are posted to the main looper before they touch views. Output has no view of
 * its own: appendOut sends each non-blank line to LogBus under one tag, and failures go to LogBus
 * as errors. setRunning is the single switch for button state. Both build methods must run before
 * any command, since setRunning uses btnStop and commandBox without null checks.
 */
package com.zallatix.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zallatix.app.R;
import com.zallatix.app.core.LogBus;
import com.zallatix.app.core.T;
import com.zallatix.app.core.Terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * 非 root 调试终端页：预设命令（按钮）+ 自由输入（EditText）。
 * 输出逐行写入 LogBus。
 */
public class TerminalPage {
    private final Context ctx;
    /**
     * Terminal callbacks are re-posted through this handler so every view update runs on the main
     * thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * There is one terminal per page, and both run paths refuse to start while it reports
     * isRunning.
     */
    private final Terminal terminal = new Terminal();

    private TextView statusText;
    private Button btnStop;
    private EditText cmdInput;
    private Button btnCustomRun;
    private LinearLayout commandBox;
    /**
     * Holds the view id of the run button that started the current command, or -1 when idle; only
     * setRunning writes it.
     */
    private int runningId = -1;

    private static final String TAG_TERM = T.tr("终端");
    /** 每组首项为分组标题，其余为命令 id。 */
    private static final String[][] CMD_GROUPS = new String[][]{
            {T.tr("注入排障"), "frida_probe", "frida_maps", "frida_ps", "logcat_frida", "frida_detach"},
            {T.tr("设备与环境"), "selftest", "abi", "abi64"},
            {T.tr("应用与包"), "pkgs", "pkg_dump", "so_list", "logcat", "self"},
    };

    public TerminalPage(Context ctx) { this.ctx = ctx; }

    /**
     * Creates statusText and btnStop, which the run paths update later; stop starts disabled until
     * setRunning marks a command as running.
     */
    public View buildIntro() {
        LinearLayout card = UiKit.card(ctx);
        LinearLayout head = UiKit.row(ctx);
        head.addView(dot(">_", R.color.brand, R.color.brand_050));
        LinearLayout title = new LinearLayout(ctx);
        title.setOrientation(LinearLayout.VERTICAL);
        title.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        title.addView(UiKit.title(ctx, T.tr("诊断终端")));
        title.addView(UiKit.caption(ctx, T.tr("内置命令 + 自由输入 · 无需 root · 输出统一汇入上方日志窗口，可筛选、回看、导出")));
        head.addView(title);
        card.addView(head);

        LinearLayout status = UiKit.row(ctx);
        status.setPadding(0, 0, 0, UiKit.dp(ctx, 10));
        statusText = UiKit.body(ctx, T.tr("点下方任意命令开始"));
        statusText.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        status.addView(statusText);
        btnStop = UiKit.smallDanger(ctx, T.tr("停止"));
        btnStop.setLayoutParams(new LinearLayout.LayoutParams(UiKit.dp(ctx, 68), UiKit.dp(ctx, 32)));
        btnStop.setEnabled(false);
        // Stop logs a line and resets button state at once, without waiting for onDone or onError;
        // if one of those arrives later, its setRunning(-1) produces the same state again.
        btnStop.setOnClickListener(v -> { terminal.stop(); appendOut(T.tr("已发送停止信号")); setRunning(-1); });
        status.addView(btnStop);
        card.addView(status);
        return card;
    }

    /**
     * Creates cmdInput, btnCustomRun and commandBox, then fills commandBox through buildCommands.
     */
    public View buildCommandsSection() {
        LinearLayout wrap = UiKit.column(ctx);

        LinearLayout inCard = UiKit.card(ctx);
        inCard.addView(UiKit.sectionLabel(ctx, T.tr("自定义命令")));
        cmdInput = UiKit.editText(ctx, "", T.tr("输入 shell 命令或 frida-probe 127.0.0.1:27042"));
        inCard.addView(UiKit.field(ctx, T.tr("输入命令"), cmdInput, null));
        btnCustomRun = UiKit.primaryButton(ctx, T.tr("执行"));
        // The generated id lets setRunning record this button as the one that started the run.
        btnCustomRun.setId(View.generateViewId());
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rp.topMargin = UiKit.dp(ctx, 10);
        btnCustomRun.setLayoutParams(rp);
        btnCustomRun.setOnClickListener(v -> runCustomCommand());
        inCard.addView(btnCustomRun);
        inCard.addView(UiKit.caption(ctx,
                T.tr("shell 命令以本 App 的 uid 运行、没有 root。除 shell 之外还认一条内置命令：")
                + T.tr("frida-probe [host[:port]]，不带参数时默认 127.0.0.1:27042，")
                + T.tr("它会用 frida 自己的协议去问那个端口 —— 不需要手机上有 frida。")));
        wrap.addView(inCard);

        LinearLayout comCard = UiKit.card(ctx);
        comCard.addView(UiKit.sectionLabel(ctx, T.tr("可用命令")));
        commandBox = new LinearLayout(ctx);
        commandBox.setOrientation(LinearLayout.VERTICAL);
        comCard.addView(commandBox);
        wrap.addView(comCard);

        buildCommands();
        return wrap;
    }

    /**
     * Only stops the terminal; unlike the stop button, it logs nothing and does not call
     * setRunning.
     */
    public void detach() { terminal.stop(); }

    // ---------------------------------------------------------------------
    /** 按 CMD_GROUPS 分组渲染命令集，未归入任何分组的命令进"其他"分组。 */
    private void buildCommands() {
        // Clearing first keeps a repeated call from duplicating rows.
        commandBox.removeAllViews();
        List<Terminal.Command> cmds = Terminal.commands();
        Grouped grouped = new Grouped();
        for (String[] g : CMD_GROUPS) {
            List<Terminal.Command> sel = pickByIds(cmds, g);
            // A group with no id matching a known command is dropped, title included.
            if (sel.isEmpty()) continue;
            grouped.add(g[0], sel);
        }
        // Commands not placed in a named group land under the fallback title, so every command
        // from Terminal.commands() gets a row.
        List<Terminal.Command> other = leftover(cmds, grouped.rendered);
        if (!other.isEmpty()) grouped.add(T.tr("其他"), other);
        grouped.paint();
    }

    /** 按 ids[1..] 顺序从 cmds 中挑命令（跳过 ids[0] 这个标题）；没找到的忽略。 */
    private static List<Terminal.Command> pickByIds(List<Terminal.Command> cmds, String[] ids) {
        List<Terminal.Command> out = new ArrayList<>();
        // Starts at 1 because index 0 is the title. For example, {title, "abi", "abi64"} with only
        // abi known yields [abi]. Output follows id order, not cmds order, and only the first
        // command with a matching id is taken.
        for (int i = 1; i < ids.length; i++) {
            for (Terminal.Command c : cmds) {
                if (c.id.equals(ids[i])) { out.add(c); break; }
            }
        }
        return out;
    }

    private static List<Terminal.Command> leftover(List<Terminal.Command> cmds, List<Terminal.Command> rendered) {
        List<Terminal.Command> out = new ArrayList<>();
        for (Terminal.Command c : cmds) {
            boolean seen = false;
            // Matching is by id, not identity, the same rule pickByIds uses; the nested scan costs
            // cmds × rendered comparisons.
            for (Terminal.Command r : rendered) if (r.id.equals(c.id)) { seen = true; break; }
            if (!seen) out.add(c);
        }
        return out;
    }

    /**
     * The info column has weight 1 and the button is a fixed 66×36 dp, so the label and hint take
     * the remaining width. setRunning relies on the button being a direct child of this row.
     */
    public View commandRow(final Terminal.Command c) {
        LinearLayout row = UiKit.row(ctx);
        LinearLayout info = new LinearLayout(ctx);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        info.addView(UiKit.value(ctx, c.label));
        TextView hintTv = UiKit.caption(ctx, c.hint);
        hintTv.setPadding(0, UiKit.dp(ctx, 2), UiKit.dp(ctx, 8), 0);
        info.addView(hintTv);
        row.addView(info);

        final Button run = UiKit.smallSecondary(ctx, T.tr("执行"));
        run.setLayoutParams(new LinearLayout.LayoutParams(UiKit.dp(ctx, 66), UiKit.dp(ctx, 36)));
        run.setId(View.generateViewId());
        run.setOnClickListener(v -> runCommand(c, run));
        row.addView(run);
        return row;
    }

    private void runCommand(final Terminal.Command c, final Button btn) {
        // Guards against a second start whenever the terminal still reports a running command,
        // whatever the button state.
        if (terminal.isRunning()) { toast(T.tr("有命令正在执行，请先点「停止」")); return; }
        setRunning(btn.getId());
        btnStop.setEnabled(true);
        statusText.setText(T.tr("正在执行：") + c.label + " …");
        // Logs the label and the shell line; appendOut splits them into two LogBus entries.
        appendOut("▶ " + c.label + "\n$ " + c.shell);

        terminal.exec(c, new Terminal.Listener() {
            @Override public void onStart(String cmdLine) { main.post(() ->
                    statusText.setText(T.tr("正在执行：") + c.label + " …")); }
            // appendOut's split drops the added newline again, so each output line becomes one
            // entry.
            @Override public void onOutput(String line) { main.post(() -> appendOut(line + "\n")); }
            @Override public void onDone(int code) { main.post(() -> {
                    // Example: exit code 1 gives a status of the done prefix, "1", the label and a
                    // note that nonzero codes are often normal, and the closing log line carries
                    // the same code.
                    statusText.setText(code == 0 ? T.tr("完成：") + c.label
                            : T.tr("完成（退出码 ") + code + "）：" + c.label
                              + T.tr("　—— 非 0 通常意味着权限不足或属性不存在，属正常现象"));
                    appendOut(T.tr("— 结束（退出码 ") + code + "）");
                    setRunning(-1); }); }
            @Override public void onError(String msg) { main.post(() -> {
                    statusText.setText(T.tr("执行失败：") + msg);
                    // Errors bypass appendOut and go to LogBus at error level as one unsplit
                    // message.
                    LogBus.get().err(TAG_TERM, msg);
                    setRunning(-1); }); }
        });
    }

    private void runCustomCommand() {
        // Returns quietly if the commands section was never built.
        if (cmdInput == null) return;
        // The input is trimmed, so whitespace-only text counts as empty.
        String cmd = cmdInput.getText().toString().trim();
        if (cmd.isEmpty()) { toast(T.tr("先输入要执行的命令")); return; }
        if (terminal.isRunning()) { toast(T.tr("有命令正在执行，请先点「停止」")); return; }

        setRunning(btnCustomRun.getId());
        btnStop.setEnabled(true);
        statusText.setText(T.tr("正在执行…"));
        appendOut(T.tr("▶ 自定义命令\n$ ") + cmd);

        // The trimmed text goes to exec's String overload instead of a Terminal.Command.
        terminal.exec(cmd, new Terminal.Listener() {
            @Override public void onStart(String cmdLine) { main.post(() ->
                    statusText.setText(T.tr("正在执行…"))); }
            @Override public void onOutput(String line) { main.post(() -> appendOut(line + "\n")); }
            @Override public void onDone(int code) { main.post(() -> {
                    // Unlike preset commands, the status has no label and no note about nonzero
                    // codes; only the code is shown.
                    statusText.setText(code == 0 ? T.tr("完成") : T.tr("完成（退出码 ") + code + "）");
                    appendOut(T.tr("— 结束（退出码 ") + code + "）");
                    setRunning(-1); }); }
            @Override public void onError(String msg) { main.post(() -> {
                    statusText.setText(T.tr("执行失败：") + msg);
                    LogBus.get().err(TAG_TERM, msg);
                    setRunning(-1); }); }
        });
    }

    /** 切换执行态：停止键仅在执行中可用，自定义执行按钮和所有命令执行按钮在执行中禁用。 */
    public void setRunning(int id) {
        // An id of -1 means idle; View.generateViewId returns positive ids, so a real button never
        // reads as idle.
        runningId = id;
        final boolean running = id != -1;
        btnStop.setEnabled(running);
        if (btnCustomRun != null) btnCustomRun.setEnabled(!running);
        // Example: setRunning(id) enables stop and disables the custom run button and every row
        // button; setRunning(-1) reverses all three. Only Buttons that are direct children of
        // LinearLayout children of commandBox are toggled, which reaches the run buttons in rows
        // from commandRow.
        for (int i = 0; i < commandBox.getChildCount(); i++) {
            View v = commandBox.getChildAt(i);
            if (v instanceof LinearLayout) {
                LinearLayout row = (LinearLayout) v;
                for (int j = 0; j < row.getChildCount(); j++) {
                    View c = row.getChildAt(j);
                    if (c instanceof Button) c.setEnabled(!running);
                }
            }
        }
    }

    /** 把一段输出逐行写入 LogBus，跳过空行。 */
    public void appendOut(String text) {
        if (text == null) return;
        // String.split drops trailing empty strings, and the trim check skips blank lines, so
        // "a\n\nb\n" logs only a and b.
        for (String line : text.split("\n")) {
            if (line.trim().isEmpty()) continue;
            LogBus.get().info(TAG_TERM, line);
        }
    }

    private TextView dot(String text, int txtColor, int bg) {
        TextView tv = new TextView(ctx);
        // The size is set in pixels from a dp value, so it follows screen density but not the
        // user's font scale.
        tv.setText(text); tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiKit.dp(ctx, 13));
        tv.setTypeface(Typeface.MONOSPACE); tv.setTextColor(UiKit.color(ctx, txtColor));
        tv.setGravity(Gravity.CENTER);
        // This makes a 36 dp square badge with 10 dp corners and a 12 dp gap before the title.
        int size = UiKit.dp(ctx, 36);
        tv.setBackground(UiKit.rounded(ctx, UiKit.dp(ctx, 10), UiKit.color(ctx, bg), 0, 0));
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size);
        p.rightMargin = UiKit.dp(ctx, 12); tv.setLayoutParams(p); tv.setIncludeFontPadding(false);
        return tv;
    }

    private void toast(String m) { Toast.makeText(ctx, m, Toast.LENGTH_SHORT).show(); }

    // ---------------------------------------------------------------------
    /** 命令分组：标题 → 命令列表；分组之间及命令行之间画分隔线。 */
    public final class Grouped {
        /**
         * titles and buckets are parallel lists; index i of one pairs with index i of the other.
         */
        final List<String> titles = new ArrayList<>();
        final List<List<Terminal.Command>> buckets = new ArrayList<>();
        /**
         * Collects every command added so far, across groups; leftover reads it to find ungrouped
         * commands.
         */
        final List<Terminal.Command> rendered = new ArrayList<>();

        /**
         * The private constructor lets only TerminalPage create instances.
         */
        private Grouped() {}

        void add(String title, List<Terminal.Command> list) {
            titles.add(title); buckets.add(list);
            rendered.addAll(list);
        }

        void paint() {
            for (int i = 0; i < titles.size(); i++) {
                // A divider goes before every group except the first, with a 14 dp top margin;
                // Math.max keeps its height at least one pixel whatever dp returns.
                if (i > 0) {
                    View div = new View(ctx);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            Math.max(1, UiKit.dp(ctx, 1)));
                    lp.topMargin = UiKit.dp(ctx, 14);
                    div.setLayoutParams(lp); div.setBackgroundColor(UiKit.color(ctx, R.color.line));
                    commandBox.addView(div);
                }
                commandBox.addView(UiKit.sectionLabel(ctx, titles.get(i)));
                List<Terminal.Command> list = buckets.get(i);
                for (int j = 0; j < list.size(); j++) {
                    // Rows within a group are separated the same way, but with 10 dp above and
                    // below.
                    if (j > 0) {
                        View d = new View(ctx);
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.MATCH_PARENT,
                                Math.max(1, UiKit.dp(ctx, 1)));
                        lp.topMargin = UiKit.dp(ctx, 10); lp.bottomMargin = UiKit.dp(ctx, 10);
                        d.setLayoutParams(lp); d.setBackgroundColor(UiKit.color(ctx, R.color.line));
                        commandBox.addView(d);
                    }
                    commandBox.addView(commandRow(list.get(j)));
                }
            }
        }
    }
}
