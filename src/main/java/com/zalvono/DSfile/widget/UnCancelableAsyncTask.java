/*
 * An AsyncTask base: subclasses supply doInBackground, and the given ProgressDialog is shown with
 * a message and back-cancel disabled before the work runs, then dismissed afterwards in
 * onPostExecute.
 */
package com.zalvono.DSfile.widget;

import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.zalvono.DSfile.R;
import com.zalvono.DSfile.app.App;

public abstract class UnCancelableAsyncTask extends AsyncTask<Void, Void, Void> {

    private ProgressDialog progressDialog;
    private String loadingString;

    public UnCancelableAsyncTask(ProgressDialog progressDialog, String doingString) {
        this.progressDialog = progressDialog;
        this.loadingString = doingString;
    }

    public UnCancelableAsyncTask(ProgressDialog progressDialog) {
        // The default message is the app's loading string.
        this(progressDialog, App.getContext().getString(R.string.loading));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setMessage(loadingString);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        progressDialog.dismiss();
    }

}
