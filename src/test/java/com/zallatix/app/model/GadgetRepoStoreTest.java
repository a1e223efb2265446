/*
 * Checks how GadgetRepoStore keeps repository sources and how GadgetRepo validates specs and reads
 * ABIs from asset names, using Robolectric's application context. The first test disables and
 * removes built-in entries, then adds and edits a user source. It then builds a second store on
 * the same context to prove that every change was persisted and is read back in the same order.
 * The second test only calls GadgetRepo's validation and name-parsing methods, with tables of
 * names and expected results.
 */
package com.zallatix.app.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GadgetRepoStoreTest {

    /**
     * Adds " off" to the id of each disabled entry, so one list comparison checks both the order
     * and the enabled state.
     */
    private static List<String> ids(List<GadgetRepo> repos) {
        List<String> out = new ArrayList<>();
        for (GadgetRepo r : repos) out.add(r.repoId + (r.enabled ? "" : " off"));
        return out;
    }

    @Test
    public void builtinOverridesAndUserSources() {
        GadgetRepoStore store = new GadgetRepoStore(RuntimeEnvironment.getApplication());
        store.setEnabled("builtin-rusda", false);
        store.setEnabled(GadgetRepo.ID_OFFICIAL, false);
        assertFalse(store.remove(GadgetRepo.ID_OFFICIAL));
        // Removing a built-in id returns true only the first time. The entry is then missing from
        // list().
        assertTrue(store.remove("builtin-phantom"));
        assertFalse(store.remove("builtin-phantom"));
        assertEquals(Arrays.asList("official", "builtin-rusda off"), ids(store.list()));
        // pickerRepos() leaves out disabled entries, so the disabled builtin-rusda is absent here
        // but present in list().
        assertEquals(Arrays.asList("official"), ids(store.pickerRepos()));
        store.setEnabled("builtin-rusda", true);

        GadgetRepo mine = new GadgetRepo();
        mine.name = "mine";
        mine.kind = GadgetRepo.KIND_MANIFEST;
        mine.spec = "https://example.invalid/a.json";
        // add() assigns repoId, which is used later to find and remove the entry. update() then
        // replaces its spec and enabled flag.
        store.add(mine);
        mine.spec = "https://example.invalid/b.json";
        mine.enabled = false;
        store.update(mine);

        // A fresh store on the same context must return the saved state: built-ins first, then the
        // user source, with its last spec and disabled flag.
        GadgetRepoStore reread = new GadgetRepoStore(RuntimeEnvironment.getApplication());
        assertEquals(Arrays.asList("official", "builtin-rusda", mine.repoId + " off"), ids(reread.list()));
        GadgetRepo back = reread.list().get(2);
        assertEquals(GadgetRepo.KIND_MANIFEST, back.kind);
        assertEquals("https://example.invalid/b.json", back.spec);
        assertFalse(back.builtin);
        assertEquals(Arrays.asList("official", "builtin-rusda"), ids(reread.pickerRepos()));
        assertTrue(reread.remove(mine.repoId));
        assertEquals(Arrays.asList("official", "builtin-rusda"), ids(reread.list()));
    }

    @Test
    public void specChecksAndAssetAbis() {
        GadgetRepo r = new GadgetRepo();
        // A newly constructed repo passes validation with its default kind and spec.
        assertTrue(r.isSpecValid());
        r.kind = GadgetRepo.KIND_GITHUB;
        r.spec = "frida/frida";
        assertTrue(r.isSpecValid());
        // A GitHub spec must be exactly owner/repo: a single slash, no spaces and neither part
        // empty.
        for (String bad : new String[]{"a/b/c", "a / b", "/repo", "frida"}) {
            r.spec = bad;
            assertFalse(bad, r.isSpecValid());
        }
        r.kind = GadgetRepo.KIND_MANIFEST;
        r.spec = "https://h/m.json";
        assertTrue(r.isSpecValid());
        r.spec = "ftp://h/m.json";
        assertFalse(r.isSpecValid());
        // An unknown kind fails validation, even though the spec alone would be acceptable.
        r.kind = "other";
        assertFalse(r.isSpecValid());

        // Gadget names give an ABI only for an android asset ending in .so plus a compression
        // suffix, or for a plain libgadget .so. Checksum files and other platforms give "".
        String[][] gadget = {
                {"frida-gadget-16.1.4-android-arm64.so.xz", "arm64-v8a"},
                {"frida-gadget-16.1.4-android-arm.so.xz", "armeabi-v7a"},
                {"frida-gadget-16.1.4-android-x86_64.so.gz", "x86_64"},
                {"libgadget-x86.so", "x86"},
                {"frida-gadget-16.1.4-android-arm64.so.sha256", ""},
                {"frida-gadget-16.1.4-ios-universal.dylib.xz", ""}};
        // The asset name is used as the assertion message, so a failing row identifies itself.
        for (String[] c : gadget) assertEquals(c[0], c[1], GadgetRepo.parseAssetAbi(c[0]));

        // Server names need a version, "android", an arch and no ".so". Unversioned, checksum,
        // non-android and gadget names give "".
        String[][] server = {
                {"frida-server-16.1.4-android-arm64.xz", "arm64-v8a"},
                {"frida-server-16.1.4-android-x86_64.xz", "x86_64"},
                {"hluda-server-16.1.4-android-arm.gz", "armeabi-v7a"},
                {"frida-server-17.0.0-android-x86", "x86"},
                {"frida-server-16.1.4-linux-x86_64.xz", ""},
                {"frida-server-16.1.4-android-arm64.sha256", ""},
                {"frida-server-android-arm64.xz", ""},
                {"frida-server-16.1.4-android-arm64.so.xz", ""},
                {"frida-gadget-16.1.4-android-arm64.xz", ""}};
        for (String[] c : server) assertEquals(c[0], c[1], GadgetRepo.parseServerAssetAbi(c[0]));
    }
}
