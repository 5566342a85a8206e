/*
 * Builds a W3C DOM Document from XML read with a namespace-aware pull parser, taken from a stream,
 * a string or a URL. Every input form ends in parse(XmlPullParser), which replays pull events onto
 * the DOM. parseURL downloads and parses on AsyncTask's thread pool and reports through
 * ParseURLCallback on the main thread: a result reaches parsedSuccessfully, while any exception
 * cancels the task so onCancelled maps it to an error code for failedToParse.
 */
package net.belvevo.sdk.rewardedad.internal.vast;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XMLParser {
    /**
     * Connect and read timeouts of 2000 ms each; a connection or read that stalls longer surfaces
     * as a SocketTimeoutException and is reported as ERROR_TIMEOUT.
     */
    public static final int VAST_LOAD_CONNECT_TIMEOUT = 2 * 1000; // ms
    public static final int VAST_LOAD_READ_TIMEOUT = 2 * 1000; // ms

    public interface ParseURLCallback {
        int ERROR_TIMEOUT = 1;
        int ERROR_PARSING = 2;
        int ERROR_GENERAL = 3;
        void parsedSuccessfully(Document doc);
        void failedToParse(int errorCode, Throwable t);
    }

    public Document parse(InputStream inputStream)
            throws IOException, ParserConfigurationException, XmlPullParserException {
        return parse(inputStream, "UTF-8");
    }

    public Document parse(InputStream inputStream, String encoding)
            throws IOException, ParserConfigurationException, XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        // With namespace awareness on, getName and getAttributeName return local names, so a
        // prefixed tag such as v:Ad becomes an element named Ad.
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(inputStream, encoding);
        return parse(parser);
    }

    public Document parse(String xml)
            throws IOException, ParserConfigurationException, XmlPullParserException {
        XmlPullParserFactory parserFactory = XmlPullParserFactory.newInstance();
        parserFactory.setNamespaceAware(true);
        XmlPullParser parser = parserFactory.newPullParser();
        parser.setInput(new StringReader(xml));
        return parse(parser);
    }

    public Document parse(XmlPullParser parser)
            throws IOException, ParserConfigurationException, XmlPullParserException {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        Document doc = builder.newDocument();
        // currentNode tracks the innermost open element: START_TAG appends a child and descends,
        // END_TAG climbs back, so <Ad id="1"><Title> Hi </Title></Ad> yields Ad with attribute
        // id=1 holding Title with text Hi.
        Node currentNode = doc;
        int eventType = parser.next();
        while (eventType != XmlPullParser.END_DOCUMENT) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    Element tag = doc.createElement(parser.getName());
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        tag.setAttribute(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    currentNode.appendChild(tag);
                    currentNode = tag;
                    break;
                case XmlPullParser.END_TAG: {
                    currentNode = currentNode.getParentNode();
                    break;
                }
                case XmlPullParser.TEXT:
                    // Text is trimmed and whitespace-only runs between tags are dropped, so
                    // indentation never becomes text nodes; leading and trailing spaces inside
                    // real values are lost as well.
                    String text = parser.getText().trim();
                    if (text.length() > 0) {
                        currentNode.appendChild(doc.createTextNode(text));
                    }
                    break;
            }
            eventType = parser.next();
        }
        doc.normalizeDocument();
        return doc;
    }

    public void parseURL(String url, ParseURLCallback callback) {
        // THREAD_POOL_EXECUTOR lets several loads run in parallel instead of queuing behind other
        // AsyncTasks on the default serial executor.
        new ParseURLTask(this, callback).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, url);
    }

    private static class ParseURLTask extends AsyncTask<String, Void, Document> {
        private final XMLParser parser;
        private final ParseURLCallback callback;
        /**
         * Written in doInBackground and read in onCancelled, so the failure cause crosses from the
         * worker thread to the main thread through this field.
         */
        private Throwable throwable;

        ParseURLTask(XMLParser parser, ParseURLCallback callback) {
            this.parser = parser;
            this.callback = callback;
        }

        @Override
        protected Document doInBackground(String... urls) {
            HttpURLConnection connection = null;
            try {
                URL url = new URL(urls[0]);
                connection = (HttpURLConnection) url.openConnection();
                connection.setConnectTimeout(VAST_LOAD_CONNECT_TIMEOUT);
                connection.setReadTimeout(VAST_LOAD_READ_TIMEOUT);
                connection.setInstanceFollowRedirects(true);
                connection.connect();
                return parser.parse(connection.getInputStream());
            } catch (Throwable t) {
                throwable = t;
                // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, which
                // keeps a failure from reaching parsedSuccessfully with a null document.
                this.cancel(true);
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            int errorCode = ParseURLCallback.ERROR_GENERAL;
            // For example, a connect or read past 2000 ms maps to ERROR_TIMEOUT, malformed XML to
            // ERROR_PARSING, and anything else, such as a bad URL or an HTTP error status, to
            // ERROR_GENERAL.
            if (throwable instanceof SocketTimeoutException) {
                errorCode = ParseURLCallback.ERROR_TIMEOUT;
            } else if (throwable instanceof XmlPullParserException) {
                errorCode = ParseURLCallback.ERROR_PARSING;
            }
            callback.failedToParse(errorCode, throwable);
        }

        @Override
        protected void onPostExecute(Document document) {
            super.onPostExecute(document);
            callback.parsedSuccessfully(document);
        }
    }
}
