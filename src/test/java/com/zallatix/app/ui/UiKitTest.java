/*
 * Checks the UiKit view factories and helpers against a real Robolectric Activity: colours and
 * backgrounds taken from app resources, field child counts, ChoiceGroup selection, the
 * row-wrapping and overflow-line calculations, the relative time text and LogView. The
 * row-wrapping and overflow helpers take plain strings and widths, so the first half of that test
 * needs no views. The tags helper flattens a ChoiceGroup's rows in display order so that indices
 * match the choice list.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zallatix.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UiKitTest {

    private final Activity a = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void widgetsTakeTheAppResources() {
        LinearLayout card = UiKit.card(a);
        assertNotNull(card.getBackground());
        Button primary = UiKit.primaryButton(a, "保存");
        assertEquals("保存", primary.getText().toString());
        // The primary button uses opaque white text; the small secondary button's text colour is
        // checked against a fixed ARGB literal.
        assertEquals(0xFFFFFFFF, primary.getCurrentTextColor());
        assertEquals(0xFF2F9E44, UiKit.smallSecondary(a, "复制").getCurrentTextColor());
        EditText input = UiKit.editText(a, "", "host");
        LinearLayout field = UiKit.field(a, "地址", input, "提示");
        // With a non-empty hint a field has three children: label, input and hint. An empty hint
        // drops the hint view, leaving two.
        assertEquals(3, field.getChildCount());
        assertEquals(UiKit.color(a, R.color.text_primary), input.getCurrentTextColor());
        assertEquals(2, UiKit.field(a, "地址", UiKit.editText(a, "", ""), "").getChildCount());
        assertEquals(UiKit.color(a, R.color.line),
                ((ColorDrawable) UiKit.divider(a).getBackground()).getColor());
    }

    @Test
    public void choiceGroupShowsSelectionAndCallsBackOnTapOnly() {
        List<String> picks = new ArrayList<>();
        UiKit.ChoiceGroup g = UiKit.choiceGroup(a, Arrays.asList("arm64-v8a", "armeabi-v7a", "x86_64"), 2,
                (i, v) -> picks.add(i + ":" + v));
        List<TextView> tags = tags(g);
        assertEquals(2, g.selectedIndex());
        assertTrue(UiKit.isToggleSelected(tags.get(2)));
        assertFalse(UiKit.isToggleSelected(tags.get(0)));

        tags.get(0).performClick();
        tags.get(0).performClick();
        // The first tap selects tag 0 and calls back once. Tapping the tag that is already
        // selected does not call back again.
        assertEquals(Arrays.asList("0:arm64-v8a"), picks);
        assertTrue(UiKit.isToggleSelected(tags.get(0)));
        assertFalse(UiKit.isToggleSelected(tags.get(2)));

        g.select(a, 1);
        // select moves the selection without calling back. Index 7 is out of range, so it is
        // ignored and index 1 stays selected.
        g.select(a, 7);
        assertEquals(1, g.selectedIndex());
        assertTrue(UiKit.isToggleSelected(tags.get(1)));
        assertEquals(1, picks.size());
    }

    private static List<TextView> tags(UiKit.ChoiceGroup g) {
        List<TextView> out = new ArrayList<>();
        // ChoiceGroup lays its tags out in rows inside root, so this walks each row's children in
        // turn.
        for (int r = 0; r < g.root.getChildCount(); r++) {
            LinearLayout row = (LinearLayout) g.root.getChildAt(r);
            for (int k = 0; k < row.getChildCount(); k++) out.add((TextView) row.getChildAt(k));
        }
        return out;
    }

    @Test
    public void layoutRowsWrapsAndFindsOverflow() {
        List<String> four = Arrays.asList("abcdefg", "abcdefg", "abcdefg", "abcdefg");
        // Four 7-character labels at width 288 fill three slots in the first row and wrap the
        // fourth. Width 0 produces the same rows as 288.
        assertEquals(Arrays.asList(Arrays.asList(0, 1, 2), Arrays.asList(3)), UiKit.layoutRows(four, 288));
        assertEquals(UiKit.layoutRows(four, 288), UiKit.layoutRows(four, 0));
        String wide = "0123456789012345678901234567890123456789012345678901234567890";
        assertEquals(Arrays.asList(Arrays.asList(0), Arrays.asList(1)),
                UiKit.layoutRows(Arrays.asList(wide, "a"), 100));
        assertTrue(UiKit.layoutRows(new ArrayList<>(), 288).isEmpty());

        String line39 = "012345678901234567890123456789012345678";
        assertEquals(Arrays.asList(1, 3),
                UiKit.findOverflowLines("short\n" + line39 + "\n   \n" + line39 + "\n" + line39.substring(1)));
        assertEquals(Arrays.asList(0), UiKit.findOverflowLines("中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文中文"));
    }

    @Test
    public void agoTextBands() {
        long now = System.currentTimeMillis();
        // A timestamp of 0 gives an empty string. 119 s gives 1 minute and 90 min gives 1 hour, so
        // partial units are floored. Past about a month, the result is a yyyy-MM-dd date.
        assertEquals("", UiKit.agoText(0));
        assertEquals("刚刚", UiKit.agoText(now - 5_000));
        assertEquals("1 分钟前", UiKit.agoText(now - 119_000));
        assertEquals("1 小时前", UiKit.agoText(now - 90 * 60_000L));
        assertEquals("3 天前", UiKit.agoText(now - 3 * 86_400_000L - 1000));
        assertTrue(UiKit.agoText(now - 40 * 86_400_000L).matches("\\d{4}-\\d{2}-\\d{2}"));
    }

    @Test
    public void logViewAppendsAndClears() {
        UiKit.LogView log = UiKit.logView(a, 120);
        log.append("第一行\n");
        log.append("第二行\n");
        // Appended chunks are joined exactly as given, newlines included, and clear empties the
        // text.
        assertEquals("第一行\n第二行\n", log.getText());
        log.clear();
        assertEquals("", log.getText());
    }
}
