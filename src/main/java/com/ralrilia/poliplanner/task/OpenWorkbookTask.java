/*
 * Loads a user-picked .xls schedule on a background thread and, when the workbook has a sheet
 * named IIN, publishes it and the column positions found in its header into the static fields of
 * ScheduleContract. onPreExecute shows a cancelable progress dialog, doInBackground opens the
 * file, checks the sheet and calls setCellPos, and onPostExecute closes the dialog and either
 * notifies the AfterOpenListener or shows the failure text as a toast. Cancelling the dialog runs
 * close, which cancels the task. The listener has to be set before the task finishes for a success
 * to be reported.
 */
package com.ralrilia.poliplanner.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Environment;
import android.widget.Toast;

import com.ralrilia.poliplanner.data.ScheduleContract;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.apache.poi.hssf.usermodel.HSSFCell;
import org.apache.poi.hssf.usermodel.HSSFSheet;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;

public class OpenWorkbookTask extends AsyncTask<String, Void, String> {

    private ProgressDialog mProgressDialog = null;
    private Context context = null;
    /**
     * Optional: when null, a successful load finishes silently once the dialog closes.
     */
    private AfterOpenListener mListener;

    public OpenWorkbookTask(Context context) {
        this.context = context;
    }

    protected void onPreExecute() {
        super.onPreExecute();
        mProgressDialog = new ProgressDialog(context);
        mProgressDialog.setMessage("Abriendo horario...");
        mProgressDialog.setCancelable(true);
        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Backing out of the dialog stops the background work as well, not only the
                // dialog.
                close();
            }
        });
        mProgressDialog.show();
    }

    /**
     * Returns null if success, or a String with the message of failure if one happens.
     */
    @Override
    protected String doInBackground(String... paths) {
        boolean isSuccessful = true;
        String failureDescription = null;
        FileInputStream scheduleIn = null;
        // Both mounted and read-only mounted states count as readable, since the file is only
        // read.
        if (!isExternalStorageReadable()) {
            failureDescription = "Error al leer el horario";
            isSuccessful = false;
        } else {
            try {
                // Only the first path is used, and calling execute with no path throws here, which
                // the generic catch below reports.
                scheduleIn = new FileInputStream(new File(paths[0]));
                // HSSFWorkbook reads the binary .xls format, so an .xlsx or non-spreadsheet file
                // fails in this constructor and ends in one of the catches.
                HSSFWorkbook scheduleInBook = new HSSFWorkbook(scheduleIn);
                // The sheet name is the only check that the file is the expected schedule.
                HSSFSheet mainSheet = scheduleInBook.getSheet("IIN");
                if (mainSheet == null) {
                    failureDescription = "Estas segur@ de que este es el horario?";
                    isSuccessful = false;
                } else {
                    // The new workbook and column positions are written after this reset, so the
                    // reset cannot clear them.
                    ScheduleContract.reinitialize();
                    ScheduleContract.scheduleBook = scheduleInBook;
                    setCellPos(mainSheet);
                }
            } catch (FileNotFoundException e) {
                failureDescription = "El horario no se ha encontrado";
                isSuccessful = false;
            } catch (IOException e) {
                failureDescription = "Ocurrio un error al intentar abrir el horario";
                isSuccessful = false;
            } catch (Exception e) {
                failureDescription = "Error al abrir el horario :(, contáctenos";
                isSuccessful = false;
            } finally {
                // Runs on every path, success included; the workbook has already been read by its
                // constructor, so closing the stream leaves scheduleBook usable.
                try {
                    if (scheduleIn != null)
                        scheduleIn.close();
                } catch (IOException e) { }
            }
        }
        // A null result means success, and onPostExecute relies on this to choose between the
        // listener and a toast.
        return isSuccessful ? null : failureDescription;
    }

    public boolean isExternalStorageReadable() {
        String state = Environment.getExternalStorageState();
        return (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state));
    }

    /**
     * Takes the first row whose first cell text starts with Item as the header and the row above
     * it as the group labels, then records the index of each known header column in
     * ScheduleContract.
     */
    private void setCellPos(HSSFSheet mainSheet) {
        Cell itemCell = null;
        int i = 0;
        // Missing rows up to the last one, null and non-text cells are skipped. If no row starts
        // with "Item", the missing row after the last one throws and the caller reports the
        // generic error.
        while (itemCell == null || itemCell.getCellType() != HSSFCell.CELL_TYPE_STRING
                || !(itemCell.getStringCellValue().startsWith("Item"))) {
            Row row = mainSheet.getRow(i);
            itemCell = (row == null && i < mainSheet.getLastRowNum()) ? null : row.getCell(0);
            i++;
        }
        // The loop increments once past the matching row, so it steps back here: with Item in row
        // 5 the loop exits with i = 6, giving header 5 and pre-header 4.
        i--;
        ScheduleContract.HEADER_ROW_POS = i;
        ScheduleContract.PREHEADER_ROW_POS = i - 1;
        Row headerRow = mainSheet.getRow(ScheduleContract.HEADER_ROW_POS);
        Row preHeaderRow = mainSheet.getRow(ScheduleContract.PREHEADER_ROW_POS);
        // getLastCellNum is one past the last cell index, so every header column is visited.
        // Unknown labels are ignored, and a label seen twice keeps the later column. Branches are
        // tried in order and the first match wins, so the exam AULA tests run before the weekday
        // AULA tests.
        for (i = 0; i < headerRow.getLastCellNum(); i++) {
            // A missing header cell makes this throw, which ends the load with the generic error.
            String cellValue = headerRow.getCell(i).getStringCellValue();
            // Each exam group's pre-header label sits above its first column, so Día checks column
            // i, Hora checks i - 1 and AULA checks i - 2. With 1er. Final above column 20, Día is
            // 20, Hora 21 and AULA 22, and the review Día at 23 and Hora at 24 are found through
            // the Revisión label plus the 1er. Final label 3 or 4 columns back. An AULA directly
            // left of a weekday name is that day's classroom, and the 2do. Final AULA is taken
            // only when the column two to its right is not also AULA.
            if (cellValue.equals("Asignatura"))
                ScheduleContract.COL_SUBJECT = i;
            else if (cellValue.equals("Sigla carrera"))
                ScheduleContract.COL_CAREER_CODE = i;
            else if (cellValue.equals("Enfasis"))
                ScheduleContract.COL_SPECIALISM = i;
            else if (cellValue.equals("Sección"))
                ScheduleContract.COL_SECTION = i;
            else if (cellValue.equals("Apellido"))
                ScheduleContract.COL_TEACHER_LAST_NAME = i;
            else if (cellValue.equals("Nombre"))
                ScheduleContract.COL_TEACHER_NAME = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("1er. Parcial"))
                ScheduleContract.COL_FIRST_EXAM_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("1er. Parcial"))
                ScheduleContract.COL_FIRST_EXAM_TIME = i;
            else if (cellValue.equals("AULA") && preHeaderRow.getCell(i - 2).getStringCellValue().equals("1er. Parcial"))
                ScheduleContract.COL_FIRST_EXAM_CLASSROOM = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("2do. Parcial"))
                ScheduleContract.COL_SECOND_EXAM_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("2do. Parcial"))
                ScheduleContract.COL_SECOND_EXAM_TIME = i;
            else if (cellValue.equals("AULA") && preHeaderRow.getCell(i - 2).getStringCellValue().equals("2do. Parcial"))
                ScheduleContract.COL_SECOND_EXAM_CLASSROOM = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("1er. Final"))
                ScheduleContract.COL_FIRST_FINAL_EXAM_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("1er. Final"))
                ScheduleContract.COL_FIRST_FINAL_EXAM_TIME = i;
            else if (cellValue.equals("AULA") && preHeaderRow.getCell(i - 2).getStringCellValue().equals("1er. Final"))
                ScheduleContract.COL_FIRST_FINAL_EXAM_CLASSROOM = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("Revisión")
                    && preHeaderRow.getCell(i - 3).getStringCellValue().equals("1er. Final"))
                ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("Revisión")
                    && preHeaderRow.getCell(i - 4).getStringCellValue().equals("1er. Final"))
                ScheduleContract.COL_FIRST_FINAL_EXAM_REVIEW_TIME = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("2do. Final"))
                ScheduleContract.COL_SECOND_FINAL_EXAM_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("2do. Final"))
                ScheduleContract.COL_SECOND_FINAL_EXAM_TIME = i;
            else if (cellValue.equals("AULA") && preHeaderRow.getCell(i - 2).getStringCellValue().equals("2do. Final")
                    && !headerRow.getCell(i + 2).getStringCellValue().equals("AULA")) /// verificar si realmente la siguiente columna del aula en examen final es
                // siempre un AULA
                ScheduleContract.COL_SECOND_FINAL_EXAM_CLASSROOM = i;
            else if (cellValue.equals("Día") && preHeaderRow.getCell(i).getStringCellValue().equals("Revisión")
                    && preHeaderRow.getCell(i - 3).getStringCellValue().equals("2do. Final"))
                ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_DATE = i;
            else if (cellValue.equals("Hora") && preHeaderRow.getCell(i - 1).getStringCellValue().equals("Revisión")
                    && preHeaderRow.getCell(i - 4).getStringCellValue().equals("2do. Final"))
                ScheduleContract.COL_SECOND_FINAL_EXAM_REVIEW_TIME = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Lunes"))
                ScheduleContract.COL_MONDAY_CLASSROOM = i;
            else if (cellValue.equals("Lunes"))
                ScheduleContract.COL_MONDAY = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Martes"))
                ScheduleContract.COL_TUESDAY_CLASSROOM = i;
            else if (cellValue.equals("Martes"))
                ScheduleContract.COL_TUESDAY = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Miércoles"))
                ScheduleContract.COL_WEDNESDAY_CLASSROOM = i;
            else if (cellValue.equals("Miércoles"))
                ScheduleContract.COL_WEDNESDAY = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Jueves"))
                ScheduleContract.COL_THURSDAY_CLASSROOM = i;
            else if (cellValue.equals("Jueves"))
                ScheduleContract.COL_THURSDAY = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Viernes"))
                ScheduleContract.COL_FRIDAY_CLASSROOM = i;
            else if (cellValue.equals("Viernes"))
                ScheduleContract.COL_FRIDAY = i;
            else if (cellValue.equals("AULA") && headerRow.getCell(i + 1).getStringCellValue().equals("Sábado"))
                ScheduleContract.COL_SATURDAY_CLASSROOM = i;
            else if (cellValue.equals("Sábado"))
                ScheduleContract.COL_SATURDAY = i;
            else if (cellValue.equals("Fechas de clases de sábados (Turno Noche)"))
                ScheduleContract.COL_DATE_SATURDAY_CLASSES = i;
        }
    }

    /**
     * AsyncTask calls this on the UI thread only when the task was not cancelled, and the dialog
     * is closed before either outcome is reported.
     */
    @Override
    protected void onPostExecute(String message) {
        super.onPostExecute(message);
        mProgressDialog.dismiss();
        if (message == null) {
            if (mListener != null) {
                mListener.onPostExecuteConcluded();
            }
        } else {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * cancel(true) may interrupt doInBackground, and the null check covers a call made before
     * onPreExecute has created the dialog.
     */
    public void close() {
        cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
    }

    /**
     * Set this before execute so the listener is in place when onPostExecute runs.
     */
    public final void setListener(AfterOpenListener listener) {
        mListener = listener;
    }

    /**
     * Called only after a load that returned no failure message.
     */
    public interface AfterOpenListener {
        void onPostExecuteConcluded();
    }

}
