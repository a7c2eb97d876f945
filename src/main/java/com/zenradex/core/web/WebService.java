package com.zenradex.core.web;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.zenradex.app.R;
import com.zenradex.core.SettingsManager;
import com.zenradex.core.StorageService;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's gateway to the server. Each action is a POST to {@code <web_service_url><action>} with
 * the params as a JSON object, the session in the "Session" header and the UI language in
 * "Accept-Language". The answer is the result object as JSON ({@code "error": {"fault": n}} when
 * it failed), or raw bytes for a BinaryResult; dates are milliseconds since 1970. A session comes
 * from the "Authenticate" action (client id and secret) before the first request, and again when
 * the server answers 403 (unknown session).
 */
public class WebService {
    private static final String SESSION_KEY = "web_session_id";
    private static final Charset UTF8 = Charset.forName("UTF-8");

    private final Context context;
    private final StorageService storage;
    private final SettingsManager settings;
    private final String clientId;
    private final String clientSecret;
    private final String url;
    private final Gson gson;
    private final RequestQueue queue;
    private final List<Call<?>> pending = new ArrayList<>();
    private String sessionId;
    private String previousSessionId;
    private boolean isAuthenticating;
    private AuthenticationResolver resolver;
    /** The calls waiting for the resolution in progress: how each is sent again, and how it gives up. */
    private final Map<Runnable, Runnable> resolving = new LinkedHashMap<>();
    private Response.Listener<AuthenticationResult> sessionUserListener;

    public WebService(Context context, StorageService storage, SettingsManager settings, String clientId, String clientSecret) {
        this.context = context;
        this.storage = storage;
        this.settings = settings;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        url = context.getString(R.string.web_service_url);
        gson = new GsonBuilder()
                .setFieldNamingStrategy(new AppFieldNamingPolicy())
                .registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
                    @Override
                    public void write(JsonWriter out, Date value) throws IOException {
                        if (value == null)
                            out.nullValue();
                        else
                            out.value(value.getTime());
                    }

                    @Override
                    public Date read(JsonReader in) throws IOException {
                        if (in.peek() == JsonToken.NULL) {
                            in.nextNull();
                            return null;
                        }
                        return new Date(in.nextLong());
                    }
                })
                .create();
        // Built by hand: Volley.newRequestQueue names the Apache HTTP client, which newer platforms no longer carry.
        queue = new RequestQueue(new DiskBasedCache(new File(context.getCacheDir(), "volley")),
                new BasicNetwork(new HurlStack()));
        queue.start();
        sessionId = storage.getString(SESSION_KEY, null);
    }

    /** The Gson the server's JSON is read with; managers use it for their caches. */
    public Gson getGson() {
        return gson;
    }

    public void setAuthenticationResolver(AuthenticationResolver resolver) {
        this.resolver = resolver;
    }

    /** Told of the user a session adopted with forceAuthentication(sessionId, listener) belongs to. */
    public void setSessionUserListener(Response.Listener<AuthenticationResult> listener) {
        sessionUserListener = listener;
    }

    /**
     * Sends an action; the listener (may be null) gets the result on the main thread. Faults 1
     * and 2 of the session in use first go to the AuthenticationResolver, whose answer 1 or 2
     * sends the request again (one resolution serves every request that fails while it runs).
     */
    public <T extends ServiceResult> void request(Class<T> resultClass, String action, ParamMap params, Response.Listener<T> listener) {
        send(new Call<>(resultClass, action, params, listener, true));
    }

    /** Like request, for account actions, whose faults 1 and 2 go to the caller, not the resolver. */
    public <T extends ServiceResult> void requestAccount(Class<T> resultClass, String action, ParamMap params, Response.Listener<T> listener) {
        send(new Call<>(resultClass, action, params, listener, false));
    }

    /** Drops the session; the next request gets a new one, which keeps the signed-in user. */
    public void forceAuthentication() {
        if (sessionId != null)
            previousSessionId = sessionId;
        setSession(null);
    }

    /** Drops the session with the user it holds, as at a logout: the next request starts a new one. */
    public void dropSession() {
        previousSessionId = null;
        setSession(null);
    }

    /** Adopts a session handed over by another app and reports its user. */
    public void forceAuthentication(String sessionId, final Response.Listener<AuthenticationResult> listener) {
        previousSessionId = null;
        setSession(sessionId);
        requestAccount(AuthenticationResult.class, "GetSession", null, new Response.Listener<AuthenticationResult>() {
            @Override
            public void onResponse(AuthenticationResult response) {
                if (response.isSuccessful() && sessionUserListener != null)
                    sessionUserListener.onResponse(response);
                if (listener != null)
                    listener.onResponse(response);
            }
        });
    }

    public boolean isNetworkAvailable() {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    private void setSession(String session) {
        sessionId = session;
        if (session == null)
            storage.remove(SESSION_KEY);
        else
            storage.setString(SESSION_KEY, session);
    }

    private synchronized void send(Call<?> call) {
        if (sessionId == null && call.needsSession) {
            pending.add(call);
            if (!isAuthenticating)
                authenticate();
            return;
        }
        call.session = sessionId;
        queue.add(call);
    }

    private void authenticate() {
        isAuthenticating = true;
        ParamMap params = ParamMap.create().add("clientID", clientId).add("clientSecret", clientSecret);
        if (previousSessionId != null)
            params.add("sessionID", previousSessionId);
        Call<ExternalAuthenticationResult> call = new Call<>(ExternalAuthenticationResult.class, "Authenticate", params,
                new Response.Listener<ExternalAuthenticationResult>() {
                    @Override
                    public void onResponse(ExternalAuthenticationResult response) {
                        boolean isAuthenticated = response.isSuccessful() && response.getSessionId() != null;
                        List<Call<?>> calls;
                        synchronized (WebService.this) {
                            isAuthenticating = false;
                            calls = new ArrayList<>(pending);
                            pending.clear();
                            if (isAuthenticated) {
                                previousSessionId = null;
                                setSession(response.getSessionId());
                            }
                        }
                        for (Call<?> waiting : calls) {
                            if (isAuthenticated)
                                send(waiting);
                            else
                                waiting.fail(response.isSuccessful() ? ServiceError.UNKNOWN : response.getError());
                        }
                    }
                }, false);
        call.needsSession = false;
        send(call);
    }

    private <T extends ServiceResult> T read(Class<T> resultClass, NetworkResponse response) {
        String type = response.headers == null ? null : response.headers.get("Content-Type");
        boolean isJson = type != null && type.startsWith("application/json");
        try {
            T result;
            if (resultClass == BinaryResult.class && !isJson) {
                result = resultClass.newInstance();
                ((BinaryResult) result).setBody(response.data);
            } else {
                result = gson.fromJson(new String(response.data, UTF8), resultClass);
                if (result == null)
                    return failure(resultClass, ServiceError.UNKNOWN);
            }
            if (response.statusCode >= 300 && result.getError() == null)
                result.setError(ServiceError.UNKNOWN);
            return result;
        } catch (Exception e) {
            return failure(resultClass, ServiceError.UNKNOWN);
        }
    }

    private static <T extends ServiceResult> T failure(Class<T> resultClass, ServiceError error) {
        try {
            T result = resultClass.newInstance();
            result.setError(error);
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private <T extends ServiceResult> void onResult(final Call<T> call, final T result) {
        ServiceError error = result.getError();
        // Only a fault of the session still in use is resolved: one dropped at a logout is over.
        if (call.resolve && resolver != null && error != null && (error.hasFault(1) || error.hasFault(2))
                && call.session != null && call.session.equals(sessionId)) {
            // One resolution at a time: the calls that fail meanwhile wait for its outcome
            final Runnable retry = new Runnable() {
                @Override
                public void run() {
                    send(call.copy());
                }
            };
            final Runnable giveUp = new Runnable() {
                @Override
                public void run() {
                    call.deliver(result);
                }
            };
            boolean isResolving = !resolving.isEmpty();
            resolving.put(retry, giveUp);
            if (isResolving)
                return;
            AuthenticationResult authentication = new AuthenticationResult();
            authentication.setError(error);
            resolver.resolve(authentication, new AuthenticationResolver.Listener() {
                @Override
                public void onResult(int code) {
                    Map<Runnable, Runnable> waiting = new LinkedHashMap<>(resolving);
                    resolving.clear();
                    for (Map.Entry<Runnable, Runnable> entry : waiting.entrySet())
                        (code == 1 || code == 2 ? entry.getKey() : entry.getValue()).run();
                }
            });
            return;
        }
        call.deliver(result);
    }

    /** One action on the wire. Volley parses off the main thread and delivers on it. */
    private class Call<T extends ServiceResult> extends Request<T> {
        private final Class<T> resultClass;
        private final String action;
        private final ParamMap params;
        private final Response.Listener<T> listener;
        private final boolean resolve;
        private boolean needsSession = true;
        private boolean isRenewed;
        private String session;

        Call(Class<T> resultClass, String action, ParamMap params, Response.Listener<T> listener, boolean resolve) {
            super(Method.POST, url + action, null);
            this.resultClass = resultClass;
            this.action = action;
            this.params = params;
            this.listener = listener;
            this.resolve = resolve;
            setShouldCache(false);
            setRetryPolicy(new DefaultRetryPolicy(15000, 0, 1f));
        }

        Call<T> copy() {
            return new Call<>(resultClass, action, params, listener, resolve);
        }

        @Override
        public Map<String, String> getHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (session != null)
                headers.put("Session", session);
            String language = settings.getLanguage();
            if (language != null)
                headers.put("Accept-Language", language);
            return headers;
        }

        @Override
        public String getBodyContentType() {
            return "application/json; charset=utf-8";
        }

        @Override
        public byte[] getBody() {
            return gson.toJson(params != null ? params : new ParamMap()).getBytes(UTF8);
        }

        @Override
        protected Response<T> parseNetworkResponse(NetworkResponse response) {
            return Response.success(read(resultClass, response), null);
        }

        @Override
        protected void deliverResponse(T response) {
            onResult(this, response);
        }

        @Override
        public void deliverError(VolleyError error) {
            NetworkResponse response = error.networkResponse;
            if (response == null) {
                fail(ServiceError.NO_CONNECTION);
            } else if (response.statusCode == 403 && needsSession && !isRenewed) {
                // The server no longer knows the session: get a new one and send once more
                if (session != null && session.equals(sessionId))
                    setSession(null);
                Call<T> retry = copy();
                retry.isRenewed = true;
                send(retry);
            } else {
                onResult(this, read(resultClass, response));
            }
        }

        void fail(ServiceError error) {
            deliver(failure(resultClass, error));
        }

        void deliver(T result) {
            if (listener != null)
                listener.onResponse(result);
        }
    }
}
