/*
 * Downloads an APK over HTTP or HTTPS to external storage and reports the outcome through an
 * ApkDownloadListener, on the calling thread, which blocks for the whole transfer. download gets
 * its client from createHttpClient, whose TlsSocketFactory takes TLS sockets from a
 * platform-trusted SSLContext and checks host names. A file already on disk at the URL-keyed path
 * with the server's length is reported done without reading the body. Otherwise the body is
 * streamed to disk with progress callbacks and the byte count is checked against the content
 * length.
 */
package com.ixneren.ads.feed;

import android.os.Environment;
import android.util.Log;

import com.ixneren.readerapi.common.GlobalConstants;
import com.ixneren.readerapi.utils.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;

public class ApkDownloader {

    private static final String TAG = ApkDownloader.class.getSimpleName();

    private ApkDownloader() {

    }

    /**
     * 下载apk
     *
     * @param downloadListener
     * @param downloadUrl
     * @throws IOException
     */
    public static void download(ApkDownloadListener downloadListener, String downloadUrl) throws IOException {
        // The hash is taken before trimming, so the path depends on the URL exactly as passed; the
        // failure callbacks receive this same path.
        String savePath = GlobalConstants.APK_PATH_PREFIX + downloadUrl.hashCode() + ".apk";
        String storageState = Environment.getExternalStorageState();
        // Only mounted external storage is written to; any other state fails at once.
        if (storageState.equals(Environment.MEDIA_MOUNTED)) {
            downloadUrl = downloadUrl.trim();

            HttpParams httpParams = new BasicHttpParams();
            // 10 s to connect and 30 s allowed between reads of data.
            HttpConnectionParams.setConnectionTimeout(httpParams, 10 * 1000);
            HttpConnectionParams.setSoTimeout(httpParams, 30 * 1000);
            HttpClient httpClient = createHttpClient(httpParams);
            HttpGet getRequest = new HttpGet(downloadUrl);

            int fileSize;
            int downloadCount = 0;

            InputStream inputStream = null;
            FileOutputStream fos = null;
            BufferedInputStream bis = null;
            try {
                HttpResponse response = httpClient.execute(getRequest);

                int statusCode = response.getStatusLine().getStatusCode();
                if (statusCode == HttpStatus.SC_OK) {
                    long contentLength = response.getEntity().getContentLength();
                    File apkFile = new File(savePath);
                    // An existing file of the reported length counts as finished; an unknown
                    // length of -1 never matches a file length, so the download proceeds.
                    if (apkFile.exists() && apkFile.getAbsoluteFile().length() == contentLength) {
                        Logger.debug(TAG, ">>>>>>>>>>>>>>>>下载完成结束");
                        if (downloadListener != null) {
                            downloadListener.onSuccess(savePath);
                        }
                    } else {
                        fileSize = (int) contentLength;

                        inputStream = response.getEntity().getContent();
                        fos = new FileOutputStream(savePath);
                        bis = new BufferedInputStream(inputStream);

                        byte[] buffer = new byte[1024];
                        int readCount;
                        // Example: a 2048000-byte file gives about 0.0000488 percent per byte, so
                        // after 1024000 bytes percent is 50; an unknown length gives 0 and percent
                        // stays 0.
                        double percentPerByte = fileSize > 0 ? 100.0 / fileSize : 0;
                        int percent = 0;
                        int readsSinceProgress = 0;
                        Log.i("threadStatus", "开始下载");
                        while ((readCount = bis.read(buffer)) != -1) {
                            fos.write(buffer, 0, readCount);
                            downloadCount += readCount;
                            percent = (int) (downloadCount * percentPerByte);
                            Log.i("num", percentPerByte + "," + downloadCount + "," + percent);
                            // Progress goes out first on the 513th read and then every 512 reads,
                            // plus on any read where percent reaches 100.
                            if (readsSinceProgress >= 512 || percent == 100) {
                                Log.i("time", "time");
                                readsSinceProgress = 0;
                                if (downloadListener != null) {
                                    downloadListener.onProgress(savePath, percent);
                                }
                            }
                            readsSinceProgress++;
                        }

                        // With a known length the byte count must match exactly; with an unknown
                        // length any non-zero count is a success.
                        if (downloadCount == 0 || (fileSize >= 0 && downloadCount != fileSize)) {
                            Logger.debug(TAG, ">>>>>>>>>>>>>>>>下载失败");
                            if (downloadListener != null) {
                                downloadListener.onFailure(savePath);
                            }
                        } else {
                            if (downloadListener != null) {
                                downloadListener.onSuccess(savePath);
                            }
                            Logger.debug(TAG, ">>>>>>>>>>>>>>>>下载完成结束");
                        }
                    }
                } else if (downloadListener != null) {
                    downloadListener.onFailure(savePath);
                }
            } catch (Exception e1) {
                if (downloadListener != null) {
                    downloadListener.onFailure(savePath);
                }
                e1.printStackTrace();
            } finally {
                // Streams are closed and the connection manager shut down on every path, since
                // each call builds its own client.
                if (fos != null) {
                    fos.close();
                }
                if (bis != null) bis.close();
                if (inputStream != null) {
                    inputStream.close();
                }
                httpClient.getConnectionManager().shutdown();
            }
        } else {
            Logger.debug(TAG, ">>>>>>>>>>>>>>>>外部存储卡不存在，下载失败！");
            if (downloadListener != null) {
                downloadListener.onFailure(savePath);
            }
        }
    }

    /**
     * Builds an HTTP/1.1 UTF-8 client with a thread-safe connection manager, plain http on port 80
     * and https on 443. If any step of the TLS setup throws, it falls back to a DefaultHttpClient
     * with default scheme handling and the same params.
     */
    public static synchronized HttpClient createHttpClient(HttpParams httpParams) {
        HttpClient httpClient = null;
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore
                    .getDefaultType());
            // Loading with null leaves the store empty; the sockets themselves come from
            // sslContext in TlsSocketFactory.
            trustStore.load(null, null);

            SSLContext ctx = SSLContext.getInstance("TLS");
            SSLSocketFactory sf = new TlsSocketFactory(ctx, trustStore);

            HttpProtocolParams.setVersion(httpParams, HttpVersion.HTTP_1_1);
            HttpProtocolParams.setContentCharset(httpParams, HTTP.UTF_8);

            SchemeRegistry registry = new SchemeRegistry();
            registry.register(new Scheme("http", PlainSocketFactory
                    .getSocketFactory(), 80));
            registry.register(new Scheme("https", sf, 443));

            ClientConnectionManager ccm = new ThreadSafeClientConnManager(
                    httpParams, registry);

            httpClient = new DefaultHttpClient(ccm, httpParams);
        } catch (Exception e) {
            e.printStackTrace();
            httpClient = new DefaultHttpClient(httpParams);
        }
        return httpClient;
    }

    /**
     * SSLSocketFactory whose sockets come from the supplied SSLContext instead of the one the
     * parent builds from the trust store.
     */
    public static class TlsSocketFactory extends SSLSocketFactory {

        private SSLContext sslContext;

        public TlsSocketFactory(SSLContext sslContext, KeyStore truststore) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {
            super(truststore);
            this.sslContext = sslContext;
            // null trust managers: the platform's trusted certificates are used
            this.sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
                throws IOException {
            // Layers TLS over an already connected socket, then applies the parent's host name
            // verifier, which throws if the certificate does not match host.
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            // Unconnected socket from the context; the caller connects it.
            return sslContext.getSocketFactory().createSocket();
        }


    }
}
