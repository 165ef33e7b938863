/*
 * Callbacks for a background job: its cancellation, start, work, result of type T and error.
 */
package ru.jalnezo.simedpatientcommon.core;

public interface OnAsynchronousProcessingChangesListener<T> {
    void onCancelled();

    void onPreExecute();

    void doInBackground();

    void onPostExecute(T result);

    void onError(Exception e);
}
