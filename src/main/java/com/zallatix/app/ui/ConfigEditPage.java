package com.zallatix.app.ui;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.zallatix.app.R;
import com.zallatix.app.core.ConfigEditor;
import com.zallatix.app.core.T;

/**
 * 直接编辑 libfrida-gadget.config.so 原文的页面。
 *
 * <p>只产出文本，本页只通过 {@link Listener} 发出意图。语法校验见 {@link ConfigEditor}。</p>
 */
public class ConfigEditPage {

    /**
     * The page only emits intents. onSave and onExportRequest receive text only after
     * ConfigEditor.check has passed at click time.
     */
    public interface Listener {
        /** 用户点了返回 */
        void onBackRequest();

        /** 校验通过后保存 */
        void onSave(String config);

        /** 请求从文件导入配置 */
        void onImportRequest();

        /** 校验通过后请求把当前内容导出到文件 */
        void onExportRequest(String currentText);

        /**
         * 「恢复为设置页控件生成的配置」时调用。
         * @return 根据设置页控件生成的配置文本，本页直接载入。
         */
        String onResetRequest();
    }

    private final Context ctx;
    private final Listener listener;

    private EditText input;
    private TextView lineNumbers;
    private TextView statusText;
    private LinearLayout statusRow;
    private ScrollView scroller;

    /** 进入页面时载入的初始文本，用来判断"有没有未保存修改" */
    private String initialText = "";

    /**
     * The listener may be null. Every callback site checks for null, so a null listener turns
     * back, import, export, save and reset into no-ops.
     */
    public ConfigEditPage(Context ctx, Listener listener) {
        this.ctx = ctx;
        this.listener = listener;
    }

    /**
     * This must run before any other method. The views are assigned here, and text(), setText(),
     * refreshLineNumbers() and showStatus() return early or yield "" while they are still null. A
     * null argument loads as "", and that string becomes the isDirty baseline.
     */
    public View build(String initialConfigOrNull) {
        initialText = initialConfigOrNull == null ? "" : initialConfigOrNull;
        ScrollView scroll = UiKit.scrollPage(ctx);
        LinearLayout root = UiKit.column(ctx);
        scroll.addView(root);

        root.addView(buildIntroCard());

        LinearLayout card = UiKit.card(ctx);
        card.addView(UiKit.sectionLabel(ctx, T.tr("配置内容")));

        /* 状态行：显示校验通过或出错位置 */
        statusRow = UiKit.row(ctx);
        statusRow.setPadding(0, UiKit.dp(ctx, 4), 0, UiKit.dp(ctx, 8));
        statusText = UiKit.caption(ctx, "");
        statusRow.addView(statusText);
        card.addView(statusRow);

        card.addView(buildEditorBox());
        card.addView(UiKit.caption(ctx, T.tr("上方文本框里写的就是最终会写进 lib/<abi>/libfrida-gadget.config.so 的内容。")
                + T.tr("语法错误会在保存时被拦住，并标出出错的行列。")));

        card.addView(UiKit.divider(ctx));

        card.addView(buildActions());
        root.addView(card);

        root.addView(buildHelpCard());

        /* 初始化时就校验一次，让提示立刻对上当前文本 */
        input.setText(initialText);
        input.setSelection(0);
        refreshLineNumbers();
        validate();
        return scroll;
    }

    private LinearLayout buildIntroCard() {
        LinearLayout c = UiKit.card(ctx);
        Button back = UiKit.ghostButton(ctx, T.tr("← 返回"));
        back.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (listener != null) listener.onBackRequest();
        }});
        c.addView(back);
        c.addView(UiKit.sectionLabel(ctx, T.tr("手写 config.so")));
        c.addView(UiKit.body(ctx, T.tr("这里可以直接编辑 gadget 的配置原文，用来写设置页控件没暴露的字段")
                + T.tr("（比如 realm、thread_suspend 这类）。")));
        c.addView(UiKit.caption(ctx, T.tr("注意：设置页的控件优先。回到设置页改动任何一项控件，")
                + T.tr("都会覆盖掉这里手写的内容——覆盖前会先问一次。")));
        return c;
    }

    /** 等宽字体的多行输入框，不换行、横向滚动——配置 JSON 自己带缩进，不该被自动折行破坏。 */
    private HorizontalScrollView buildEditorBox() {
        HorizontalScrollView hscroll = new HorizontalScrollView(ctx);
        hscroll.setHorizontalScrollBarEnabled(false);

        LinearLayout row = UiKit.row(ctx);
        row.setGravity(Gravity.TOP);
        row.setBackgroundResource(R.drawable.bg_code);

        /* 左侧行号栏：高度靠 setLineSpacing 与右侧输入框逐行对齐（见 refreshLineNumbers 的注释） */
        lineNumbers = new TextView(ctx);
        // Text size, typeface, line spacing, font padding and vertical padding must stay identical
        // to the input's. Otherwise the numbers drift away from their lines.
        lineNumbers.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiKit.dim(ctx, R.dimen.fs_mono));
        lineNumbers.setTypeface(Typeface.MONOSPACE);
        lineNumbers.setTextColor(UiKit.color(ctx, R.color.text_muted));
        lineNumbers.setGravity(Gravity.END);
        lineNumbers.setLineSpacing(0f, 1.45f);
        lineNumbers.setPadding(UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 8), UiKit.dp(ctx, 12));
        lineNumbers.setIncludeFontPadding(false);
        row.addView(lineNumbers);

        View sep = new View(ctx);
        sep.setBackgroundColor(UiKit.color(ctx, R.color.code_text));
        sep.setAlpha(0.18f);
        // Math.max keeps the separator at least 1px wide, even if the 1dp conversion rounds down
        // to 0.
        LinearLayout.LayoutParams sepLp = new LinearLayout.LayoutParams(
                Math.max(1, UiKit.dp(ctx, 1)), ViewGroup.LayoutParams.MATCH_PARENT);
        sep.setLayoutParams(sepLp);
        row.addView(sep);

        input = new EditText(ctx);
        input.setBackground(null);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiKit.dim(ctx, R.dimen.fs_mono));
        input.setTypeface(Typeface.MONOSPACE);
        input.setTextColor(UiKit.color(ctx, R.color.code_text));
        input.setHintTextColor(UiKit.color(ctx, R.color.text_muted));
        input.setHint("{\n  \"interaction\": {\n    \"type\": \"listen\"\n  }\n}");
        input.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_MULTI_LINE
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setGravity(Gravity.TOP | Gravity.START);
        input.setLineSpacing(0f, 1.45f);
        input.setPadding(UiKit.dp(ctx, 10), UiKit.dp(ctx, 12), UiKit.dp(ctx, 14), UiKit.dp(ctx, 12));
        input.setIncludeFontPadding(false);
        /* 关键：不换行 + 横向可滚，配置原文的换行/缩进原样呈现，不被布局二次折行打乱 */
        input.setHorizontallyScrolling(true);
        // The box keeps a 12-line minimum height, but the gutter only shows numbers for lines that
        // exist. Short text leaves a blank gutter below.
        input.setMinLines(12);
        LinearLayout.LayoutParams inLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(inLp);
        // Every edit, including programmatic setText, recounts lines and runs a full syntax check,
        // so the cost grows with text length.
        input.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                refreshLineNumbers();
                validate();
            }
        });
        row.addView(input);

        hscroll.addView(row);
        return hscroll;
    }

    private LinearLayout buildActions() {
        LinearLayout col = UiKit.column(ctx);

        LinearLayout row1 = UiKit.row(ctx);
        Button fmt = UiKit.smallSecondary(ctx, T.tr("格式化"));
        fmt.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            doFormat();
        }});
        row1.addView(fmt);
        Button reset = UiKit.smallSecondary(ctx, T.tr("恢复为控件配置"));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.leftMargin = UiKit.dp(ctx, 8);
        reset.setLayoutParams(lp);
        reset.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            doReset();
        }});
        row1.addView(reset);
        col.addView(row1);

        LinearLayout row2 = UiKit.row(ctx);
        row2.setPadding(0, UiKit.dp(ctx, 8), 0, 0);
        Button imp = UiKit.smallSecondary(ctx, T.tr("从文件导入"));
        imp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            if (listener != null) listener.onImportRequest();
        }});
        row2.addView(imp);
        Button exp = UiKit.smallSecondary(ctx, T.tr("导出到文件"));
        LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp2.leftMargin = UiKit.dp(ctx, 8);
        exp.setLayoutParams(lp2);
        exp.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            // The text is checked again at click time. The status line is not relied on, and
            // invalid text never reaches onExportRequest.
            String text = text();
            ConfigEditor.Result r = ConfigEditor.check(text);
            if (!r.ok) {
                showStatus(r);
                toast(T.tr("配置有语法错误，先修好再导出"));
                return;
            }
            if (listener != null) listener.onExportRequest(text);
        }});
        row2.addView(exp);
        col.addView(row2);

        Button save = UiKit.primaryButton(ctx, T.tr("保存并用于注入"));
        LinearLayout.LayoutParams lp3 = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp3.topMargin = UiKit.dp(ctx, 12);
        save.setLayoutParams(lp3);
        save.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View v) {
            doSave();
        }});
        col.addView(save);

        return col;
    }

    private LinearLayout buildHelpCard() {
        LinearLayout c = UiKit.card(ctx);
        c.addView(UiKit.sectionLabel(ctx, T.tr("可写的字段")));
        c.addView(UiKit.caption(ctx, T.tr("下面这些是 gadget 认识、但设置页没做成控件的字段，直接手写即可：")));
        LinearLayout code = UiKit.codeBlock(ctx);
        code.addView(UiKit.codeText(ctx,
                "type listen|connect|script|script-dir\n"
                + "on_load resume|wait (listen only)\n"
                + "on_port fail|pick-next (listen only)\n"
                + "on_change ignore|reload|rescan\n"
                + "runtime qjs|v8\n"
                + "teardown minimal|full\n"
                + "code_sign optional|required"));
        c.addView(code);
        c.addView(UiKit.caption(ctx, T.tr("字段名写错不会报错——gadget 会忽略它，表现为「改了没生效」。")
                + T.tr("所以从上面这份清单里复制字段名，比手敲可靠。")));
        return c;
    }

    /* ======================= 行为 ======================= */

    public String text() {
        // This returns "" before build has run.
        return input == null ? "" : input.getText().toString();
    }

    /** 把新内容载入编辑器，光标回到开头。 */
    public void setText(String text) {
        // This is a no-op before build. It does not touch initialText, so loading format, reset or
        // import results makes the page dirty unless they equal the initial text.
        if (input == null) return;
        input.setText(text == null ? "" : text);
        input.setSelection(0);
    }

    /**
     * 行号列和输入框用同样的字号与行距（1.45x）逐行对齐；输入框不折行
     * （horizontallyScrolling），一行内容就是一个逻辑行，不存在折行错位。
     */
    public void refreshLineNumbers() {
        if (lineNumbers == null || input == null) return;
        int lines = ConfigEditor.lineCount(input.getText().toString());
        StringBuilder sb = new StringBuilder();
        // No newline follows the last number, so the gutter has exactly lineCount lines. A count
        // of 0 leaves it empty.
        for (int i = 1; i <= lines; i++) {
            sb.append(i);
            if (i < lines) sb.append('\n');
        }
        lineNumbers.setText(sb.toString());
    }

    public void validate() {
        showStatus(ConfigEditor.check(text()));
    }

    private void showStatus(ConfigEditor.Result r) {
        if (statusText == null) return;
        if (r.ok) {
            statusText.setText(T.tr("语法正确，可以保存"));
            statusText.setTextColor(UiKit.color(ctx, R.color.ok_text));
        } else {
            statusText.setText(r.describe());
            statusText.setTextColor(UiKit.color(ctx, R.color.err_text));
        }
    }

    private void doFormat() {
        String text = text();
        // Blank or whitespace-only text gets its own toast instead of a syntax error.
        if (text.trim().isEmpty()) {
            toast(T.tr("还没有内容可格式化"));
            return;
        }
        ConfigEditor.Result r = ConfigEditor.check(text);
        if (!r.ok) {
            showStatus(r);
            toast(T.tr("先修好语法错误再格式化"));
            return;
        }
        String formatted = ConfigEditor.format(text);
        // This skips setText when nothing changed, so the cursor is not reset to position 0 and no
        // extra validation runs.
        if (formatted.equals(text)) {
            toast(T.tr("已经是规范格式"));
            return;
        }
        setText(formatted);
        toast(T.tr("已格式化"));
    }

    private void doReset() {
        // Reset replaces the current edits without asking. A null return from onResetRequest loads
        // as "".
        if (listener == null) return;
        String fromControls = listener.onResetRequest();
        setText(fromControls);
        toast(T.tr("已恢复为设置页控件生成的配置"));
    }

    /**
     * Invalid text never reaches onSave. The status line and the dialog both show the error
     * position. initialText is not updated here, so isDirty still compares against the text loaded
     * at build.
     */
    private void doSave() {
        String text = text();
        ConfigEditor.Result r = ConfigEditor.check(text);
        if (!r.ok) {
            showStatus(r);
            new AlertDialog.Builder(ctx)
                    .setTitle(T.tr("配置有语法错误"))
                    .setMessage(r.describeWithHint())
                    .setPositiveButton(T.tr("知道了"), null)
                    .show();
            return;
        }
        if (listener != null) listener.onSave(text);
    }

    /** 是否还有没保存的修改。 */
    public boolean isDirty() {
        // Dirty means the current text differs from what build loaded. Format or reset back to
        // identical text counts as clean.
        return !text().equals(initialText);
    }

    private void toast(String msg) {
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
    }
}
