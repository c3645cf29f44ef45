/*
 * Apache HttpClient that downloads a URL's body as a byte array. It asks for gzip and unpacks the
 * body when the server uses it. fetch stores a new HttpGet in the shared request field under
 * requestLock, executeAndRead runs it and then clears the field, and cancel lets another thread
 * abort whatever request is current. Failures are logged under the instance's tag and give null
 * instead of an exception.
 */
package unnamed;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;

public class HttpFetcher extends DefaultHttpClient {

    private HttpRequestBase request;
    private String logTag;

    /**
     * A fair lock that guards only reads and writes of request, not the network call itself, so
     * cancel can reach a request that is still in flight.
     */
    private Lock requestLock = new ReentrantLock(true);

    private HttpFetcher(String logTag, BasicHttpParams params, SchemeRegistry registry) {
        // A thread-safe connection manager lets the client's connections be used from more than
        // one thread.
        super(new ThreadSafeClientConnManager(params, registry), params);
        this.logTag = logTag;
    }

    private static HostnameVerifier hostnameVerifier = SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER;

    public static HttpFetcher create(String logTag) {
        // This also replaces the process-wide default verifier for every HttpsURLConnection, not
        // just for this client.
        HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
        BasicHttpParams params = new BasicHttpParams();
        // Expect: 100-continue is off, buffers are 8 KB, connecting and reading each time out
        // after 30 seconds, and stale-connection checks are skipped.
        HttpProtocolParams.setUseExpectContinue(params, false);
        HttpProtocolParams.setUserAgent(params, null);
        HttpConnectionParams.setSocketBufferSize(params, 8192);
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        HttpConnectionParams.setSoTimeout(params, 30000);
        HttpConnectionParams.setStaleCheckingEnabled(params, false);
        SSLSocketFactory socketFactory = SSLSocketFactory.getSocketFactory();
        // The cast works because the browser-compatible verifier is also an X509HostnameVerifier.
        socketFactory.setHostnameVerifier((X509HostnameVerifier) hostnameVerifier);
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("https", socketFactory, 443));
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        return new HttpFetcher(logTag, params, registry);
    }

    private byte[] executeAndRead() {
        byte[] result = null;
        InputStream inputStream = null;
        try {
            // The response is unzipped only when Content-Encoding says gzip, so uncompressed
            // replies are read as they are.
            request.addHeader("Accept-Encoding", "gzip");
            HttpResponse response = execute(request);
            inputStream = response.getEntity().getContent();
            Header contentEncoding = response.getFirstHeader("Content-Encoding");
            if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
                inputStream = new GZIPInputStream(inputStream);
            }
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count;
            // Copies up to 1024 bytes per pass for as long as read returns a positive count.
            while ((count = inputStream.read(buf)) > 0) {
                baos.write(buf, 0, count);
            }
            inputStream.close();
            result = baos.toByteArray();
        } catch (Throwable e) {
            // Every failure ends here, including a request aborted by cancel, and leaves result
            // null.
            Log.e(logTag, "Error occurred while loading url: " + request, e);
        } finally {
            // Runs on success and failure alike. The stream is closed quietly, and request is
            // cleared under the lock so a later cancel does not touch a finished request.
            CursorUtils.closeQuietly(inputStream);
            requestLock.lock();
            try {
                if (request != null) {
                    request = null;
                }
            } finally {
                requestLock.unlock();
            }
        }
        return result;
    }

    /**
     * Aborting makes the blocked execute or read in executeAndRead throw, so that fetch returns
     * null.
     */
    public void cancel() {
        requestLock.lock();
        try {
            if (request != null) {
                request.abort();
            }
        } finally {
            requestLock.unlock();
        }
    }

    public byte[] fetch(String url) {
        requestLock.lock();
        try {
            // If HttpGet rejects the URL, the exception is swallowed and request keeps its
            // previous value, which is null after a completed fetch. executeAndRead then fails and
            // returns null.
            request = new HttpGet(url);
        } catch (Throwable t) {
        } finally {
            requestLock.unlock();
        }
        return executeAndRead();
    }
}
