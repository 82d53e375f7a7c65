/*
 * Tests Task against a local Jetty server that serves a 3000-byte file from a temporary folder.
 * Setup fills the file with a known pattern, points user.dir at a fresh work folder and creates a
 * zeroed output file of the same size. The tests check that main saves the whole file under
 * download/, that a Task copies only its own byte range, that a reversed range or missing resource
 * writes nothing, and that getPos reads a log file.
 */
package com.caldetec.task_schedule;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TaskTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Server server;
    private String base;
    private byte[] served = new byte[3000];
    private File file;

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < served.length; i++) {
            // Values run 1..251 and are never zero, so every written byte differs from the zero
            // fill.
            served[i] = (byte) (i % 251 + 1);
        }
        File root = tmp.newFolder("served");
        Files.write(new File(root, "img.JPEG").toPath(), served);
        // The download folder and log paths checked below are resolved against this folder.
        System.setProperty("user.dir", tmp.newFolder("work").getPath());
        file = tmp.newFile("out");
        // Pre-zeroed so any byte a Task does not write stays zero for comparison.
        Files.write(file.toPath(), new byte[served.length]);
        // Port 0 lets the system pick a free port, and base is read from the started server.
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        ResourceHandler handler = new ResourceHandler();
        handler.setBaseResource(ResourceFactory.of(handler).newResource(root.toPath()));
        server.setHandler(handler);
        server.start();
        base = server.getURI().toString();
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
    }

    /**
     * The timeout fails the test instead of letting a stalled download hang it.
     */
    @Test(timeout = 10000)
    public void mainDownloadsTheServedFile() throws Exception {
        Task.main(new String[] {base + "img.JPEG"});
        File out = new File(System.getProperty("user.dir"), "download/img.JPEG");
        assertArrayEquals(served, Files.readAllBytes(out.toPath()));
    }

    @Test
    public void taskWritesOnlyItsRange() throws Exception {
        run(new Task("t", 100, 1999, new URL(base + "img.JPEG"), file));
        byte[] expected = new byte[served.length];
        // The range 100..1999 is inclusive: 1999 - 100 + 1 = 1900 bytes starting at offset 100.
        System.arraycopy(served, 100, expected, 100, 1900);
        assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void taskWritesNothingForReversedRangeOrMissingPath() throws Exception {
        run(new Task("t", 200, 100, new URL(base + "img.JPEG"), file));
        run(new Task("t", 0, 100, new URL(base + "missing"), file));
        assertArrayEquals(new byte[served.length], Files.readAllBytes(file.toPath()));
    }

    @Test
    public void getPosReadsTheLog() throws Exception {
        Task task = new Task("down", 0, 0, null, file);
        File log = new File(System.getProperty("user.dir"), "download-down.log");
        // The first call gives -1 and leaves the log file in place, and a second call still gives
        // -1 until the log holds 42.
        assertEquals(-1, task.getPos());
        assertTrue(log.exists());
        assertEquals(-1, task.getPos());
        Files.write(log.toPath(), "42".getBytes());
        assertEquals(42, task.getPos());
    }

    /**
     * Joining before returning ensures the thread has finished writing before the file is read.
     */
    private static void run(Task task) throws InterruptedException {
        task.start();
        task.join();
    }
}
