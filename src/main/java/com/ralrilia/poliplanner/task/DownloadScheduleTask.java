/*
 * Downloads one schedule file from a Url into the fixed path DEFAULT_SCHEDULE_PATH and then
 * records it in the shared list of known schedule paths. onPreExecute shows a cancelable progress
 * dialog and takes a partial wake lock, and doInBackground streams the HTTP body to disk while
 * publishing a percentage. onPostExecute releases the lock, updates or appends the Path entry with
 * the Url's description, saves the list as JSON under the name pathFile, and calls the listener. A
 * null result means success; any other string is an error message shown in a toast. Cancelling
 * through close or the dialog deletes the file in onCancelled.
 */
package com.ralrilia.poliplanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.Toast;

import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.make_schedule_wizard.WizardFragment;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Url;
import com.google.gson.Gson;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class DownloadScheduleTask extends AsyncTask<Url, Integer, String> {
    // Component way to asynchronously download a file.

    private Url url = null;
    private ProgressDialog mProgressDialog = null;
    private Context context;
    /**
     * Owned by the caller and changed in place when the download succeeds.
     */
    private ArrayList<Path> schedulePathList = null;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Called only after a successful download and save; it is not null-checked, so callers must
     * pass one.
     */
    private GetScheduleTask.AfterGetScheduleListener mListener = null;

    public DownloadScheduleTask(Context context, ArrayList<Path> schedulePathList, GetScheduleTask.AfterGetScheduleListener listener) {
        this.context = context;
        this.schedulePathList = schedulePathList;
        this.mListener = listener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Descargando Horario..");
        mProgressDialog.setIndeterminate(true);
        mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });

        // take CPU lock to prevent CPU from going off if the user
        // presses the power button during download
        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The lock is released in onPostExecute or in close, and close checks isHeld first.
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, getClass().getName());
        mWakeLock.acquire();
        mProgressDialog.show();
    }
    @Override
    protected String doInBackground(Url... params) {
        InputStream input = null;
        OutputStream output = null;
        HttpURLConnection connection = null;
        try {
            // Only the first Url is downloaded; any others passed to execute are ignored.
            this.url = params[0];
            // establish connection and download file
            URL url = new URL(params[0].getUrl());
            connection = (HttpURLConnection) url.openConnection();
            connection.connect();
            // expect HTTP 200 OK, so we don't mistakenly save error report
            // instead of the file
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return "Server returned HTTP " + connection.getResponseCode()
                        + " " + connection.getResponseMessage();
            }
            // this will be useful to display download percentage
            // might be -1: server did not report the length
            int fileLength = connection.getContentLength();
            // download the file
            input = connection.getInputStream();
            File horario = new File(ScheduleContract.DEFAULT_SCHEDULE_PATH);
            // Creates missing parent directories; the FileOutputStream then truncates an existing
            // file at that path.
            horario.getParentFile().mkdirs();
            output = new FileOutputStream(horario);
            byte data[] = new byte[4096];
            // total is a long so total * 100 cannot overflow for large files; for a 20000 byte
            // file with 8192 bytes read, the bar shows 8192*100/20000 = 40.
            long total = 0;
            int count;
            while ((count = input.read(data)) != -1) {
                // allow canceling with back button
                if (isCancelled()) {
                    input.close();
                    // After cancel, AsyncTask skips onPostExecute and calls onCancelled instead,
                    // which deletes the file written so far.
                    return null;
                }
                total += count;
                // publishing the progress....
                if (fileLength > 0) // only if total length is known
                    publishProgress((int) (total * 100 / fileLength));
                output.write(data, 0, count);
            }
        } catch (IOException e){
            // The exception's toString becomes the message shown in the error toast.
            return "" + e;
        } finally {
            // Streams and connection are released on every path, including the early returns
            // above.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
            if (connection != null)
                connection.disconnect();
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        super.onProgressUpdate(progress);
        // Only reached when the server sent a content length, so otherwise the dialog stays
        // indeterminate.
        mProgressDialog.setIndeterminate(false);
        mProgressDialog.setMax(100);
        mProgressDialog.setProgress(progress[0]);
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        mWakeLock.release();
        mProgressDialog.dismiss();

        if (result != null){
            Toast.makeText(context, "Download error: " +result,Toast.LENGTH_LONG).show();
            mProgressDialog.cancel();
        }
        else{
            Toast.makeText(context,"File downloaded", Toast.LENGTH_SHORT).show();

            if (schedulePathList.size() > 0){
                // Every entry already pointing at the default path gets the new description, and a
                // new entry is appended only when none matched; an empty list goes straight to the
                // same append.
                boolean existFlag = false;
                for (int i = 0; i < schedulePathList.size(); i++){
                    Path path = schedulePathList.get(i);
                    if (path.getPath().equals(ScheduleContract.DEFAULT_SCHEDULE_PATH)){
                        path.setDescription(url.getDescription());
                        existFlag = true;
                    }
                }

                if (!existFlag)
                    schedulePathList.add(new Path(url.getDescription(), ScheduleContract.DEFAULT_SCHEDULE_PATH));
            }else
                schedulePathList.add(new Path(url.getDescription(), ScheduleContract.DEFAULT_SCHEDULE_PATH));

            // The whole list is rewritten as JSON, so existing entries are saved again together
            // with the updated one.
            WizardFragment.write(context, new Gson().toJson(schedulePathList), "pathFile");

            mListener.onPostExecuteConcluded();
        }
    }

    @Override
    protected void onCancelled (String s){
        // Deletes the file at the default path that the cancelled download was writing to.
        File f = new File(ScheduleContract.DEFAULT_SCHEDULE_PATH);
        if (f.delete()) {
        }
    }

    /**
     * Cancels with interruption, hides the dialog and releases the wake lock if still held; it
     * serves as the dialog's cancel listener and is also called by GetScheduleTask.close.
     */
    public void close(){
        cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing())
            mProgressDialog.dismiss();
        if (mWakeLock.isHeld())
            mWakeLock.release();
    }
}
