/*
 * Implements, for the Android UI, the steps a multi-step process asks of its resolver: text and
 * message dialogs, camera or gallery photos, template lists, server-side creation of documents and
 * questionnaires, report downloads, and opening results. Each step wraps its work in a
 * MultiStepProcessUiTask or MultiStepProcessBackgroundTask. Dialog buttons, activity callbacks or
 * download listeners later call processDone with the step's value or processCancel. The value
 * passed to processDone is what task.execute() returns to the calling process. The steps share the
 * hosting XRMBrowser activity, for strings, the fragment manager and the cache directory, and the
 * loader and darkener on the top layer of the active tab, which background steps switch on before
 * their work and off afterwards.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

import android.annotation.SuppressLint;
import android.os.Binder;
import android.os.Environment;
import android.support.v4.app.FragmentManager;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Document;
import de.fentaro.gwx5.core.entity.FileWithMimeType;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.QuestionnaireTemplate;
import de.fentaro.gwx5.core.entity.ReportTemplate;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessResolver;
import de.fentaro.gwx5.core.multistepprocess.refactor.ImageInfo;
import de.fentaro.gwx5.core.multistepprocess.refactor.PhotoUploadProcess;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.contentloaders.QuestionnaireTemplateContentLoader;
import de.fentaro.gwx5.fragment.contentloaders.ReportTemplateContentLoader;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.EditTextDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.ImplicitLinkingHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.json.JSONException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

import roboguice.RoboGuice;

/**
 * Holds no per-step state of its own; each public step method builds a fresh anonymous task, so
 * the steps can be called one after another from a process running on the executor returned by
 * getProcessExecutor.
 */
public final class AndroidProcessResolver implements MultiStepProcessResolver {

    public static final int REQUEST_TAKE_PICTURE = 1;
    public static final int REQUEST_GET_PICTURE = 2;
    private final XRMBrowser activity;
    /**
     * Both controllers are read from XRMApplication once, when the resolver is constructed. The
     * loader helpers further down fetch the navigation controller again on every call instead of
     * using this field.
     */
    private final NavigationController navigationController = XRMApplication.getAppNavigationController();
    /**
     * Used only to build the ImplicitLinkingHelper after a questionnaire has been created.
     */
    private final Controller controller = XRMApplication.getAppController();

    public AndroidProcessResolver(final XRMBrowser activity) {
        this.activity = activity;
    }

    @Override
    public String enterTextDialog(final String title, final String message, final String defaultValue)
            throws MultiStepProcessCancelledException {
        // The OK button passes the typed text to processDone, so execute() returns exactly what
        // the user entered. The task's own cancelCommand is attached, so cancelling the dialog
        // ends the step through the task's cancel path.
        final MultiStepProcessUiTask<Void, String> task = new MultiStepProcessUiTask<Void, String>() {

            @Override
            protected void doOnUiThread(final Void parameter) {

                final EditTextDialog dialog = new EditTextDialog();
                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setDefaultText(defaultValue);
                dialog.setCancelCommand(this.cancelCommand);
                dialog.addSaveButton("OK", new ParametrizedCommand<String>() {

                    @Override
                    protected void execute(final String parameter) {
                        processDone(parameter);
                    }
                });
                dialog.show(getFragmentManager());
            }
        };
        return task.execute();
    }

    @Override
    public void messageDialog(final String message) throws MultiStepProcessCancelledException {
        // The task is executed without keeping the reference, because the step produces no value.
        new MultiStepProcessUiTask<Void, Void>() {

            @Override
            protected void doOnUiThread(final Void parameter) {

                final MessageDialog dialog = new MessageDialog();
                dialog.setTitle("title");
                dialog.setMessage(message);
                // The OK button only closes the dialog, because the step has already been
                // completed when the dialog was shown.
                dialog.addOkButton(Command.nullCommand);
                dialog.show(getFragmentManager());
                // processDone runs right after the dialog is shown, so the process continues
                // without waiting for the user to press OK.
                processDone();
            }
        }.execute();
    }

    @Override
    public String getPicturePath() {
        // The timestamp has one-second resolution, so two calls within the same second return the
        // same path.
        return Environment.getExternalStorageDirectory().getPath() + "/DCIM/Camera/IMG_" + getCurrentTimeStamp()
                + ".jpg";
    }

    @Override
    public String getDefaultTitle() {
        return getString(R.string.name_of_photo);
    }

    @Override
    public ImageInfo takePhotoWithCamera(final ImageInfo imageInfo) throws MultiStepProcessCancelledException {
        // The incoming imageInfo becomes the task parameter. The select command is created with
        // it, so the image info handed back by the activity's result becomes the step's return
        // value.
        final MultiStepProcessUiTask<ImageInfo, ImageInfo> task = new MultiStepProcessUiTask<ImageInfo, ImageInfo>(
                imageInfo) {

            @Override
            protected void doOnUiThread(final ImageInfo parameter) {

                final ParametrizedCommand<ImageInfo> selectCommand = new ParametrizedCommand<ImageInfo>(parameter) {

                    @Override
                    public void execute(final ImageInfo parameter) {
                        processDone(parameter);
                    }
                };
                // The commands are registered on the activity before the camera app is launched,
                // so the result that arrives later finds them in place.
                activity.setCommandForTakePhoto(selectCommand, this.cancelCommand);
                // The camera app is told to write the photo to imageInfo.picturePath; the path
                // must already be set by the caller, for example from getPicturePath.
                new ExternalAppHandler(activity).takePhoto(imageInfo.picturePath);
            }
        };
        return task.execute();
    }

    @Override
    public ImageInfo getPhotoFromGallery() throws MultiStepProcessCancelledException {
        final MultiStepProcessUiTask<Void, ImageInfo> task = new MultiStepProcessUiTask<Void, ImageInfo>() {

            @Override
            protected void doOnUiThread(final Void parameter) {

                // The activity calls this with the picked picture; its ImageInfo becomes the
                // step's result.
                final ParametrizedCommand<ImageInfo> selectCommand = new ParametrizedCommand<ImageInfo>() {

                    @Override
                    public void execute(final ImageInfo parameter) {
                        processDone(parameter);
                    }
                };
                // On an unreadable picture this command only shows an alert; it calls neither
                // processDone nor processCancel itself.
                final Command errorCommand = new Command() {

                    @Override
                    public void execute() {
                        showImageCanNotCreatedDialog();
                    }

                };
                activity.setCommandForPictureSelectionFromGallery(selectCommand, this.cancelCommand, errorCommand);
                new ExternalAppHandler(activity).pickPictureFromGallery();
            }
        };
        return task.execute();
    }

    /**
     * Shows the generic error title with the image-cannot-be-opened message through
     * showAlertDialog.
     */
    private void showImageCanNotCreatedDialog() {
        showAlertDialog(getString(R.string.error), getString(R.string.error_image_cannot_be_opened));
    }

    @Override
    public PhotoUploadProcess.PHOTO_SOURCE selectSourceOfPhoto() throws MultiStepProcessCancelledException {
        // The list offers camera at index 0 and gallery at index 1. Picking either item completes
        // the step with the matching PHOTO_SOURCE, and cancelling the list calls processCancel.
        final MultiStepProcessUiTask<Void, PhotoUploadProcess.PHOTO_SOURCE> task = new MultiStepProcessUiTask<Void, PhotoUploadProcess.PHOTO_SOURCE>() {

            @Override
            protected void doOnUiThread(final Void parameter) {
                // let the user choose between camera and gallery
                final Command cameraCommand = new Command() {

                    @Override
                    public void execute() {
                        final PhotoUploadProcess.PHOTO_SOURCE source = PhotoUploadProcess.PHOTO_SOURCE.CAMERA;
                        processDone(source);
                    }
                };

                final Command galleryCommand = new Command() {

                    @Override
                    public void execute() {
                        final PhotoUploadProcess.PHOTO_SOURCE source = PhotoUploadProcess.PHOTO_SOURCE.GALLERY;
                        processDone(source);
                    }
                };

                final ListDialog dialog = new ListDialog();
                dialog.setTitle(activity.getString(R.string.dialog_select_image_source));
                dialog.addItem(new DialogListItem(R.string.dialog_select_camera, R.drawable.toolbar_camera,
                        cameraCommand, 0));
                dialog.addItem(new DialogListItem(R.string.dialog_select_gallery, R.drawable.toolbar_gallery,
                        galleryCommand, 1));
                // Closes the list once an item is chosen, so the dialog does not linger while the
                // camera or gallery step that follows starts.
                dialog.dismissOnSelect();
                dialog.setCancelCommand(new Command() {

                    @Override
                    public void execute() {
                        processCancel();
                    }
                });
                dialog.show(getFragmentManager());
            }
        };
        return task.execute();
    }

    @Override
    public GwObject createDocumentFromFile(final Document document, final GwObject parentItem)
            throws MultiStepProcessCancelledException {
        // Runs the upload off the UI thread. The pre and post hooks run on the UI thread to show
        // and hide the loader with its creating-document text. A cancelled task is reported to the
        // user as a connection problem.
        final MultiStepProcessBackgroundTask<Void, GwObject> task = new MultiStepProcessBackgroundTask<Void, GwObject>() {

            @Override
            protected void onPreExecuteOnUiThread(final Void parameter) {
                super.onPreExecute(parameter);
                setLoaderText(getString(R.string.creating_document));
                setDarkener(true);
            }

            @Override
            protected void doOnBackgroundThread(final Void parameter) {
                // The upload helper gets its dependencies from the RoboGuice injector of the
                // activity, so injectMembers has to run before any of its server calls.
                final PhotoUploadServerCalls uploadHelper = new PhotoUploadServerCalls();
                final PhotoUploadImageConverter imageConverter = new PhotoUploadImageConverter(2000, 60);
                RoboGuice.getInjector(activity).injectMembers(uploadHelper);

                // createTempFilename returns null if the cache file cannot be created. The
                // process is then cancelled before any conversion.
                final String tempFilename = createTempFilename();
                if (tempFilename == null) {
                    processCancel();
                    return;
                }
                // The source image at the document's binary path is converted into the temporary
                // cache file, and that converted copy is what gets uploaded, not the original
                // file.
                imageConverter.convertPicture(document.binaryDocument.path, tempFilename);

                // The calling process id is passed along with the upload request.
                final int processId = Binder.getCallingPid();
                final GwObject newObject = uploadHelper.createAndUploadImage(processId, document.title, tempFilename);
                activity.deleteFile(new File(tempFilename).getName());

                // A null object from the upload is the only failure signal here. It cancels the
                // step instead of linking, and onPostExecuteOnUiThread turns that cancel into the
                // no-network alert.
                if (newObject != null) {
                    uploadHelper.linkObjectsOnService(newObject, parentItem);
                    processDone(newObject);
                } else {
                    processCancel();
                }
            }

            @Override
            protected void onPostExecuteOnUiThread(final Void parameter, final GwObject resultDocument) {
                super.onPostExecuteOnUiThread(parameter, resultDocument);
                setDarkener(false);
                setLoaderTextToDefault();

                // Every cancel of this task, whether from a missing temp file or a failed upload,
                // ends up as the same no-network message.
                if (this.isCancelled()) {
                    showNoConnectionAlertDialog();
                }
            }
        };
        return task.execute();
    }

    /**
     * Shows the no-network title with the operation-could-not-be-completed message.
     */
    public void showNoConnectionAlertDialog() {
        showAlertDialog(getString(R.string.no_network), getString(R.string.operation_couldnt_be_completed));
    }

    /**
     * Builds a message-only dialog and shows it through the activity's support fragment manager,
     * so it must be called on the UI thread.
     */
    public void showAlertDialog(final String title, final String message) {
        MessageDialog dialog;
        dialog = MessageDialog.createMessageOnlyDialog(title, message);
        dialog.show(getFragmentManager());
    }

    /**
     * Asks File.createTempFile for a new file in the app cache directory. Its name starts with
     * "temp" and ends with ".jpg", with a generated part in between. If that throws IOException,
     * the trace is printed and null is returned, so callers must check for null.
     */
    private String createTempFilename() {
        String tempFilePath = null;
        final File outputDir = this.activity.getCacheDir();
        File tempFile;
        try {
            tempFile = File.createTempFile("temp", ".jpg", outputDir);
            tempFilePath = tempFile.getPath();
        } catch (final IOException e) {
            e.printStackTrace();
        }
        return tempFilePath;
    }

    @Override
    public String enterNameOfPhoto(final String defaultTitle) throws MultiStepProcessCancelledException {
        // Reuses enterTextDialog with the enter-name title and the photo-name message, so
        // cancelling behaves the same as in the generic text dialog.
        return enterTextDialog(getString(R.string.dialog_enter_name), getString(R.string.name_of_photo), defaultTitle);
    }

    @Override
    public boolean deviceHasCamera() {
        return Utility.deviceHasCamera(this.activity);
    }

    @Override
    public Executor getProcessExecutor() {
        // Hands out the executor held statically by MultiStepProcessUiTask, so every resolver
        // instance and every process shares the same one.
        return MultiStepProcessUiTask.getProcessExecutor();
    }

    @SuppressLint("SimpleDateFormat")
    private String getCurrentTimeStamp() {
        // The pattern yields eight digits of date, an underscore and six digits of time, fifteen
        // characters in all, formatted in the default locale and time zone.
        final SimpleDateFormat sdfDate = new SimpleDateFormat("yyyyMMdd_HHmmss");
        final Date now = new Date();
        final String strDate = sdfDate.format(now);
        return strDate;
    }

    @Override
    public QuestionnaireTemplate selectQuestionnaireTemplate(final GwObject parentItem)
            throws MultiStepProcessCancelledException {
        // The parent item is the task parameter, and the content loader uses it to fill the list
        // with the templates that belong to it.
        final MultiStepProcessUiTask<GwObject, QuestionnaireTemplate> task = new MultiStepProcessUiTask<GwObject, QuestionnaireTemplate>(
                parentItem) {

            @Override
            protected void doOnUiThread(final GwObject parentItem) {

                final ParametrizedCommand<QuestionnaireTemplate> selectCommand = new ParametrizedCommand<QuestionnaireTemplate>() {

                    @Override
                    public void execute(final QuestionnaireTemplate template) {
                        processDone(template);
                    }
                };

                final ListDialog dialog = new ListDialog();
                dialog.setTitle(getString(R.string.select_template));
                dialog.setContentLoader(new QuestionnaireTemplateContentLoader(parentItem, selectCommand));
                dialog.setCancelCommand(this.cancelCommand);
                // Closes the list when a template is picked, and the select command passes that
                // template to processDone.
                dialog.dismissOnSelect();
                dialog.show(getFragmentManager());
            }
        };
        return task.execute();
    }

    @Override
    public GwObject createQuestionnaireFromTemplate(final GwObject template, final GwObject parentItem)
            throws MultiStepProcessCancelledException {
        // Creates the questionnaire on the server in the background. Each of the four caught
        // exceptions prints its trace and cancels the step, and onPostExecuteOnUiThread shows the
        // no-network dialog for a cancelled task.
        final MultiStepProcessBackgroundTask<Void, GwObject> task = new MultiStepProcessBackgroundTask<Void, GwObject>() {

            @Override
            protected void onPreExecuteOnUiThread(final Void parameter) {
                super.onPreExecute(parameter);
                setQuestionnaireLoaderText(true);
                setLoaderText(getString(R.string.creating_questionnaire));
                setDarkener(true);
            }

            @Override
            protected void doOnBackgroundThread(final Void parameter) {
                GwObject resultQuestionnaire = null;
                try {
                    final ServerCalls serverCalls = ServerCalls.getInstance();
                    final int processId = Binder.getCallingPid();
                    // The server call takes the gguids of the template and the parent, not the
                    // objects themselves.
                    resultQuestionnaire = serverCalls.createQuestionnaireFromTemplate(processId, template.gguid,
                            parentItem.gguid);

                    // The implicit link to the parent is created only when the server returned a
                    // questionnaire. A null result still reaches processDone, so the step then
                    // completes with null instead of being cancelled.
                    if (resultQuestionnaire != null) {
                        final ImplicitLinkingHelper implicitLinkingHelper = new ImplicitLinkingHelper(
                                AndroidProcessResolver.this.controller, AndroidProcessResolver.this.activity
                                        .getContentResolver());
                        implicitLinkingHelper.createImplicitLink(resultQuestionnaire, parentItem);
                    }
                    processDone(resultQuestionnaire);
                } catch (final JSONException e) {
                    e.printStackTrace();
                    processCancel();
                } catch (final IOException e) {
                    e.printStackTrace();
                    processCancel();
                } catch (final URISyntaxException e) {
                    e.printStackTrace();
                    processCancel();
                } catch (final ServerException e) {
                    e.printStackTrace();
                    processCancel();
                }
            }

            @Override
            protected void onPostExecuteOnUiThread(final Void parameter, final GwObject resultQuestionnaire) {
                super.onPostExecuteOnUiThread(parameter, resultQuestionnaire);
                setDarkener(false);
                setQuestionnaireLoaderText(false);
                setLoaderTextToDefault();

                if (this.isCancelled()) {
                    final MessageDialog dialog = MessageDialog.createMessageOnlyDialog(getString(R.string.no_network),
                            getString(R.string.operation_couldnt_be_completed));
                    dialog.show(getFragmentManager());
                } else {
                    // On success every layer in the active tab is flagged with
                    // forceReloadAtReopen, so each one reloads when it is shown again and picks up
                    // the new questionnaire.
                    saveToAllLayers(new SaveToLayerCommand<Boolean>("forceReloadAtReopen", true));
                }
            }
        };
        return task.execute();
    }

    @Override
    public void openOnUI(final GwObject gwObject, final String title) throws MultiStepProcessCancelledException {
        // The PHOTO_SOURCE result type goes unused; the step completes with processDone without a
        // value.
        new MultiStepProcessUiTask<Void, PhotoUploadProcess.PHOTO_SOURCE>() {

            @Override
            protected void doOnUiThread(final Void parameter) {
                final TabController tabController = XRMApplication.getAppNavigationController().getActiveTabController();
                // The flag is set on the existing layers before the new layer is built, so only
                // those layers, not the new one, get the reload mark.
                saveToAllLayers(new SaveToLayerCommand<Boolean>("forceReloadAtReopen", true));
                // Builds a layer in the active tab for the object's type, with its details,
                // categories and dossier fragments, all keyed by its gguid, names it with the
                // given title and opens it.
                LayerBuilder.aNewLayer(tabController, activity).with(gwObject.type)
                        .with(FragmentFactory.details(gwObject.gguid))
                        .with(FragmentFactory.categories(gwObject.gguid, "", 1))
                        .with(FragmentFactory.dossier(gwObject.gguid)).name(title).build().create().open();
                processDone();
            }
        }.execute();
    }

    /**
     * Every dialog in this resolver is shown through the activity's support fragment manager.
     */
    private FragmentManager getFragmentManager() {
        return this.activity.getSupportFragmentManager();
    }

    /**
     * Makes a call to XRMBrowser to make it get view item @string from package resources.
     *
     * @param id The id of the string that we want to return.
     * @return The requested string in the resources.
     */
    private String getString(final int id) {
        return this.activity.getString(id);
    }

    /**
     * Switches the loader with darkener on the top layer of the active tab.
     *
     * @param onOrOff Determines whether to make the darkener visible or not.
     */
    private void setDarkener(final boolean onOrOff) {
        // Looks up the active tab at call time, so the loader is switched on whichever tab is
        // active at that moment.
        XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer()
                .setLoaderWithDarkenerOn(onOrOff);
    }

    /**
     * Toggles the questionnaire-specific loader text on the top layer.
     * createQuestionnaireFromTemplate switches it on before the work and off afterwards.
     */
    private void setQuestionnaireLoaderText(final boolean onOrOff) {
        XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer()
                .setQuestionnaireLoaderText(onOrOff);
    }

    /**
     * Sets the loader text on the top layer of the active tab.
     *
     * @param text The loader text.
     */
    private void setLoaderText(final String text) {
        XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer().setLoaderText(text);
    }

    /**
     * Sets the loader text to default text.
     */
    protected void setLoaderTextToDefault() {
        XRMApplication.getAppNavigationController().getActiveTabController().getTopLayer().setLoaderTextToDefault();
    }

    @Override
    public ReportTemplate selectReportTemplate(final GwObject parentItem) throws MultiStepProcessCancelledException {
        // The selected report template becomes the step's result. This list has no
        // dismissOnSelect, so the dialog stays open after a choice and is refreshed to show that
        // report as marked for download.
        final MultiStepProcessUiTask<GwObject, ReportTemplate> task = new MultiStepProcessUiTask<GwObject, ReportTemplate>(
                parentItem) {

            // Kept as a field so the select command can reach the loader. It is assigned before
            // the dialog is shown, so it is set before any selection can happen.
            private ReportTemplateContentLoader reportTemplateContentLoader;

            @Override
            protected void doOnUiThread(final GwObject parentItem) {
                final ListDialog dialog = new ListDialog();
                final ParametrizedCommand<ReportTemplate> selectCommand = new ParametrizedCommand<ReportTemplate>() {
                    @Override
                    public void execute(final ReportTemplate template) {
                        // The selected report's gguid is marked before the refresh, so the
                        // refreshed list already shows the download state for that entry.
                        reportTemplateContentLoader.markToDownload(template.selectedReport.gguid);
                        dialog.refresh();
                        processDone(template);
                    }
                };
                this.reportTemplateContentLoader = new ReportTemplateContentLoader(parentItem, selectCommand);
                dialog.setTitle(getString(R.string.select_template));
                dialog.setContentLoader(this.reportTemplateContentLoader);
                dialog.setCancelCommand(this.cancelCommand);
                dialog.show(getFragmentManager());
            }
        };
        return task.execute();
    }

    @Override
    public FileWithMimeType createReportFromTemplate(final ReportTemplate reportTemplate)
            throws MultiStepProcessCancelledException {
        // Starts the report download from the background step and returns. The step ends later,
        // when the download listener calls processDone with the file or processCancel after an
        // error. The three flags carry the kind of error to the UI thread.
        final MultiStepProcessBackgroundTask<ReportTemplate, FileWithMimeType> task = new MultiStepProcessBackgroundTask<ReportTemplate, FileWithMimeType>(
                reportTemplate) {

            private ServerCalls.DownloadTask downloadTask;
            // These AtomicBooleans are set in the listener's onError and read in
            // onPostExecuteOnUiThread, which may run on different threads.
            public AtomicBoolean busyError = new AtomicBoolean(false);
            public AtomicBoolean sdCardError = new AtomicBoolean(false);
            public AtomicBoolean serverError = new AtomicBoolean(false);

            @Override
            protected void doOnBackgroundThread(final ReportTemplate reportTemplate) {
                // Rebinds the template dialog's cancel button, so that cancelling during the
                // download also stops the download task, not only the process.
                reportTemplate.dialog.setCancelCommand(new Command() {
                    @Override
                    public void execute() {
                        cancelDownload();
                        processCancel();
                    }
                });
                final String keyword = reportTemplate.name;
                final Gguid gguid = reportTemplate.selectedReport.gguid;
                final String linkgguid = reportTemplate.getLinkGuid();
                // Without a template name or a selected report gguid no download is started and
                // the step is cancelled immediately.
                if (keyword != null && gguid != null) {
                    this.downloadTask = new ServerCalls.DownloadTask(AndroidProcessResolver.this.activity, 3);

                    final DownloadQueue downloadQueue = DownloadQueue.getInstance();
                    // The task is registered in the shared DownloadQueue under the link gguid. The
                    // finished handler later reads the MIME type back from the queue under the
                    // same key.
                    downloadQueue.put(linkgguid, this.downloadTask);

                    this.downloadTask.setDownloadEventListener(new DownloadEventListener() {
                        @Override
                        public void onBegin(final String gguid) {
                        }

                        @Override
                        public void onUpdate(final int progress) {
                        }

                        @Override
                        public void onFinished(final File file, final String gguid) {
                            // The MIME type comes from the queue entry for the link gguid, not
                            // from the file itself, and is paired with the downloaded file as the
                            // step's result.
                            final String mimeType = DownloadQueue.getInstance().getMimeType(
                                    reportTemplate.getLinkGuid());
                            final FileWithMimeType result = new FileWithMimeType(file, mimeType);
                            processDone(result);
                        }

                        @Override
                        public void onError(final Exception e, final String gguid) {
                            // Classifies the failure. A FileNotFoundException whose message
                            // contains "EBUSY" sets busyError, any other FileNotFoundException
                            // sets sdCardError, and every other exception sets serverError.
                            if (e instanceof FileNotFoundException) {
                                if ((e.getMessage() != null) && e.getMessage().contains("EBUSY")) {
                                    busyError.set(true);
                                } else {
                                    sdCardError.set(true);
                                }
                            } else {
                                serverError.set(true);
                            }

                            // The template dialog is closed before cancelling, so the error dialog
                            // shown later is not hidden behind the list.
                            reportTemplate.dialog.dismiss();
                            processCancel();
                        }

                        @Override
                        public void onCancel() {
                        }

                    });

                    /*
                     * Start the download. The link gguid is passed to the download task and acts as its
                     * identifier in the download queue.
                     */
                    this.downloadTask.execute(linkgguid, "", keyword, reportTemplate.parentItem.type.asText);
                } else {
                    processCancel();
                }
            }

            @Override
            protected void onPostExecuteOnUiThread(final ReportTemplate parameter, final FileWithMimeType result) {
                super.onPostExecuteOnUiThread(parameter, result);
                // At most one error dialog is shown, checked in the order busy, SD card, server. A
                // cancel with no flag set, such as a user cancel, shows nothing.
                if (this.busyError.get()) {
                    showErrorDialog(R.string.error_ebusy);
                } else if (this.sdCardError.get()) {
                    showErrorDialog(R.string.no_sdcard);
                } else if (this.serverError.get()) {
                    showErrorDialog(R.string.server_error_request_not_processed);
                }
            }

            // Shows the given message under the generic error title.
            private void showErrorDialog(final int errorMessageId) {
                final MessageDialog dialog = MessageDialog.createMessageOnlyDialog(getString(R.string.error),
                        getString(errorMessageId));
                dialog.show(getFragmentManager());
            }

            private void cancelDownload() {
                // no download task exists if the template had no name or no selected report
                if (this.downloadTask != null) {
                    this.downloadTask.cancel(true);
                }
            }
        };
        return task.execute();
    }

    @Override
    public void closeDialog(final FlexibleDialog<?> dialog) throws MultiStepProcessCancelledException {
        // The dialog to close is the task parameter; it is dismissed on the UI thread and the step
        // completes without a value.
        new MultiStepProcessUiTask<FlexibleDialog<?>, Void>(dialog) {

            @Override
            protected void doOnUiThread(final FlexibleDialog<?> dialog) {
                dialog.dismiss();
                processDone();
            }
        }.execute();
    }

    @Override
    public void openFileWithExternalApp(final FileWithMimeType reportFile) throws MultiStepProcessCancelledException {
        // Passes the file and its MIME type to ExternalAppHandler and completes the step at once,
        // without waiting for the external app.
        new MultiStepProcessUiTask<Void, Void>() {

            @Override
            protected void doOnUiThread(final Void parameter) {
                final ExternalAppHandler externalAppHandler = new ExternalAppHandler(AndroidProcessResolver.this.activity);
                externalAppHandler.openFile(reportFile.file, reportFile.mimeType);
                processDone();
            }
        }.execute();
    }

    private void saveToPreviousLayer(final SaveToLayerCommand<?> command) {
        final TabController tabController = this.navigationController.getActiveTabController();
        if (tabController != null) {
            tabController.saveToPreviousLayer(command);
        }
    }

    /**
     * When no tab is active the command is silently dropped and no layer is flagged.
     */
    private void saveToAllLayers(final SaveToLayerCommand<?> command) {
        final TabController tabController = this.navigationController.getActiveTabController();
        if (tabController != null) {
            tabController.saveToAllLayers(command);
        }
    }
}
