package de.fentaro.gwx5.core.multistepprocess.base;

import de.fentaro.gwx5.core.entity.Document;
import de.fentaro.gwx5.core.entity.FileWithMimeType;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.QuestionnaireTemplate;
import de.fentaro.gwx5.core.entity.ReportTemplate;
import de.fentaro.gwx5.core.multistepprocess.refactor.ImageInfo;
import de.fentaro.gwx5.core.multistepprocess.refactor.PhotoUploadProcess;
import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;

import java.util.concurrent.Executor;

/**
 * The operations a multi step process uses to do its steps
 *
 */
public interface MultiStepProcessResolver {

    /**
     * Create a questionnaire from a template
     *
     * @param template
     * @param parent
     * @return
     */
    GwObject createQuestionnaireFromTemplate(final GwObject template, final GwObject parent) throws MultiStepProcessCancelledException ;;

    /**
     * Open a report with an external application
     *
     * @param report
     */
    void openFileWithExternalApp(final FileWithMimeType report)  throws MultiStepProcessCancelledException ;;

    /**
     * Select a report template
     *
     * @param parent
     * @return Selected Report
     */
    ReportTemplate selectReportTemplate(final GwObject parent)  throws MultiStepProcessCancelledException ;

    /**
     * Select the template questionnaire
     *
     * @param parent
     * @return Selected Questionnaire.
     */
    QuestionnaireTemplate selectQuestionnaireTemplate(final GwObject parent)  throws MultiStepProcessCancelledException ;

    /**
     * Create a report from a template
     *
     * @param template
     * @return
     */
    FileWithMimeType createReportFromTemplate(final ReportTemplate template) throws MultiStepProcessCancelledException ;

    /**
     * Close a dialog
     *
     * @param dialog
     */
    void closeDialog(final FlexibleDialog<?> dialog)  throws MultiStepProcessCancelledException ;

    /**
     * Display an item in the UI
     *
     * @param item
     * @param name
     */
    void openOnUI(final GwObject item, final String name)  throws MultiStepProcessCancelledException ;

    /**
     * Get photo from the gallery
     *
     * @return
     */
    ImageInfo getPhotoFromGallery() throws MultiStepProcessCancelledException;

    /**
     * Launch camera for getting the photo
     *
     * @param imageInfo
     * @return
     */
    ImageInfo takePhotoWithCamera(ImageInfo imageInfo) throws MultiStepProcessCancelledException;

    /**
     * Create the new document from a binary file
     *
     * @param document
     * @param parent
     * @return
     */
    GwObject createDocumentFromFile(Document document, GwObject parent) throws MultiStepProcessCancelledException;

    /**
     * Ask the user what source to use for a photo
     * @return
     */
    PhotoUploadProcess.PHOTO_SOURCE selectSourceOfPhoto() throws MultiStepProcessCancelledException;

    /**
     * Get the default title for a photo
     * @return
     */
    String getDefaultTitle();

    /**
     * Get the path of the file for the camera picture
     * @return
     */
    String getPicturePath();

    /**
     * Ask the user to enter a the name of the photo
     * @param defaultTitle
     * @return
     */
    String enterNameOfPhoto(String defaultTitle) throws MultiStepProcessCancelledException;

    /**
     * Check if the device has a camera
     * @return
     */
    boolean deviceHasCamera();

    /**
     * Get the Executor that runs the process steps.
     * @return
     */
    Executor getProcessExecutor();

    /**
     * Ask the user to enter a value in a dialog box
     *
     * @param title
     * @param message
     * @param defaultText
     */
    String enterTextDialog(String title, String message, String defaultText) throws MultiStepProcessCancelledException;

    /**
     * Show the user a message
     *
     * @param text
     */
    void messageDialog(String text) throws MultiStepProcessCancelledException;

}
