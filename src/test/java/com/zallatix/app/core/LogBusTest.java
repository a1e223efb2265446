package com.zallatix.app.core;

import static org.junit.Assert.*;

import com.zallatix.app.ui.ConsoleOutput;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class LogBusTest {

    @Test
    public void keepsCapsTrimsAndTellsListeners() {
        LogBus bus = LogBus.get();
        List<LogBus.Entry> heard = new ArrayList<>();
        LogBus.Listener l = heard::add;
        bus.addListener(l);
        try {
            bus.info("终端", "hello");
            bus.warn("下载", "careful");
            String big = new String(new char[5000]).replace('\0', 'x');
            bus.err("下载", big);
            assertEquals(3, heard.size());
            assertEquals("I", heard.get(0).level);
            assertEquals("终端", heard.get(0).tag);
            assertEquals("W", heard.get(1).level);
            assertEquals("E", heard.get(2).level);
            assertEquals(ConsoleOutput.capLine(big), heard.get(2).msg);
            assertTrue(heard.get(2).toString().contains("[下载] xxx"));
            List<LogBus.Entry> snap = bus.snapshot();
            assertSame(heard.get(2), snap.get(snap.size() - 1));

            for (int i = 0; i < LogBus.MAX_CHARS / 1000; i++) bus.info("t", big);
            snap = bus.snapshot();
            assertTrue(ConsoleOutput.totalChars(snap) <= LogBus.MAX_CHARS);
            assertFalse(snap.contains(heard.get(0)));
        } finally {
            bus.removeListener(l);
        }
        int before = heard.size();
        bus.info("t", "after");
        assertEquals(before, heard.size());
    }
}
