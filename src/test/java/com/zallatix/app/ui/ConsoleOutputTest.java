/*
 * Unit-tests the static ConsoleOutput helpers on plain JVM lists with no Android runtime:
 * capLine's truncation marker and the two routines that drop old lines until the total character
 * count fits a budget.
 */
package com.zallatix.app.ui;

import static org.junit.Assert.*;

import org.junit.Test;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ConsoleOutputTest {

    @Test
    public void capLineMarksLongLines() {
        String s = new String(new char[5000]).replace('\0', 'x');
        String capped = ConsoleOutput.capLine(s);
        // A 5000-character line keeps its first LINE_CAP characters, followed by a marker that
        // records the original length of 5000.
        assertTrue(capped.startsWith(s.substring(0, ConsoleOutput.LINE_CAP) + " …[已截断，共 5000 字符]"));
        assertEquals(ConsoleOutput.LINE_CAP + " …[已截断，共 5000 字符]".length(), capped.length());
        assertEquals("short", ConsoleOutput.capLine("short"));
        // A null input gives an empty string rather than throwing.
        assertEquals("", ConsoleOutput.capLine(null));
    }

    @Test
    public void trimRules() {
        List<String> list = new ArrayList<>(Arrays.asList("aa", "bb", "cc", "dd", "ee"));
        // Five two-character lines total 10, which is over 6. Dropping the older two leaves 6
        // characters and returns true. A second call has nothing to drop and returns false.
        assertTrue(ConsoleOutput.trimHalvesToFit(list, 6));
        assertEquals(Arrays.asList("cc", "dd", "ee"), list);
        assertFalse(ConsoleOutput.trimHalvesToFit(list, 6));
        List<String> one = new ArrayList<>(Arrays.asList("toolong"));
        // A single line that is already over budget is removed, leaving an empty list.
        assertTrue(ConsoleOutput.trimHalvesToFit(one, 3));
        assertTrue(one.isEmpty());

        ArrayDeque<String> q = new ArrayDeque<>(Arrays.asList("aaaa", "bb", "cc"));
        // The queue is trimmed from the head: 8 characters is over 5, and dropping "aaaa" leaves
        // 4.
        assertTrue(ConsoleOutput.trimFrontToFit(q, 5));
        assertEquals(Arrays.asList("bb", "cc"), new ArrayList<>(q));
        assertFalse(ConsoleOutput.trimFrontToFit(q, 5));
    }
}
