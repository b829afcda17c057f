package com.mivevo.lagumaskmasterwallpaperoffline;

import android.os.AsyncTask;

import java.io.File;

/** Deletes a file off the main thread and reports whether it is gone. */
final class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    interface OnFileDeleteListener {
        void onFileDeleted(boolean success);
    }

    private final OnFileDeleteListener listener;

    FileDeleteTask(OnFileDeleteListener listener) {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // Only the first path is deleted. The result is false also when there was no file to
        // delete.
        return new File(paths[0]).delete();
    }

    @Override
    protected void onPostExecute(Boolean success) {
        // AsyncTask runs this on the main thread.
        listener.onFileDeleted(success);
    }
}
