/*
 * Shared base for exporters that need the user's Parameters, which subclasses read through
 * getParameters, for example to get the distance units. Pedaling export defaults to false unless a
 * subclass overrides it.
 */
package com.torritix.myetraining.export;

import com.torritix.myetraining.entities.HistoryRecord;
import com.torritix.myetraining.entities.Parameters;
import com.torritix.myetraining.entities.PedalingPackageData;

import java.io.File;
import java.util.List;

abstract class HistoryExporterImpl implements HistoryExporter {

    private final Parameters parameters;

    protected HistoryExporterImpl(Parameters parameters) {
        this.parameters = parameters;
    }

    protected Parameters getParameters() {
        return parameters;
    }

    @Override
    public boolean exportPedaling(HistoryRecord record, List<PedalingPackageData> pedalingData, File file) {
        return false;
    }
}
