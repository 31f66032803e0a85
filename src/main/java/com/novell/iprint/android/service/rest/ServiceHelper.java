/*
 * Assembles a new OkHttpClient on every call from the app's TLS setup, the enabled proxy and the
 * account, then wraps it in a Retrofit instance bound to one base URL. A failure anywhere in the
 * TLS setup is logged, and the client keeps OkHttp's default TLS instead of failing the call.
 * Because each call returns a fresh adapter and reads proxy and credentials only at build time,
 * later changes to either affect only adapters built afterwards.
 */
package com.novell.iprint.android.service.rest;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.GsonBuilder;
import com.novell.iprint.android.helpers.Utils;
import com.novell.iprint.android.log.IPrintLogger;
import com.novell.iprint.android.model.account.IPrintAccount;
import com.novell.iprint.android.persistence.ProxyManager;
import com.novell.iprint.android.service.IPrintService;
import com.novell.iprint.android.service.trustmanager.IPrintTrustManager;

import java.io.IOException;
import java.net.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

import javax.net.ssl.SSLContext;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds the Retrofit adapters of the REST services: JSON through a Gson that reads and writes
 * only @Expose fields, TLS through the app's
 * SSLContext (so an untrusted certificate fails with an IPrintCertificateException cause), the
 * enabled proxy, HTTP Basic credentials of the account, and callbacks on the main thread.
 */
public class ServiceHelper {

    private static final String LOG_TAG = ServiceHelper.class.getName();

    private ServiceHelper() {
    }

    /**
     * @param account the credentials to send; null sends none (the server then answers 401)
     */
    public static Retrofit getAdapter(Context context, String baseUrl, IPrintAccount account) {
        OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

        try {
            SSLContext sslContext = IPrintService.getSSLContext();
            clientBuilder.sslSocketFactory(sslContext.getSocketFactory(), new IPrintTrustManager());
        } catch (Exception e) {
            IPrintLogger.error(LOG_TAG, "getAdapter - SSLContext not available, using the default", e);
        }

        // A null from generateProxyHeader sets no proxy, and OkHttp keeps its default proxy
        // selection.
        Proxy proxy = Utils.generateProxyHeader(new ProxyManager().getEnabledProxyAddress(context));
        if (proxy != null) {
            clientBuilder.proxy(proxy);
        }

        if (account != null) {
            String user = account.getUser();
            // The stored password passes through getDecryptedPassword before use and is kept only
            // inside the header value built below.
            String password = IPrintAccount.getDecryptedPassword(context, account.getPassword());
            // As on the IPP side, a missing user or password sends no Authorization header.
            if (user != null && password != null) {
                // The header value is computed once, when the adapter is built, so a changed
                // password needs a new adapter. UTF-8 encodes non-ASCII users and passwords;
                // OkHttp's default for basic credentials is ISO-8859-1.
                final String authorization = Credentials.basic(user, password, StandardCharsets.UTF_8);
                clientBuilder.addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) throws IOException {
                        // header() replaces any Authorization header already on the request, so
                        // every call carries exactly these credentials.
                        Request request = chain.request().newBuilder()
                                .header("Authorization", authorization)
                                .build();
                        return chain.proceed(request);
                    }
                });
            }
        }

        final Handler mainHandler = new Handler(Looper.getMainLooper());

        // Retrofit's builder throws when the base URL's path does not end in '/'.
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(clientBuilder.build())
                .addConverterFactory(GsonConverterFactory.create(
                        new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create()))
                .callbackExecutor(new Executor() {
                    @Override
                    public void execute(Runnable command) {
                        // Posting each callback through a Handler on the main looper lets enqueue
                        // callbacks update views directly.
                        mainHandler.post(command);
                    }
                })
                .build();
    }
}
