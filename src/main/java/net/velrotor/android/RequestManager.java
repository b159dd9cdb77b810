/*
 * Runs HTTP downloads with at most five in flight and queues the rest in arrival order. request
 * either moves a RequestInfo into progress and starts a RequestTask on the thread pool, or appends
 * it to queue. When a task finishes, onPostExecute removes it from progress, starts the next
 * queued request, and then notifies the request's own listener and every global listener. The
 * queue, progress and listener lists are plain ArrayLists, so calls to request are made on the
 * main thread, where onPostExecute also runs, keeping every change on one thread.
 */
package net.velrotor.android;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.velrotor.java.RequestHelper;
import net.velrotor.java.StringUtil;

public class RequestManager {
    private int maxRequest = 5;
    /**
     * Requests waiting for a free slot, served from index 0 first.
     */
    public final List<RequestInfo> queue = new ArrayList<>();
    /**
     * Requests whose task is running; its size is what maxRequest is checked against.
     */
    public final List<RequestInfo> progress = new ArrayList<>();

    public static class RequestInfo {
        public String urlString;
        public String body;

        public String title;

        public String saveDirectoryPath;
        public int contentSize;
        public int received;

        public RequestManagerListener listener;
        public Map<String, Object> extra;

        public boolean saveToAlbum;
        public Context applicationContext;

        /**
         * Two infos with the same URL and body are equal; otherwise equality falls back to
         * identity. progress.indexOf relies on this.
         */
        @Override
        public boolean equals(Object object) {
            if (object instanceof RequestInfo) {
                RequestInfo another = (RequestInfo) object;
                if (StringUtil.equals(urlString, another.urlString) &&
                        StringUtil.equals(body, another.body)) {
                    return true;
                }
            }

            return super.equals(object);
        }
    }

    public interface RequestManagerListener {
        void onRequestStart(RequestManager manager, RequestManager.RequestInfo info);
        void onDataReceived(RequestManager manager, RequestManager.RequestInfo info);
        void onRequestComplete(RequestManager manager, RequestManager.RequestInfo info, byte[] bytes);
    }

    public void request(String urlString, String postBody) {
        RequestManager.RequestInfo requestInfo = new RequestManager.RequestInfo();
        requestInfo.urlString = urlString;
        requestInfo.body = postBody;
        request(requestInfo);
    }

    /**
     * Notified of every request's start, progress and completion, each time after the request's
     * own listener.
     */
    private final List<RequestManagerListener> globalListeners = new ArrayList<>();

    public void addGlobalListener(RequestManagerListener listener) {
        // contains keeps the same listener from being called twice per event.
        if (globalListeners.contains(listener) == false) {
            globalListeners.add(listener);
        }
    }

    public void removeGlobalListener(RequestManagerListener listener) {
        globalListeners.remove(listener);
    }

    public void request(final RequestInfo requestInfo) {
        // Example: with five requests in progress, a sixth goes to queue and starts only after one
        // of the five completes.
        if (progress.size() < maxRequest) {
            progress.add(requestInfo);

            // Start callbacks run synchronously on the caller's thread before the task is
            // launched.
            if (requestInfo.listener != null) {
                requestInfo.listener.onRequestStart(RequestManager.this, requestInfo);
            }

            for (RequestManagerListener listener : globalListeners) {
                listener.onRequestStart(this, requestInfo);
            }

            RequestTask requestTask = new RequestTask();
            requestTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, requestInfo);
        }
        else {
            queue.add(requestInfo);
        }
    }

    /**
     * Starts at most one queued request, because each completion frees exactly one slot.
     */
    private void dequeue() {
        if (queue.size() > 0) {
            request(queue.remove(0));
        }
    }

    private class RequestTask extends AsyncTask {
        @Override
        protected Object doInBackground(final Object[] params) {
            final RequestInfo requestInfo = (RequestInfo) params[0];

            String urlString = requestInfo.urlString;
            final RequestHelper.RequestHelperListener requestHelperListener = new RequestHelper.RequestHelperListener() {
                @Override
                public void onDataReceived(Map<String, Object> params, int read, int received) {
                    // received is the running byte count reported by RequestHelper; these
                    // callbacks come from the download inside doInBackground rather than from
                    // onPostExecute.
                    requestInfo.received = received;

                    if (requestInfo.listener != null) {
                        requestInfo.listener.onDataReceived(RequestManager.this, requestInfo);
                    }

                    for (RequestManagerListener listener : globalListeners) {
                        listener.onDataReceived(RequestManager.this, requestInfo);
                    }
                }
            };

            // Blocks this worker thread until the download ends.
            byte[] bytes = RequestHelper.getHttpBytes(urlString, "utf-8", null, requestHelperListener);

            // Only logs, and only when saveToAlbum is set together with a context; no album write
            // happens in this method.
            if (requestInfo.saveToAlbum && requestInfo.applicationContext != null) {
                Log.d("farming_wholesale", "save to album, urlString = " + urlString + ", bytes = " + bytes.length);
            }

            // Packs the info with the bytes so onPostExecute can tell which request finished.
            return new Object[] {requestInfo, bytes};
        }

        @Override
        protected void onPostExecute(Object results) {
            super.onPostExecute(results);

            Object objs[] = (Object[]) results;
            final RequestInfo requestInfo = (RequestInfo) objs[0];
            byte[] bytes = (byte[]) objs[1];

            // indexOf uses RequestInfo.equals, so if two in-progress requests share URL and body,
            // the first of them is removed, whichever one finished; the -1 returned for a missing
            // entry is skipped by the range check.
            int index = progress.indexOf(requestInfo);
            if (0 <= index && index < progress.size()) {
                progress.remove(index);
            }
            // The freed slot is refilled before the callbacks run, so requests already waiting get
            // it ahead of any request made from inside a listener.
            dequeue();

            if (requestInfo.listener != null) {
                requestInfo.listener.onRequestComplete(RequestManager.this, requestInfo, bytes);
            }

            for (RequestManagerListener listener : globalListeners) {
                listener.onRequestComplete(RequestManager.this, requestInfo, bytes);
            }
        }
    }
}
