/*
 * Tests AiChannelConfigManager's default-channel rules, persistence, validation, sort order and
 * JSON import and export. Given an application context, the manager persists state that a second
 * instance built on the same context reads back. Given a null context, it works purely in memory.
 * The channel helper only wraps the three-argument constructor.
 */
package com.zenvara.syskit.ai;

import static org.junit.Assert.*;

import android.content.Context;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AiChannelConfigManagerTest {

    private static AiChannelConfig channel(String name, String url, String key) {
        return new AiChannelConfig(name, url, key);
    }

    @Test
    public void channelsKeepOneDefaultAndPersist() {
        Context ctx = RuntimeEnvironment.getApplication();
        AiChannelConfigManager mgr = new AiChannelConfigManager(ctx);
        // A channel with no API key never becomes default. The first keyed channel added does, and
        // later channels stay non-default.
        AiChannelConfig noKey = mgr.add(channel("noKey", "http://127.0.0.1:1/v1", ""));
        AiChannelConfig a = mgr.add(channel("a", "http://127.0.0.1:1/v1/", "ka"));
        AiChannelConfig b = mgr.add(channel("b", "http://127.0.0.1:2/v1", "kb"));
        assertFalse(noKey.isDefault());
        assertSame(a, mgr.getDefault());
        // getDefaultConfig hands out the base URL with its trailing slash removed.
        assertEquals("http://127.0.0.1:1/v1", mgr.getDefaultConfig().baseUrl);
        assertFalse(b.isDefault());

        b.setModel("m-b");
        b.setTransport(AiChannelConfig.TRANSPORT_SSE);
        b.setHeaders("{\"X-A\":\"1\"}");
        b.setEnabled(false);
        assertTrue(mgr.update(b));
        String saved = mgr.toJson();
        // A fresh manager on the same context reproduces the same JSON, so the add and update
        // calls were written through.
        assertEquals(saved, new AiChannelConfigManager(ctx).toJson());

        assertTrue(mgr.remove(a.getId()));
        // Removing the default moves the default to b, the only keyed channel left, even though b
        // is disabled.
        assertSame(b, mgr.getDefault());
        AiChannelConfig c = mgr.add(channel("c", "https://127.0.0.1:3", "kc"));
        // setDefault refuses a keyless channel and returns false. Afterwards exactly one channel
        // is flagged default.
        assertFalse(mgr.setDefault(noKey.getId()));
        assertTrue(mgr.setDefault(c.getId()));
        int defaults = 0;
        for (AiChannelConfig x : mgr.getAll()) if (x.isDefault()) defaults++;
        assertEquals(1, defaults);
        assertSame(c, mgr.getDefault());
    }

    @Test
    public void validateRejectsAndAddsNothing() {
        AiChannelConfigManager mgr = new AiChannelConfigManager(null);
        // Checks run in order: blank URL, then the http or https scheme, then blank key. A failure
        // returns its message and adds nothing; success returns null. Spaces around the URL do not
        // trip the scheme check.
        assertEquals("通道地址不能为空", mgr.validateAndAdd(channel("x", " ", "k")));
        assertEquals("通道地址必须以 http:// 或 https:// 开头", mgr.validateAndAdd(channel("x", "ftp://h", "k")));
        assertEquals("API 密钥不能为空", mgr.validateAndAdd(channel("x", "https://h", " ")));
        assertEquals(0, mgr.size());
        assertNull(mgr.validateAndAdd(channel("x", " https://h ", "k")));
        assertEquals(1, mgr.size());
    }

    @Test
    public void exportImportAndSortOrder() {
        AiChannelConfigManager mgr = new AiChannelConfigManager(null);
        AiChannelConfig first = mgr.add(channel("first", "https://127.0.0.1:1", "k1"));
        AiChannelConfig old = mgr.add(channel("old", "https://127.0.0.1:2", "k2"));
        AiChannelConfig recent = mgr.add(channel("recent", "https://127.0.0.1:3", "k3"));
        first.setUpdatedAt(1);
        old.setUpdatedAt(2);
        recent.setUpdatedAt(3);
        // The default channel (first) comes first. The rest follow newest updatedAt first: recent
        // (3) before old (2).
        List<AiChannelConfig> sorted = mgr.getAllSorted();
        assertSame(first, sorted.get(0));
        assertSame(recent, sorted.get(1));
        assertSame(old, sorted.get(2));

        String json = mgr.toJson();
        AiChannelConfigManager imported = new AiChannelConfigManager(null);
        assertTrue(imported.loadFromJson(json));
        // Loading the exported JSON reproduces it exactly and keeps the default channel, matched
        // by id.
        assertEquals(json, imported.toJson());
        assertEquals(first.getId(), imported.getDefault().getId());
        // Truncated JSON makes loadFromJson return false and leaves the previously loaded channels
        // untouched.
        assertFalse(imported.loadFromJson("[{\"name\":"));
        assertEquals(json, imported.toJson());
    }
}
