/*
 * Scrapes the schedule page for .xls links, lets the user pick one in a dialog, and starts a
 * DownloadScheduleTask for it. doInBackground fetches SCHEDULE_PAGE_URL with Jsoup and pairs each
 * spreadsheet link with the text of its list item. onPostExecute shows an error dialog when
 * nothing was found or no path list was given. Otherwise it hides the schedule already stored at
 * the default path from the choices and maps the tapped row back to the full Url list. close tears
 * down this task's dialogs and any download it started.
 */
package com.ralrilia.poliplanner.task;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;

import com.ralrilia.poliplanner.data.ScheduleContract;
import com.ralrilia.poliplanner.pojo.Path;
import com.ralrilia.poliplanner.pojo.Url;

import java.io.IOException;
import java.util.ArrayList;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

public class GetScheduleTask extends AsyncTask<Void, Void, ArrayList<Url>> {

    private Context context = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Shared with the DownloadScheduleTask, which updates it after a download.
     */
    private ArrayList<Path> schedulePathList = null;
    /**
     * Whichever alert is currently shown, kept so close can dismiss it.
     */
    private Dialog dialog = null;
    private DownloadScheduleTask downloadTask = null;
    /**
     * Handed to the DownloadScheduleTask when the user picks a schedule, so it must be set before
     * that tap.
     */
    private AfterGetScheduleListener mListener;

    public GetScheduleTask(Context context, ArrayList<Path> list){
        this.context = context;
        this.schedulePathList = list;
    }

    @Override
    protected final void onPreExecute() {
        super.onPreExecute();

        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Buscando enlaces..");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                close();
            }
        });
        mProgressDialog.show();
    }

    @Override
    protected final ArrayList<Url> doInBackground(Void... params) {
        ArrayList<Url> scheduleUrls;
        Document doc = null;
        try {
            // Any I/O failure leaves doc null, which is reported as no schedule found.
            doc = Jsoup.connect(ScheduleContract.SCHEDULE_PAGE_URL).get();
        } catch (IOException e) {
            // error connecting with server
        }

        if (doc == null)
            return null;
        // filling array with schedule file paths in the server
        scheduleUrls = new ArrayList<>();
        // Picks list items that contain a link ending in .xls, then those links within them; each
        // href is kept exactly as written in the page.
        Elements liElements = doc.select("li:has([href$=.xls])");
        Elements aElements = liElements.select("[href$=.xls]");
        for (int i = 0; i < aElements.size(); i++ ){
            // The description is the text of the list item that holds this link.
            String description = aElements.get(i).closest("li").text();
            scheduleUrls.add(new Url(description, aElements.get(i).attr("href")));
        }

        return scheduleUrls;
    }

    @Override
    protected void onPostExecute(final ArrayList<Url> urls) {
        super.onPostExecute(urls);
        mProgressDialog.dismiss();

        // null covers a connection failure and an empty list covers a page without links; both
        // show the same message.
        if (urls == null || urls.size() == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setMessage("No se ha encontrado ningun horario en la polipagina, favor, seleccionarlo manualmente")
                    .setTitle("Error")
                    .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builder.create();
            dialog.show();
        }else {
            ArrayList<String> descriptions = new ArrayList<>();
            for (Url url : urls)
                descriptions.add(url.getDescription());

            if (schedulePathList == null) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Mensaje")
                        .setMessage("Error obteniendo los enlaces, intentelo denuevo")
                        .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
                dialog = builder.create();
                dialog.show();
            } else {
                // Stays null when no stored path is the default one; becomes -1 when that entry's
                // description matches no link, and otherwise holds the position removed from
                // descriptions.
                Integer jsonIndex = null;
                if (schedulePathList.size() > 0) {
                    int indexSche = -1;
                    for (int i = 0; i < schedulePathList.size(); i++) {
                        if (schedulePathList.get(i).getPath().equals(ScheduleContract.DEFAULT_SCHEDULE_PATH)) {
                            indexSche = i;
                            break;
                        }
                    }

                    if (indexSche != -1) {
                        Path pathObj = schedulePathList.get(indexSche);
                        // Only the first link with the same description is removed, so the
                        // schedule already stored is not offered again.
                        jsonIndex = descriptions.indexOf(pathObj.getDescription());
                        if (jsonIndex != -1)
                            descriptions.remove((int) jsonIndex);
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                if (descriptions.size() != 0) {
                    final Integer finalJsonIndex = jsonIndex;
                    builder.setTitle("Elegir horario")
                            .setItems(descriptions.toArray(new String[0]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Url urlToDown;
                                    // Rows at or after the removed position are shifted by one;
                                    // with links A, B, C and B removed, tapping row 1 (C) gives
                                    // urls.get(2), while row 0 gives urls.get(0).
                                    if (finalJsonIndex == null || finalJsonIndex == -1 || which < finalJsonIndex)
                                        urlToDown = urls.get(which);
                                    else
                                        urlToDown = urls.get(which + 1);

                                    // start download
                                    downloadTask = new DownloadScheduleTask(context, schedulePathList, mListener);
                                    downloadTask.execute(urlToDown);
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // nothing since is only a list
                                }
                            });
                } else {
                    // Shown when the only link found is the schedule already stored.
                    builder.setTitle("Mensaje")
                            .setMessage("No se ha encontrado ningun horario nuevo en la polipagina")
                            .setNegativeButton("OK", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                }

                // Builds whichever of the two dialogs was configured above.
                dialog = builder.create();
                dialog.show();
            }
        }
    }

    /**
     * Cancels the scrape, dismisses the progress and choice dialogs, and closes a started
     * download, which also removes its file.
     */
    public void close(){
        cancel(true);
        if (mProgressDialog.isShowing())
            mProgressDialog.dismiss();

        if (dialog != null && dialog.isShowing())
            dialog.dismiss();

        if (downloadTask != null)
            downloadTask.close();
    }

    public final void setListener(AfterGetScheduleListener listener) {
        this.mListener = listener;
    }

    public interface AfterGetScheduleListener{
        void onPostExecuteConcluded();
    }
}
