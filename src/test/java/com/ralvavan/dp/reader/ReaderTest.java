package com.ralvavan.dp.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.view.ViewPager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The last download task's check of the zave format, and the reader.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    private File zave(String pages) throws IOException {
        File zave = _folder.newFolder("zave");
        Files.write(new File(zave, "documentInfo.xml").toPath(),
                ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><document id=\"i1\" title=\"Issue 1\">" + pages + "</document>").getBytes(StandardCharsets.UTF_8));
        return zave;
    }

    private static void page(File folder, String name, int width) throws IOException {
        folder.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
            Bitmap.createBitmap(width, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    private static void assertRefused(File zave) {
        try {
            new ReaderFactoryTask(RuntimeEnvironment.getApplication(), zave.getPath(), "h1", "i1", null).process(null);
            fail("no readable document in " + zave);
        } catch (Exception expected) {
            assertTrue(expected instanceof IOException);
        }
    }

    @Test
    public void readerFactoryTaskAcceptsOnlyAZaveWithAllItsPages() throws Exception {
        File zave = zave("<page src=\"p1.png\"/><page src=\"p2.png\"/>");
        page(zave, "p1.png", 10);
        assertRefused(zave);

        page(zave, "p2.png", 10);
        String[] result = new ReaderFactoryTask(RuntimeEnvironment.getApplication(), zave.getPath(), "h1", "i1", null).process(null);
        assertEquals(zave.getPath(), result[0]);

        new File(zave, "documentInfo.xml").delete();
        assertRefused(zave);
        Files.write(new File(zave, "documentInfo.xml").toPath(), "<document id=\"i1\">".getBytes(StandardCharsets.UTF_8));
        assertRefused(zave);
        Files.write(new File(zave, "documentInfo.xml").toPath(), "<document id=\"i1\"></document>".getBytes(StandardCharsets.UTF_8));
        assertRefused(zave); // no page
    }

    @Test
    public void readerShowsTheFetchedPagesOfAMultiPartIssueInOrder() throws Exception {
        File zave = zave("<part id=\"p1\"><page src=\"a.png\"/></part><part id=\"p2\"><page src=\"b.png\"/></part><part id=\"p3\"><page src=\"c.png\"/></part>");
        page(zave, "a.png", 11);
        page(new File(zave, ".zavePart/p2"), "b.png", 12);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReaderActivity.class).putExtra(ReaderActivity.EXTRA_ZAVE_PATH, zave.getPath());
        ReaderActivity reader = Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();

        assertEquals("Issue 1", reader.getTitle().toString());
        ViewPager pager = (ViewPager) ((FrameLayout) reader.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, pager.getAdapter().getCount());
        ImageView second = (ImageView) pager.getAdapter().instantiateItem(pager, 1);
        assertNotNull(second.getDrawable());
        assertEquals(12, ((BitmapDrawable) second.getDrawable()).getBitmap().getWidth());
    }
}
