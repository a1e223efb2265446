/*
 * Drives ConfigEditPage inside a Robolectric activity, checking the validation status line, the
 * line-number gutter, whether save and export are blocked, formatting, reset and the dirty flag.
 * open builds the page with a listener that records each callback as a string in calls, in the
 * order the callbacks arrive. It then installs the page as the content view and caches the root
 * and the editor field. find and click search that cached root, so every test must call open
 * before clicking or reading input.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ConfigEditPageTest {

    /**
     * Key "b" comes before "a" and the value holds a slash, so the formatting test can show that
     * key order is kept and that "/" is not escaped.
     */
    static final String VALID = "{\"b\":\"x/y\",\"a\":1}";
    static final String BROKEN = "{\n  \"a\": 1\n  \"b\": 2\n}";

    final List<String> calls = new ArrayList<>();
    View root;
    EditText input;

    ConfigEditPage open(String initial) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        ConfigEditPage page = new ConfigEditPage(activity, new ConfigEditPage.Listener() {
            public void onBackRequest() { calls.add("back"); }
            public void onSave(String config) { calls.add("save " + config); }
            public void onImportRequest() { calls.add("import"); }
            public void onExportRequest(String text) { calls.add("export " + text); }
            public String onResetRequest() { calls.add("reset"); return VALID; }
        });
        root = page.build(initial);
        activity.setContentView(root);
        // The first EditText found depth-first is the editor; the gutter is read later as the
        // first child of the editor's parent.
        input = (EditText) find(root, EditText.class, null);
        return page;
    }

    /**
     * Searches depth-first and returns the first match. When text is non-null, type must be
     * TextView or a subclass, because the match casts to TextView.
     */
    static View find(View v, Class<?> type, String text) {
        if (type.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString()))) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View hit = find(((ViewGroup) v).getChildAt(i), type, text);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    void click(String label) {
        // If no view has this exact label, find returns null and the call throws, which fails the
        // test.
        find(root, TextView.class, label).performClick();
    }

    @Test
    public void statusAndGutterFollowTheText() {
        open("{\n  \"a\": 1\n}");
        TextView status = (TextView) find(root, TextView.class, "语法正确，可以保存");
        TextView gutter = (TextView) ((ViewGroup) input.getParent()).getChildAt(0);
        assertNotNull(status);
        // Three lines of text give the gutter "1\n2\n3". Setting BROKEN with no click updates both
        // the status line and the gutter, which then has four rows.
        assertEquals("1\n2\n3", gutter.getText().toString());

        input.setText(BROKEN);
        assertEquals("第 3 行第 3 列：Unterminated object", status.getText().toString());
        assertEquals("1\n2\n3\n4", gutter.getText().toString());
    }

    @Test
    public void saveAndExportOnlyPassValidText() {
        open(BROKEN);
        click("保存并用于注入");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // The dialog message starts with the same line and column text as the status line,
        // followed by a hint paragraph.
        assertTrue(message, message.startsWith("第 3 行第 3 列：Unterminated object\n常见原因"));
        click("导出到文件");
        assertEquals("配置有语法错误，先修好再导出", ShadowToast.getTextOfLatestToast());
        // Neither the broken save nor the broken export reached the listener.
        assertTrue(calls.isEmpty());

        input.setText(VALID);
        click("保存并用于注入");
        click("导出到文件");
        click("← 返回");
        click("从文件导入");
        // With valid text, each button reaches the listener exactly once, in click order.
        assertEquals(List.of("save " + VALID, "export " + VALID, "back", "import"), calls);
    }

    @Test
    public void formatResetAndDirty() {
        ConfigEditPage page = open("{}");
        assertFalse(page.isDirty());
        click("恢复为控件配置");
        assertEquals(VALID, page.text());
        assertEquals(List.of("reset"), calls);
        // The reset text comes from the listener's return value and counts as an edit.
        assertTrue(page.isDirty());

        click("格式化");
        // Formatting uses a two-space indent, puts one member on each line, keeps key order and
        // leaves "x/y" as written.
        assertEquals("{\n  \"b\": \"x/y\",\n  \"a\": 1\n}", page.text());
        click("格式化");
        // Formatting text that is already formatted leaves it unchanged and only shows a toast.
        assertEquals("已经是规范格式", ShadowToast.getTextOfLatestToast());

        page.setText("{}");
        // Once setText puts the opening text back, the page reports itself clean again.
        assertFalse(page.isDirty());
    }
}
