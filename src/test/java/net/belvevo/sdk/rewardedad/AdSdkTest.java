/*
 * Tests the ad SDK's XMLParser, DisplayResolver and FragmentWrapper under Robolectric. The same
 * VAST text is parsed from a string, from a stream and from a URL served by a throwaway local
 * HttpServer, and assertVast checks each result. URL parsing reports through a callback, which
 * Result collects while idling the main looper. Failure tests expect ERROR_PARSING for broken XML
 * and ERROR_TIMEOUT when a server accepts no connections. The fragment tests check platform and
 * support fragments the same way.
 */
package net.belvevo.sdk.rewardedad;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;

import net.belvevo.sdk.rewardedad.internal.ui.DisplayDimension;
import net.belvevo.sdk.rewardedad.internal.ui.DisplayResolver;
import net.belvevo.sdk.rewardedad.internal.ui.FragmentWrapper;
import net.belvevo.sdk.rewardedad.internal.vast.XMLParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
    /**
     * The title is padded with spaces and the media URL sits in a CDATA section, so assertVast's
     * "Sample" passes only if the parser drops that padding.
     */
    static final String VAST = "<?xml version=\"1.0\"?>\n<VAST version=\"3.0\">\n <Ad id=\"a1\">\n"
            + "  <InLine><AdTitle> Sample </AdTitle>\n"
            + "   <MediaFile type=\"video/mp4\"><![CDATA[http://localhost/v.mp4]]></MediaFile>\n"
            + "  </InLine>\n </Ad>\n</VAST>";

    /**
     * A missing element makes item(0) return null, and the test then fails with a
     * NullPointerException instead of an assertion message.
     */
    static void assertVast(Document doc) {
        Element root = doc.getDocumentElement();
        assertEquals("VAST", root.getTagName());
        assertEquals("3.0", root.getAttribute("version"));
        assertEquals("a1", ((Element) root.getElementsByTagName("Ad").item(0)).getAttribute("id"));
        assertEquals("Sample", root.getElementsByTagName("AdTitle").item(0).getTextContent());
        Element media = (Element) root.getElementsByTagName("MediaFile").item(0);
        assertEquals("video/mp4", media.getAttribute("type"));
        assertEquals("http://localhost/v.mp4", media.getTextContent());
    }

    /** Records the callback, idling the main looper until it arrives. */
    static class Result implements XMLParser.ParseURLCallback {
        Document doc;
        /**
         * Zero means no failure has been reported yet; await treats it that way, so a failure
         * reported with code 0 would look like no answer at all.
         */
        int error;

        public void parsedSuccessfully(Document doc) { this.doc = doc; }

        public void failedToParse(int errorCode, Throwable t) { error = errorCode; }

        /**
         * Polls every 20 ms for up to 10 s and idles the main looper each time, so callbacks
         * posted to the main thread get to run. It returns even when nothing arrived, leaving doc
         * null and error 0.
         */
        Result await() throws InterruptedException {
            long end = System.currentTimeMillis() + 10000;
            while (doc == null && error == 0 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            return this;
        }
    }

    static Result load(String body) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", ex -> {
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        try {
            Result r = new Result();
            new XMLParser().parseURL("http://127.0.0.1:" + server.getAddress().getPort() + "/vast", r);
            return r.await();
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void parsesStringAndStream() throws Exception {
        XMLParser parser = new XMLParser();
        assertVast(parser.parse(VAST));
        assertVast(parser.parse(new ByteArrayInputStream(VAST.getBytes(StandardCharsets.UTF_8))));
    }

    @Test
    public void parsesUrl() throws Exception {
        assertVast(load(VAST).doc);
    }

    @Test
    public void malformedGivesParsingError() throws Exception {
        // The Ad element is never closed.
        Result r = load("<VAST><Ad></VAST>");
        assertNull(r.doc);
        assertEquals(XMLParser.ParseURLCallback.ERROR_PARSING, r.error);
    }

    @Test
    public void silentServerGivesTimeout() throws Exception {
        // Connections wait in the backlog and are never accepted, so no byte is ever sent.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            long start = System.currentTimeMillis();
            Result r = new Result();
            new XMLParser().parseURL("http://127.0.0.1:" + silent.getLocalPort() + "/vast", r);
            r.await();
            assertEquals(XMLParser.ParseURLCallback.ERROR_TIMEOUT, r.error);
            // Without its own timeout the parser would leave error at 0 and await would run its
            // full 10 s; the 8 s bound checks that the timeout fires well before that.
            assertTrue(System.currentTimeMillis() - start < 8000);
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void resolvesDisplaySizeOfActivity() {
        // Without real activity contexts Robolectric's Activity.getDisplay() throws.
        System.setProperty("robolectric.createActivityContexts", "true");
        Activity activity;
        try {
            activity = Robolectric.buildActivity(Activity.class).setup().get();
        } finally {
            // The property is cleared in finally so that later tests build activities without
            // activity contexts.
            System.clearProperty("robolectric.createActivityContexts");
        }
        DisplayDimension d = new DisplayResolver(activity).getDisplayDimension();
        assertEquals(720, d.getWidth());
        assertEquals(1280, d.getHeight());
        assertEquals(2.0f, d.getDensity(), 0.001f);
    }

    @Test
    public void wrapsPlatformFragments() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        android.app.Fragment parent = new android.app.Fragment();
        android.app.Fragment child = new android.app.Fragment();
        // commitNow attaches each fragment at once, so the wrapper sees both fragments already in
        // their managers.
        activity.getFragmentManager().beginTransaction().add(parent, "p").commitNow();
        parent.getChildFragmentManager().beginTransaction().add(child, "c").commitNow();

        FragmentWrapper<android.app.Fragment> wrapper = FragmentWrapper.from(parent);
        assertEquals(1, wrapper.getFragments().size());
        assertSame(child, wrapper.getFragments().get(0).get());
        assertSame(activity.getFragmentManager(), wrapper.getParentFragmentManager().get());
        assertSame(parent.getChildFragmentManager(), FragmentWrapper.from(child).getParentFragmentManager().get());
    }

    /**
     * A public static class that Robolectric can construct; it extends FragmentActivity so the
     * test can use getSupportFragmentManager.
     */
    public static class HostActivity extends androidx.fragment.app.FragmentActivity {
    }

    @Test
    public void wrapsSupportFragments() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        androidx.fragment.app.Fragment parent = new androidx.fragment.app.Fragment();
        androidx.fragment.app.Fragment child = new androidx.fragment.app.Fragment();
        activity.getSupportFragmentManager().beginTransaction().add(parent, "p").commitNow();
        parent.getChildFragmentManager().beginTransaction().add(child, "c").commitNow();

        FragmentWrapper<androidx.fragment.app.Fragment> wrapper = FragmentWrapper.from(parent);
        assertEquals(1, wrapper.getFragments().size());
        assertSame(child, wrapper.getFragments().get(0).get());
        assertSame(activity.getSupportFragmentManager(), wrapper.getParentFragmentManager().get());
        assertSame(parent.getChildFragmentManager(), FragmentWrapper.from(child).getParentFragmentManager().get());
    }
}
