/*
 * Checks that StreamUtil.stream2file copies a stream's bytes into a file and returns its location
 * as a URI string, and that the copy's file name keeps the given name's part before the last dot
 * and the extension after it; for "my.photo.jpeg" that is "my.photo" and ".jpeg".
 */
package com.leanplum.customtemplates;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

public class StreamUtilTest {

    @Test
    public void theCopyKeepsTheNameBeforeAndTheExtensionFromTheLastDot() throws Exception {
        byte[] image = {1, 2, 3, 4};

        File copy = new File(URI.create(StreamUtil.stream2file(new ByteArrayInputStream(image), "my.photo.jpeg")));

        assertTrue(copy.getName().startsWith("my.photo"));
        assertTrue(copy.getName().endsWith(".jpeg"));
        assertArrayEquals(image, Files.readAllBytes(copy.toPath()));

        // Names with a single dot ("a.png") or no dot at all ("logo") must still produce a
        // readable copy holding every byte.
        for (String shortName : new String[]{"a.png", "logo"}) {
            copy = new File(URI.create(StreamUtil.stream2file(new ByteArrayInputStream(image), shortName)));
            assertArrayEquals(image, Files.readAllBytes(copy.toPath()));
        }
    }
}
