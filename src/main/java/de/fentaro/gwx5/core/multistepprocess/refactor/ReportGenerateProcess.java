/*
 * Runs four resolver steps in order on the process executor. It selects a report template for the
 * parent item, creates a report file from it, closes the template's dialog, then opens the file in
 * an external app. A MultiStepProcessCancelledException from any step ends the run.
 */
package de.fentaro.gwx5.core.multistepprocess.refactor;

import de.fentaro.gwx5.core.entity.FileWithMimeType;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ReportTemplate;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcess;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessResolver;

/**
 * This UseCase workflow follows through the generation of a Report
 *
 */
public class ReportGenerateProcess extends MultiStepProcess {

    private final GwObject parentItem;

    public ReportGenerateProcess(final MultiStepProcessResolver resolver, final GwObject parentItem) {
        super(resolver);
        this.parentItem = parentItem;
    }

    /**
     * The dialog is closed only after the report has been created, so it stays open while
     * generation runs.
     */
    @Override
    protected void doSteps() throws MultiStepProcessCancelledException {

        // Select report template
        final ReportTemplate template = os.selectReportTemplate(parentItem);

        // Generate the document
        final FileWithMimeType document = os.createReportFromTemplate(template);

        // Close dialog
        os.closeDialog(template.dialog);

        // Open in external app
        os.openFileWithExternalApp(document);

    }

}
