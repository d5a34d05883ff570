/*
 * Checks how download links map to local file paths inside a configured folder. A new link gets a
 * file in that folder named after the given name, with any folder part dropped and the extension
 * lower-cased. A name already taken gets a counter: Report.pdf, then Report(1).pdf, then
 * Report(2).pdf. A link seen before returns its stored path whatever name is passed. saveUrlPath
 * ties a link to an existing file.
 */
package com.sellelor.base.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class UrlPathHelperTest {

    @After
    public void forgetDownloadPath() {
        // The download path is static, so it is reset after each test to keep one test's folder
        // out of the next.
        ReflectionHelpers.setStaticField(UrlPathHelper.class, "DEFAULT_DOWNLOAD_PATH", "");
    }

    @Test
    public void eachLinkKeepsItsOwnPathAndNameClashesAreNumbered() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "downloads");
        UrlPathHelper.configDownloadPath(dir.getAbsolutePath());

        String first = UrlPathHelper.getUrlPath("docs/Report.PDF", "http://fs/download?fid=a");
        String second = UrlPathHelper.getUrlPath("Report.pdf", "http://fs/download?fid=b");
        String third = UrlPathHelper.getUrlPath("Report.pdf", "http://fs/download?fid=c");

        // docs/Report.PDF loses its folder part and gets a lower-case extension.
        assertEquals(new File(dir, "Report.pdf").getAbsolutePath(), first);
        assertEquals(new File(dir, "Report(1).pdf").getAbsolutePath(), second);
        assertEquals(new File(dir, "Report(2).pdf").getAbsolutePath(), third);
        assertEquals(first, UrlPathHelper.getUrlPath("Report.pdf", "http://fs/download?fid=a"));
    }

    @Test
    public void anUploadedFileIsFoundAgainByItsDownloadLink() throws Exception {
        File sent = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent/photo.jpg");
        sent.getParentFile().mkdirs();
        assertTrue(sent.createNewFile());

        assertTrue(UrlPathHelper.saveUrlPath("http://fs/download?fid=p", sent.getAbsolutePath()));

        // The saved path wins over the name passed, so other.jpg is ignored.
        assertEquals(sent.getAbsolutePath(), UrlPathHelper.getUrlPath("other.jpg", "http://fs/download?fid=p"));
    }
}
