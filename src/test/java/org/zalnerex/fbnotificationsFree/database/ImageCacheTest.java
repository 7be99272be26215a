/*
 * Checks ImageCache through its singleton: a saved image is found by its returned name, stored
 * with the extension from the source URL in lower case, and dropped and deleted once too old.
 * Location "none" turns off both lookup and saving.
 */
package org.zalnerex.fbnotificationsFree.database;

import static org.junit.Assert.*;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ImageCacheTest {

	@Test
	public void savedPictureIsFoundUntilItExpiresOrTheCacheIsTurnedOff() {
		ImageCache cache = ImageCache.getInstance(RuntimeEnvironment.getApplication());
		cache.setCacheLocation("internal");
		String name = cache.saveImage("pic1", "http://x/picture.PNG", new byte[] { 1, 2, 3 });
		String path = cache.findCachedFile(name);
		assertTrue(path.endsWith("pic1.png"));

		// Backdating the file by two days (2 × 86400000 ms) pushes it past the cache's age limit
		// without waiting.
		new File(path).setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		assertNull(cache.findCachedFile(name));
		assertFalse(new File(path).exists());

		cache.saveImage("pic2", "a.jpg", new byte[] { 4 });
		cache.setCacheLocation("none");
		assertNull(cache.findCachedFile("pic2"));
		assertNull(cache.saveImage("pic3", "a.jpg", new byte[] { 5 }));
	}
}
