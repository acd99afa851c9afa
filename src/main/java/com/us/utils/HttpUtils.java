/*
 * Runs HTTP requests over HttpURLConnection: getAsync, postAsync and downloadAsync hand work to
 * thread pools and report through an AdListener2, while fetchSync, getBytes and getString block
 * the caller and return the result directly. Every path builds a RequestConfig, and openConnection
 * then applies its headers, method, body and timeout, follows 301 and 302 redirects by hand, and
 * installs a TlsSocketFactory for https. Errors raised while connecting carry a tag prefix in
 * their message, which the async runner maps to an InternalAdError. The charset comes from the
 * Content-Type header and falls back to UTF-8, and each caller closes the stream and disconnects
 * in a finally block.
 */
package com.us.utils;

import android.net.SSLCertificateSocketFactory;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.TypedValue;

import com.us.api.InternalAdError;
import com.us.imp.BaseAdController.AdListener2;
import com.us.imp.WindowUtils;
import com.us.imp.internal.loader.AdConfigStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class HttpUtils {

    private static final int CPU_COUNT = Runtime.getRuntime().availableProcessors();
    /**
     * Thread count for the shared pool is at least 5, and more on devices with more cores: 4 cores
     * gives 5 threads, 8 cores gives 8.
     */
    private static final int POOL_SIZE = Math.max(CPU_COUNT, 5);
    private static Executor executor
            = createExecutor();
    /**
     * With one thread, downloads run one at a time in submission order; up to 128 more wait in the
     * queue, and any beyond that are rejected.
     */
    private static Executor singleExecutor
            = new ThreadPoolExecutor(1, 1, 30,
            TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>(128),
            Executors.defaultThreadFactory());

    private static Executor createExecutor() {
        // Core and maximum sizes are equal, so the pool never grows past POOL_SIZE; once all
        // threads are busy and 128 tasks are queued, further submissions throw and the async
        // methods return null.
        final ThreadPoolExecutor executor = new ThreadPoolExecutor(POOL_SIZE,
                POOL_SIZE, 30,
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(128),
                Executors.defaultThreadFactory());
        try {
            // Lets idle core threads exit after the 30 second keep-alive; if this fails, the pool
            // just keeps its threads.
            executor.allowCoreThreadTimeOut(true);
        } catch (Exception e) {

        } catch (NoSuchMethodError e) {

        }
        return executor;
    }

    public static RequestConfig getAsync(String url, AdListener2 callback) {
        return getAsync(url, null, callback);
    }

    public static RequestConfig getAsync(String url, String params, AdListener2 callback) {
        RequestConfig config = new RequestConfig();
        if (!TextUtils.isEmpty(params)) {
            if (url.trim().endsWith("?")) {
                url += params;
            } else {
                url += ("?" + params);
            }
        }
        config.setUrl(url);
        config.setCallback(callback);
        config.setMethod(RequestConfig.GET);
        if (execute(executor, config)) {
            return config;
        }
        return null;
    }

    public static RequestConfig postAsync(String url, String body, AdListener2 callback) {
        return doPostAsync(url, body, callback);
    }

    private static RequestConfig doPostAsync(String url, String body, AdListener2 callback) {
        RequestConfig config = new RequestConfig();
        // An empty or null body leaves body null, so writeBody sends the POST without opening an
        // output stream.
        if (!TextUtils.isEmpty(body)) {
            try {
                // Java requires UTF-8 on every platform, so this catch is not expected to run.
                config.setBody(body.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }
        }
        config.setUrl(url);
        config.setCallback(callback);
        config.setMethod(RequestConfig.POST);
        if (execute(executor, config)) {
            return config;
        }
        return null;
    }

    /**
     * Downloads go through singleExecutor and a FileDownloadCallback, which writes the stream to
     * disk before passing the outcome on to callback.
     */
    public static RequestConfig downloadAsync(String url, final File desFile, AdListener2 callback) {
        RequestConfig config = new RequestConfig();
        config.setUrl(url);
        config.setMethod(RequestConfig.GET);
        config.setCallback(new FileDownloadCallback(desFile, callback, url));
        if (execute(singleExecutor, config)) {
            return config;
        }
        return null;
    }

    public static RequestConfig createRequest(String url) {
        // With a null callback the runner still reads the body and discards it.
        return getAsync(url, null);
    }

    /**
     * Returns false only if the executor refused the task; the connection and all listener calls
     * then happen on a pool thread, never on the caller's thread.
     */
    private static boolean execute(Executor executor, final RequestConfig config) {
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        AdListener2 listener = config.callback;
                        // A null or empty URL fails at once with code -1, without opening a
                        // connection.
                        if (TextUtils.isEmpty(config.url)) {
                            notifyError(listener, -1, InternalAdError.NETWORK_URL_ERROR);
                            return;
                        }
                        InputStream inputStream = null;
                        HttpURLConnection connection = null;
                        // Stays -1 if the failure happens before a status is read, so listeners
                        // can receive -1 together with an error.
                        int code = -1;
                        try {
                            connection = openConnection(config);
                            code = connection.getResponseCode();
                            // openConnection has already followed redirects, so this is the final
                            // status; anything but 200, including other 2xx codes, is reported as
                            // NETWORK_RESPONSE_ERROR.
                            if (code == HttpURLConnection.HTTP_OK) {
                                Map<String, String> headers = new HashMap<>();
                                {
                                    int count = 1;
                                    while (true) {
                                        String key = connection.getHeaderFieldKey(count);
                                        if (key == null) {
                                            break;
                                        }
                                        headers.put(key, connection.getHeaderField(key));
                                        count++;
                                    }
                                }
                                inputStream = connection.getInputStream();
                                String charset = parseCharset(connection.getContentType());
                                if (listener != null) {
                                    // The stream is closed in finally once onStreamReceived returns,
                                    // so the listener must consume it within the call.
                                    listener.onStreamReceived(code, inputStream, charset, connection.getContentLength());
                                } else {
                                    // With no listener, the body is still drained before the
                                    // connection is closed.
                                    readString(inputStream, charset);
                                }
                            } else {
                                notifyError(listener, code, InternalAdError.NETWORK_RESPONSE_ERROR);
                            }
                        } catch (SocketTimeoutException e) {
                            notifyError(listener, code, InternalAdError.NETWORK_TIMEOUT_ERROR);
                        } catch (Throwable throwable) {
                            // Exceptions thrown by the listener also land here. openConnection
                            // marks its own failures by prefixing the message with a tag and a
                            // colon, e.g. "REDIRECT_ERROR_TAG:max count = 10", which maps to
                            // NETWORK_REDIRECT_ERROR; any other message is attached to
                            // NETWORK_OTHER_ERROR.
                            String message = throwable.getMessage();
                            if (!TextUtils.isEmpty(message)) {
                                if (message.startsWith(RequestConfig.ENCODING_ERROR_TAG + ":")) {
                                    notifyError(listener, code, InternalAdError.NETWORK_ENCODING_ERROR);
                                } else if (message.startsWith(RequestConfig.PROTOCOL_ERROR_TAG + ":")) {
                                    notifyError(listener, code, InternalAdError.NETWORK_PROTOCOL_ERROR);
                                } else if (message.startsWith(RequestConfig.REDIRECT_ERROR_TAG + ":")) {
                                    notifyError(listener, code, InternalAdError.NETWORK_REDIRECT_ERROR);
                                } else {
                                    notifyError(listener, code, InternalAdError.NETWORK_OTHER_ERROR.withMessage(message));
                                }
                            } else {
                                notifyError(listener, code, InternalAdError.NETWORK_OTHER_ERROR);
                            }
                        } finally {
                            // Runs after the listener has returned, whatever the outcome.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                }
                            }
                            if (connection != null) {
                                connection.disconnect();
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            });
        } catch (Exception e) {
            // The pool's default rejection policy throws when all threads are busy and the queue
            // is full.
            return false;
        }
        return true;
    }

    /**
     * Blocks the caller. Https hops use the given factory, or a new one that is created once and
     * kept on the config when socketFactory is null. Never throws: a non-200 status leaves body
     * null, a failure puts the Throwable's class name in exceptionName, and responseCode stays -1
     * if no status was read.
     */
    public static HttpResponse fetchSync(String url, TlsSocketFactory socketFactory) {
        final RequestConfig config = new RequestConfig();
        config.setUrl(url);
        config.setSslSocketFactory(socketFactory);
        config.useCustomSsl = true;
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String result = null;
        String error = null;
        int code = -1;
        try {
            connection = openConnection(config);
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String charset = parseCharset(connection.getContentType());
                inputStream = connection.getInputStream();
                result = readString(inputStream, charset);
            }
        } catch (Throwable throwable) {
            error = throwable.getClass().getName();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        HttpResponse response = new HttpResponse();
        response.body = result;
        response.responseCode = code;
        response.exceptionName = error;
        return response;
    }

    /**
     * Same result rules as the other fetchSync, but openConnection builds a fresh TlsSocketFactory
     * for each https hop.
     */
    public static HttpResponse fetchSync(String url) {
        final RequestConfig config = new RequestConfig();
        config.setUrl(url);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        String result = null;
        String error = null;
        int code = -1;
        try {
            connection = openConnection(config);
            code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_OK) {
                String charset = parseCharset(connection.getContentType());
                inputStream = connection.getInputStream();
                result = readString(inputStream, charset);
            }
        } catch (Throwable throwable) {
            error = throwable.getClass().getName();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        HttpResponse response = new HttpResponse();
        response.body = result;
        response.responseCode = code;
        response.exceptionName = error;
        return response;
    }

    /**
     * Decodes the body with the charset that getBytes reports through the TypedValue; returns null
     * on any failure or an unsupported charset name.
     */
    public static String getString(String url) {
        TypedValue charset = new TypedValue();
        byte[] bytes = getBytes(url, charset);
        if (bytes == null) {
            return null;
        }
        try {
            return new String(bytes, String.valueOf(charset.string));
        } catch (UnsupportedEncodingException e) {
            return null;
        }
    }

    /**
     * Blocking GET that returns the raw body, or null for any non-200 status or failure. When
     * charset is non-null, its string field receives the parsed charset even if reading the body
     * fails afterwards.
     */
    public static byte[] getBytes(String url, TypedValue charset) {
        final RequestConfig config = new RequestConfig();
        config.setUrl(url);
        HttpURLConnection connection = null;
        InputStream inputStream = null;
        try {
            connection = openConnection(config);
            if (connection == null) {
                return null;
            }
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                return null;
            }
            String encoding = parseCharset(connection.getContentType());
            if (charset != null) {
                charset.string = encoding;
            }
            inputStream = connection.getInputStream();
            return readBytes(inputStream);
        } catch (Throwable e) {
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    /**
     * Returns null when reading fails or the charset name is not supported; the stream stays open
     * and the caller must close it.
     */
    public static String readString(InputStream in, String charset) {
        try {
            final byte[] bytes = readBytes(in);
            if (bytes != null) {
                return new String(bytes, charset);
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Reads to end of stream in 1 KB chunks; any exception discards what was read and returns
     * null. The stream is left open.
     */
    public static byte[] readBytes(InputStream in) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            final byte[] temp = new byte[1024];
            int len;
            while ((len = in.read(temp)) >= 0) {
                baos.write(temp, 0, len);
            }
            baos.flush();
            return baos.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

    private static void notifyError(AdListener2 callback, int code, InternalAdError error) {
        if (callback != null) {
            callback.onRequestFailed(code, error);
        }
    }

    /**
     * Reports through onFailed instead of onRequestFailed, so no status code is passed.
     */
    static void notifyFailed(AdListener2 callback, InternalAdError error) {
        if (callback != null) {
            callback.onFailed(error);
        }
    }

    /**
     * Takes the charset parameter from Content-Type and defaults to UTF-8. For "text/html;
     * charset=GBK", each part after the first ';' is trimmed and split on '=', giving GBK. The
     * name match is case-sensitive, so "Charset=GBK" keeps UTF-8, and a part with more than one
     * '=' is skipped.
     */
    private static String parseCharset(String contentType) {
        String charset = "UTF-8";
        if (!TextUtils.isEmpty(contentType)) {
            final String[] temp = contentType.split(";");
            if (temp != null && temp.length > 1) {
                final int len = temp.length;
                for (int i = 1; i < len; i++) {
                    String header = temp[i];
                    if (!TextUtils.isEmpty(header)) {
                        header = header.trim();
                        final String[] item = header.split("=");
                        if (item != null && item.length == 2) {
                            if (item[0].equals("charset")) {
                                charset = item[1];
                                break;
                            }
                        }
                    }
                }
            }
        }
        return charset;
    }

    /**
     * Must run before the status is read, because request properties, method and body can only be
     * set before the connection is made. Headers go first and then the method; the methods that
     * carry a body open the output stream here, which starts the connection.
     */
    private static void applyRequest(@NonNull HttpURLConnection connection,
                                     @NonNull RequestConfig config) throws IOException {
        Map<String, String> headers = config.headers;
        Set<String> keys = headers.keySet();
        for (String key : keys) {
            connection.addRequestProperty(key, headers.get(key));
        }
        switch (config.method) {
            case RequestConfig.GET_OR_POST: {
                // switches to POST only when a body is set
                byte[] data = config.getBody();
                if (data != null) {
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    DataOutputStream os = new DataOutputStream(connection.getOutputStream());
                    os.write(data);
                    os.close();
                }
                break;
            }
            case RequestConfig.GET:
                connection.setRequestMethod("GET");
                break;
            case RequestConfig.POST:
                connection.setRequestMethod("POST");
                writeBody(connection, config);
                break;
            case RequestConfig.PUT:
                connection.setRequestMethod("PUT");
                writeBody(connection, config);
                break;
            case RequestConfig.DELETE:
                connection.setRequestMethod("DELETE");
                break;
            case RequestConfig.HEAD:
                connection.setRequestMethod("HEAD");
                break;
            case RequestConfig.OPTIONS:
                connection.setRequestMethod("OPTIONS");
                break;
            case RequestConfig.TRACE:
                connection.setRequestMethod("TRACE");
                break;
            case RequestConfig.PATCH:
                connection.setRequestMethod("PATCH");
                writeBody(connection, config);
                break;
            // The IllegalStateException reaches execute's catch and is reported as
            // NETWORK_OTHER_ERROR with this message.
            default:
                throw new IllegalStateException("Unknown mMethod type.");
        }


    }

    /**
     * Writes the body only when one is set; setDoOutput has to come before getOutputStream.
     */
    private static void writeBody(HttpURLConnection connection, @NonNull RequestConfig config) throws IOException {
        byte[] data = config.getBody();
        if (data != null) {
            connection.setDoOutput(true);
            DataOutputStream os = new DataOutputStream(connection.getOutputStream());
            os.write(data);
            os.close();
        }
    }

    /**
     * Follows 301 and 302 by hand, since automatic redirects are turned off on each connection.
     * Every hop applies the whole config again, so a POST body is sent again to the new location.
     * Only http and https are accepted; any other scheme raises the protocol-tagged error.
     */
    private static HttpURLConnection openConnection(
            @NonNull RequestConfig config)
            throws Exception {
        URL url = new URL(config.url);
        HttpURLConnection connection;
        String scheme = url.getProtocol();
        int count = 0;
        while (true) {
            // count is the number of redirects followed: hops at count 0 through 10 may redirect,
            // and the eleventh redirect raises the redirect-tagged error. An aborted config raises
            // the same error before any new hop.
            if (count > 10 || config.aborted) {
                throw new Exception(
                        RequestConfig.REDIRECT_ERROR_TAG + ":max count = 10");
            }
            boolean https = "https".equalsIgnoreCase(scheme);
            if (!https && !"http".equalsIgnoreCase(scheme)) {
                throw new Exception(
                        RequestConfig.PROTOCOL_ERROR_TAG + ":url = " + config.url);
            }
            connection = (HttpURLConnection) url.openConnection();
            // Following redirects in this loop makes each hop pass the scheme check and get the
            // same timeouts, headers and socket factory.
            connection.setInstanceFollowRedirects(false);
            // The 10000 ms default applies to the connect and, separately, to each read.
            connection.setConnectTimeout(config.getTimeout());
            connection.setReadTimeout(config.getTimeout());
            connection.setUseCaches(false);
            connection.setDoInput(true);
            if ("https".equals(url.getProtocol())) {
                // A custom factory is kept on the config and reused on every hop; otherwise each
                // hop builds a new one.
                if (config.useCustomSsl) {
                    if (config.sslSocketFactory == null) {
                        config.sslSocketFactory = TlsSocketFactory.create(config.getTimeout());
                    }
                    ((HttpsURLConnection) connection).setSSLSocketFactory(config.getSslSocketFactory());
                } else {
                    ((HttpsURLConnection) connection).setSSLSocketFactory(TlsSocketFactory.create(config.getTimeout()));
                }
            }
            applyRequest(connection, config);
            // Reading the status sends the request; HttpURLConnection caches it, so callers
            // reading it again get the same value without another request.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP) {
                final String location = connection.getHeaderField("Location");
                config.redirectLocation = location;
                connection.disconnect();
                url = new URL(url, location);
                scheme = url.getProtocol();
                count++;// 做个限制，防止意外
            } else {
                break;
            }
        }
        return connection;
    }

    /**
     * Per-request settings shared by the calling method, openConnection and the runner; each
     * request builds a new one.
     */
    public static final class RequestConfig {

        /**
         * Method codes read by applyRequest; GET_OR_POST stays on the connection's default GET
         * unless a body is set.
         */
        private static final int GET_OR_POST = -1;
        private static final int GET = 0;
        private static final int POST = 1;
        private static final int PUT = 2;
        private static final int PATCH = 7;
        private static final int HEAD = 4;
        private static final int OPTIONS = 5;
        private static final int TRACE = 6;
        private static final int DELETE = 3;

        /**
         * Message prefixes, followed by ':', that openConnection puts on its exceptions and
         * execute matches to pick the error.
         */
        private static final String PROTOCOL_ERROR_TAG = "PROTOCOL_ERROR_TAG";
        private static final String REDIRECT_ERROR_TAG = "REDIRECT_ERROR_TAG";
        private static final String ENCODING_ERROR_TAG = "ENCODING_ERROR_TAG";

        /**
         * Read by openConnection only when useCustomSsl is true, and created there from the
         * timeout if still null.
         */
        private TlsSocketFactory sslSocketFactory;
        private boolean useCustomSsl;
        private String url;
        private int method = GET;
        private byte[] body;
        private HashMap<String, String> headers = new HashMap<>();
        private boolean aborted = false;
        /**
         * In milliseconds; used for connect, read and the TLS handshake.
         */
        private int timeout = 10000;
        private AdListener2 callback;
        /**
         * Location header of the last 301 or 302 followed, as received, or null if there was none.
         */
        private String redirectLocation;

        RequestConfig() {
            // Every request carries the configured User-Agent; applyRequest adds all headers with
            // addRequestProperty.
            headers.put("User-Agent", AdConfigStore.getUserAgent());
        }

        public TlsSocketFactory getSslSocketFactory() {
            return sslSocketFactory;
        }

        public void setSslSocketFactory(TlsSocketFactory sslSocketFactory) {
            this.sslSocketFactory = sslSocketFactory;
        }

        public void setCallback(AdListener2 callback) {
            this.callback = callback;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public int getTimeout() {
            return timeout;
        }

        public byte[] getBody() {
            return body;
        }

        public void setBody(byte[] body) {
            this.body = body;
        }

        public void setMethod(int method) {
            this.method = method;
        }

        public String getRedirectLocation() {
            return redirectLocation;
        }
    }

    /**
     * Saves a download's body into its file (a folder gets a file named after the URL), then
     * calls onFileSaved, or onRequestFailed with the status and the error.
     */
    private static final class FileDownloadCallback implements AdListener2 {
        private final File file;
        private final AdListener2 callback;

        FileDownloadCallback(File desFile, AdListener2 callback, String url) {
            // A path that does not exist yet is not a directory, so it is used as the file itself.
            this.file = desFile.isDirectory() ? new File(desFile, WindowUtils.generateKey(url)) : desFile;
            this.callback = callback;
        }

        @Override
        public void onStreamReceived(int statusCode, InputStream in, String mimeType, int length) {
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(file);
                WindowUtils.copy(in, out);
            } catch (IOException e) {
                notifyError(callback, statusCode, InternalAdError.NETWORK_OTHER_ERROR.withException(e));
                return;
            } finally {
                // Closes the file on both paths, before onFileSaved runs.
                WindowUtils.closeQuietly(out);
            }
            if (callback != null) {
                callback.onFileSaved(file);
            }
        }

        @Override
        public void onRequestFailed(int statusCode, InternalAdError reason) {
            // Passes failures from execute on unchanged.
            notifyError(callback, statusCode, reason);
        }
    }

    /**
     * Result of fetchSync: responseCode is -1 when no status was read, body is null unless the
     * status was 200, and exceptionName is the failing Throwable's class name or null.
     */
    public static final class HttpResponse {

        public int responseCode;
        public String body;
        public String exceptionName;
    }

    /**
     * Wraps SSLCertificateSocketFactory with a handshake timeout. Every socket it makes gets
     * TLSv1.2 and TLSv1.3 enabled where supported, besides the protocols enabled by default.
     */
    public static final class TlsSocketFactory extends SSLSocketFactory {

        private SSLSocketFactory delegate;

        private TlsSocketFactory() {

        }

        /**
         * timeout is the handshake timeout in milliseconds; passing null gives the delegate no
         * SSLSessionCache.
         */
        public static TlsSocketFactory create(int timeout) {
            TlsSocketFactory factory = new TlsSocketFactory();
            factory.delegate = SSLCertificateSocketFactory.getDefault(timeout, null);
            return factory;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Every creation method delegates and then widens the enabled protocols of the socket
            // it gets back.
            final Socket socket = delegate.createSocket();
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            final Socket socket = delegate.createSocket(host, port);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
            final Socket socket = delegate.createSocket(host, port, localAddress, localPort);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port) throws IOException {
            final Socket socket = delegate.createSocket(address, port);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            final Socket socket = delegate.createSocket(address, port, localAddress, localPort);
            enableTlsProtocols(socket);
            return socket;
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket(Socket baseSocket, String host, int port, boolean autoClose) throws IOException {
            // autoClose decides whether closing the returned TLS socket also closes baseSocket.
            final Socket socket = delegate.createSocket(baseSocket, host, port, autoClose);
            enableTlsProtocols(socket);
            return socket;
        }

        private static void enableTlsProtocols(Socket socket) {
            // Sockets that are not SSLSocket are returned untouched.
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                // Keeps the protocols the platform enables and adds TLSv1.2 and TLSv1.3 where the
                // socket supports them but leaves them off; legacy protocols left off stay off.
                Set<String> protocols = new LinkedHashSet<String>(Arrays.asList(sslSocket.getEnabledProtocols()));
                // E.g. enabled [TLSv1, TLSv1.1] with supported [TLSv1, TLSv1.1, TLSv1.2] gives
                // [TLSv1, TLSv1.1, TLSv1.2]; the set keeps the order and ignores a protocol
                // already enabled.
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    if ("TLSv1.2".equals(protocol) || "TLSv1.3".equals(protocol)) {
                        protocols.add(protocol);
                    }
                }
                sslSocket.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
            }
        }
    }
}
