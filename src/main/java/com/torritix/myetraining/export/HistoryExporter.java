/*
 * Declares the two export operations and a single-constant enum factory that maps a numeric format
 * code to an exporter. Code 0 gives CSV, codes 1, 2 and 4 give TCX with speedInMs set, code 5
 * gives FIT, and any other code returns null.
 */
package com.torritix.myetraining.export;

import android.content.Context;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;

import java.io.File;
import java.util.List;

public interface HistoryExporter {

    boolean export(HistoryRecord record, List<HistoryRecord.Sample> samples, File file);

    boolean exportPedaling(HistoryRecord record, List<PedalingPackageData> pedalingData, File file);

    enum DefaultFactory {

        INSTANCE;

        /**
         * The context is ignored; both getInstance overloads return the same enum constant.
         */
        public static DefaultFactory getInstance(Context context) {
            return INSTANCE;
        }

        public static DefaultFactory getInstance() {
            return INSTANCE;
        }

        public HistoryExporter createHistoryExporter(int format, Parameters parameters) {
            HistoryExporter exporter = null;

            // Callers must check for null, since unlisted codes such as 3 leave the switch without
            // an exporter.
            switch (format) {
                case 0:
                    exporter = new CsvHistoryExporter(parameters);
                    break;
                case 1:
                case 2:
                case 4:
                    TcxHistoryExporter e = new TcxHistoryExporter(parameters);
                    // Set on every TCX exporter this factory creates, whichever of the three codes
                    // selected it.
                    e.speedInMs = true;
                    exporter = e;
                    break;
                case 5:
                    exporter = new FitHistoryExporter();
                    break;
            }
            return exporter;
        }
    }
}
