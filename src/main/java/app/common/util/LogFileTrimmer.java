package app.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * //   這個類別負責將 log file 中早於指定分鐘數的資料刪除
 */
public class LogFileTrimmer {
    /**
     * Keeps only rows that have at least five comma-separated fields and whose first field is
     * later than now minus minutes. For example, 60 at 10:30 keeps 09:30:01 and drops 09:30:00.
     * Rows whose date does not parse are kept unchanged.
     */
    public boolean trimLogFile(Context context, File logFile, int minutes) throws IOException {


        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
                Locale.US);
        if (!logFile.exists()) {
            return false;
        }
        // Fixed temp name in the files dir, and any leftover from an earlier run is removed first.
        File tempLogCsvFile = new File(context.getFilesDir().getPath(), "tempLogFile.csv");
        if (tempLogCsvFile.exists()) {
            tempLogCsvFile.delete();
        }
        BufferedReader reader = null;
        BufferedWriter writer = null;
        boolean hasMarginData = false;

        reader = new BufferedReader(new FileReader(logFile));
        writer = new BufferedWriter(new FileWriter(tempLogCsvFile));
        String nextRecord;
        String[] data;
        Date recTime;
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.MINUTE, -minutes);
        while ((nextRecord = reader.readLine()) != null) {
            // nextRecord will never be null
            data = nextRecord.trim().split(",");
            if (data.length >= 5) {
                try {
                    recTime = df.parse(data[0]);
                    if (recTime.compareTo(cal.getTime()) > 0) {
                        hasMarginData = true;
                        writer.write(nextRecord + System.getProperty("line.separator"));
                    }
                } catch (ParseException e) {
                    //   保留原數據(只是日期格式不一致)
                    hasMarginData = true;
                    writer.write(nextRecord + System.getProperty("line.separator"));
                }
            }
        }
        writer.close();
        reader.close();

        // The original is deleted first. The temp file replaces it, and true is returned, only
        // when at least one row was kept.
        if (logFile.delete() && hasMarginData) {
            tempLogCsvFile.renameTo(logFile);
            return true;
        }
        return false;
    }

}
