/*
 * Opens FilePicker on a temporary cache folder and checks both its listing and its result. Given a
 * file as the start path, the picker lists that file's folder: the parent entry, then subfolders,
 * then files matching the extension filter. Clicking a file finishes with RESULT_OK, its absolute
 * path and the caller key sent in.
 */
package com.valsano.perfectplayer.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {
    @Test
    public void listsParentFoldersThenFilteredFilesAndReturnsThePick() throws Exception {
        // The folder holds a subfolder, one .m3u file and one .txt file, so the filter has
        // something to drop.
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick");
        new File(dir, "sub").mkdirs();
        new File(dir, "b.m3u").createNewFile();
        new File(dir, "a.txt").createNewFile();
        // startDir points at a file, yet the listing shows its folder, and selectDir false lets a
        // file be chosen.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FilePicker.class)
                .putExtra("startDir", new File(dir, "b.m3u").getPath())
                .putExtra("selectDir", false).putExtra("filterExt", ".m3u").putExtra("caller", "pref_key_playlist_2");
        FilePicker picker = Robolectric.buildActivity(FilePicker.class, intent).setup().get();
        ListView list = picker.getListView();
        // Three entries: a.txt is filtered out, and folders appear in brackets before files.
        assertEquals(3, list.getAdapter().getCount());
        assertEquals("[..]", list.getAdapter().getItem(0));
        assertEquals("[sub]", list.getAdapter().getItem(1));
        assertEquals("b.m3u", list.getAdapter().getItem(2));

        // Position 2 is b.m3u; the view argument can be null for this click.
        list.performItemClick(null, 2, 2);
        ShadowActivity shadow = shadowOf(picker);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(new File(dir, "b.m3u").getAbsolutePath(), shadow.getResultIntent().getStringExtra("chosenDir"));
        // The caller key is echoed back so the receiver can tell which preference asked for the
        // pick.
        assertEquals("pref_key_playlist_2", shadow.getResultIntent().getStringExtra("caller"));
    }
}
