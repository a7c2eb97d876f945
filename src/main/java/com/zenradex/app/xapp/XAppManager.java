/*
 * Discovers accounts signed in to sibling apps and obtains a session from one of them.
 * queryAccounts broadcasts a request carrying a pending intent back to this app's XAppService, and
 * each reply returns through onUserFound, which merges users by id and notifies listeners. A timer
 * then ends the query and hands the collected list to each listener's onQueryEnded. requestSession
 * fires the chosen user's session intent, and the answer comes back through onSessionCreated,
 * either to a one-shot SessionListener or to a forced sign-in. The flags isQueryActive and
 * isRequestingSession keep at most one query and one session request in flight.
 */
package com.zenradex.app.xapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.util.Log;

import com.android.volley.Response;
import com.zenradex.app.App;
import com.zenradex.core.web.AuthenticationResult;

import java.util.ArrayList;
import java.util.List;

public class XAppManager {
    /**
     * Time the query waits for the first answer; each answer then resets the wait to
     * QUERY_INCREMENTAL_TIMEOUT_MILLIS. Example: answers at 1000 and 1400 ms move the end from
     * 1500 to 1600 and then to 2000 ms.
     */
    private final static int QUERY_INITIAL_TIMEOUT_MILLIS = 1500;
    private final static int QUERY_INCREMENTAL_TIMEOUT_MILLIS = 600;

    private Context context;
    /**
     * Users gathered during the current query, one per id; replaced by a fresh list when the query
     * ends, so it is empty between queries.
     */
    private List<User> queriedUsers;
    private List<Listener> listeners;
    private boolean isQueryActive;
    /**
     * Bound to the looper of the thread that constructs the manager; listener callbacks and the
     * query timeout run on that thread, while replies arrive on XAppService's worker thread.
     */
    private Handler handler;
    /**
     * Pending timeout task of the active query; set to null once it has run.
     */
    private QueryRunnable endRunnable;
    private boolean isRequestingSession;
    /**
     * Receives the next session id and is cleared after use; when null, onSessionCreated signs in
     * directly.
     */
    private SessionListener sessionListener;

    public XAppManager(Context context) {
        this.context = context;
        queriedUsers = new ArrayList<>();
        listeners = new ArrayList<>();
        handler = new Handler();
    }

    /**
     * Signs in without asking only when a query finds exactly one account; see ImplicitListener.
     */
    public void performImplicitAuthentication() {
        ImplicitListener.tryImplicitAuthentication(this);
    }

    /**
     * Returns a copy, so callers can't change the query's list; it is empty unless a query is
     * running.
     */
    public List<User> getAccounts() {
        return new ArrayList<>(queriedUsers);
    }

    /**
     * Calls made while a query is running do nothing, so listeners added in the meantime share
     * that query's result.
     */
    public void queryAccounts() {
        if (!isQueryActive) {
            endRunnable = new QueryRunnable();
            // The timer is armed before broadcasting so the query ends even if no app answers.
            handler.postDelayed(endRunnable, QUERY_INITIAL_TIMEOUT_MILLIS);

            Log.i("XAPP", context.getPackageName() + " queryAccounts");
            isQueryActive = true;
            Intent accountsIntent = new Intent(XAppService.GET_ACCOUNTS);
            // From API 16 on, the broadcast is flagged so receivers run at foreground priority.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                accountsIntent.addFlags(Intent.FLAG_RECEIVER_FOREGROUND);
            // Pending intent that answering apps fire to deliver their account to this app's
            // XAppService as PROCESS_ACCOUNT; request code 0 with FLAG_UPDATE_CURRENT reuses one
            // pending intent across queries.
            Intent processAccountIntent = new Intent(XAppService.PROCESS_ACCOUNT, null, context,
                    XAppService.class);
            PendingIntent processAccountPendingIntent = PendingIntent.getService(context, 0,
                    processAccountIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            accountsIntent.putExtra(XAppService.ARG_PENDING_INTENT, processAccountPendingIntent);
            // Only apps holding XAppService.PERMISSION receive the request.
            context.sendBroadcast(accountsIntent, XAppService.PERMISSION);
        }
    }

    /**
     * Adds a one-shot listener and starts a query, or joins the one already running.
     */
    public void queryAccounts(QueryListener listener) {
        AccountListener.query(this, listener);
    }

    public boolean requestSession(User user) {
        return requestSession(user, null);
    }

    /**
     * Returns true once the user's session intent was sent, and false if a request is already
     * pending or sending fails. The listener may be null; it gets the session id later through
     * onSessionCreated.
     */
    public boolean requestSession(User user, SessionListener listener) {
        if (!isRequestingSession) {
            Log.i("XAPP", context.getPackageName() + " requestSession");
            try {
                // Fill-in extras for the other app's GET_SESSION pending intent: where to send the
                // session id back and which package it is for.
                Intent result = new Intent();
                Intent processSessionIntent = new Intent(XAppService.PROCESS_SESSION, null, context,
                        XAppService.class);
                PendingIntent processSessionPendingIntent = PendingIntent.getService(context, 0,
                        processSessionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                result.putExtra(XAppService.ARG_PENDING_INTENT, processSessionPendingIntent);
                result.putExtra(XAppService.ARG_PACKAGE_NAME, context.getPackageName());
                // PendingIntent.send throws CanceledException when that intent is no longer valid;
                // the listener and flag are only set after a successful send.
                user.sessionIntent.send(context, 0, result);
                this.sessionListener = listener;
                isRequestingSession = true;
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Called from XAppService for each account reply; it does nothing once the query has ended, so
     * late replies are dropped.
     */
    public void onUserFound(com.zenradex.core.models.User u, final String packageName, PendingIntent sessionIntent) {
        if (isQueryActive) {
            // each answer extends the query window
            handler.removeCallbacks(endRunnable);
            handler.postDelayed(endRunnable, QUERY_INCREMENTAL_TIMEOUT_MILLIS);

            // The same id reported by several apps maps to one User; the first reply's session
            // intent is kept, and later replies only add their package.
            User user = null;
            for (User item : queriedUsers) {
                if (item.getId() == u.getId()) {
                    user = item;
                    break;
                }
            }

            Log.i("XAPP", context.getPackageName() + " onAccountFound");

            final boolean isNew = user == null;
            if (isNew) {
                user = new User(u, sessionIntent);
                queriedUsers.add(user);
            }

            user.packages.add(packageName);

            final User finalUser = user;
            // Listeners are notified on the handler's thread: the first reply for an id reports
            // onAccountFound, later ones onAccountUpdated.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < listeners.size(); i++) {
                        Listener listener = listeners.get(i);
                        if (isNew)
                            listener.onAccountFound(finalUser);
                        else
                            listener.onAccountUpdated(finalUser);
                    }
                }
            });
        }
    }

    /**
     * Clears the pending flag first so a new request can start.
     */
    public void onSessionCreated(final String sessionId) {
        isRequestingSession = false;
        if (sessionListener != null) {
            // The listener is one-shot and is dropped after it receives this id.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sessionListener.onSessionResponse(sessionId);
                    sessionListener = null;
                }
            });
        } else {
            // With no listener, the session id is exchanged with the web service for a sign-in,
            // and on success a Snackbar on the current activity shows the user's name.
            App.getInstance().getWebService().forceAuthentication(sessionId, new Response.Listener<AuthenticationResult>() {
                @Override
                public void onResponse(AuthenticationResult response) {
                    if (response.isSuccessful() && response.getUser() != null)
                        Snackbar.make(App.getInstance().getActivity().getWindow().getDecorView(), "Signed in as: "
                                + response.getUser().getName(), Snackbar.LENGTH_SHORT).show();
                }
            });

            Log.i("XAPP", App.getInstance().getPackageName() + "PROCESS_SESSION");
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) { listeners.remove(listener); }

    /**
     * Runs when the query window expires.
     */
    private class QueryRunnable implements Runnable {
        @Override
        public void run() {
            if (isQueryActive) {
                endRunnable = null;
                // Swapping in a new list hands the collected users to listeners and lets the next
                // query start empty.
                List<User> users = queriedUsers;
                queriedUsers = new ArrayList<>();
                isQueryActive = false;
                // listeners may remove themselves while being notified
                List<Listener> currentListeners = new ArrayList<>(listeners);
                for (int i = 0; i < currentListeners.size(); i++) {
                    Listener listener = currentListeners.get(i);
                    listener.onQueryEnded(users);
                }
            }
        }
    }

    /**
     * Adapts a QueryListener into a Listener that removes itself at the first query end it sees.
     */
    private static class AccountListener implements Listener {
        private XAppManager manager;
        private QueryListener listener;

        private AccountListener(XAppManager manager, QueryListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        @Override
        public void onAccountFound(User user) { }

        @Override
        public void onAccountUpdated(User user) { }

        @Override
        public void onQueryEnded(List<User> foundUsers) {
            // Removing itself during notification works because QueryRunnable iterates a copy of
            // the listeners.
            manager.removeListener(this);
            listener.onQueryEnded(foundUsers);
        }

        public static void query(XAppManager manager, QueryListener listener) {
            AccountListener accountListener = new AccountListener(manager, listener);
            manager.addListener(accountListener);
            manager.queryAccounts();
        }
    }

    private static class ImplicitListener implements Listener {
        /**
         * Static, so at most one implicit attempt runs at a time across all managers.
         */
        private static boolean isRunning;

        private XAppManager manager;

        private ImplicitListener(XAppManager manager) {
            this.manager = manager;
        }

        @Override
        public void onAccountFound(User user) { }

        @Override
        public void onAccountUpdated(User user) { }

        @Override
        public void onQueryEnded(List<User> foundUsers) {
            // A session is requested only when exactly one account answered; with zero or several,
            // nothing is requested.
            if (foundUsers.size() == 1)
                manager.requestSession(foundUsers.get(0));

            manager.removeListener(this);
            ImplicitListener.isRunning = false;
        }

        public static void tryImplicitAuthentication(XAppManager manager) {
            if (!ImplicitListener.isRunning) {
                ImplicitListener implicitListener = new ImplicitListener(manager);
                manager.addListener(implicitListener);

                ImplicitListener.isRunning = true;

                // If a running query has already found more than one account, the attempt ends at
                // once; otherwise it starts a query or joins the running one.
                if (manager.getAccounts().size() > 1) {
                    manager.removeListener(implicitListener);
                    ImplicitListener.isRunning = false;
                }
                else
                    manager.queryAccounts();
            }
        }
    }

    /**
     * An account found in another app, with the packages that reported it and the pending intent
     * used to ask for its session.
     */
    public static class User extends com.zenradex.core.models.User {
        private List<String> packages;
        private PendingIntent sessionIntent;

        public User(com.zenradex.core.models.User user, PendingIntent sessionIntent) {
            setId(user.getId());
            setName(user.getName());
            setEmail(user.getEmail());
            setHasAvatar(user.hasAvatar());
            packages = new ArrayList<>();
            this.sessionIntent = sessionIntent;
        }

        /**
         * Returns the live list, not a copy.
         */
        public List<String> getPackages() {
            return packages;
        }
    }

    public interface QueryListener {
        void onQueryEnded(List<User> users);
    }

    /**
     * onAccountFound and onAccountUpdated arrive while the query runs, before onQueryEnded.
     */
    public interface Listener extends QueryListener {
        void onAccountFound(User user);
        void onAccountUpdated(User user);
    }

    public interface SessionListener {
        void onSessionResponse(String sessionId);
    }
}
