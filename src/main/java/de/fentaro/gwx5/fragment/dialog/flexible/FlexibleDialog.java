/*
 * Builds a dialog fragment whose body is either given content or content fetched in the background
 * by a ContentLoader, with optional icon buttons at the top and text buttons below. Title, content
 * or loader, buttons, orientation and cancel command are read when onCreateView runs, so they must
 * be set before the dialog's view is created. With a loader, a progress bar is inserted and an
 * AsyncTask runs the loader off the main thread, then removes the bar and adds either the loaded
 * content through insertContentViews or a message view. A static field tracks the foreground
 * dialog, so show() cancels and dismisses any earlier one first.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CompositeCommand;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

/**
 * A flexible dialog framework that can be used to build all possible dialogs (hopefully).
 * 
 * Supports:
 * <p>
 * 1) Content from two sources: <br>
 * a) Content object<br>
 * b) Content loader that loads content asynchronous from service
 * 
 * 2) All kinds of button configurations: <br>
 * a) 1 ... n labeled buttons (label, click command) <br>
 * b) 1 ... n icon buttons (icon, click command)
 * 
 * 3) Add a cancel command that is executed on cancel.
 * 
 * 
 * 
 * Hooks for subclasses:
 * <p>
 * 1) {@link #insertContentViews(View)}: insert a subclass specific views (views that belong to
 * {@link #content})<br>
 * 2) {@link #beforeShow()}: do some additional stuff before showing dialog
 * 
 * @param <T>
 *            the content type used by the concrete flexible dialog subclass
 */
public abstract class FlexibleDialog<T> extends DialogFragment
{

  /**
   * Maps to the LinearLayout orientation constants; the value sets the bottom button container's
   * orientation and picks the layout params of normal buttons and separators.
   */
  public enum Orientation
  {
    HORIZONTAL(LinearLayout.HORIZONTAL), VERTICAL(LinearLayout.VERTICAL);

    public final int orientationId;

    private Orientation(int orientationId)
    {
      this.orientationId = orientationId;
    }
  }

  /**
   * Carries the outcome of a background load from doInBackground to onPostExecute, which branches
   * on it; with NO_ERROR the loaded content is shown as it is, even if it is null.
   */
  private enum ErrorCode
  {
    NO_ERROR, NO_CONTENT_AVAILABLE, LOADING_FAILED
  }

  private static final String DIALOG_TAG = "dialog";

  private static final int MESSAGE_VIEW_PADDING = 8;

  public static final int PROGRESS_BAR_MARGIN = 10;

  /**
   * Computed once, when the class is initialised, from 1 dp.
   */
  public static final int BUTTON_SEPARATOR_WIDTH_IN_PIXELS = (int) Graphics.convertDpToPixel(1);

  /**
   * Set on the progress bar wrapper so removeProgressBar can find it again by id.
   */
  public static final int PROGRESS_BAR_WRAPPER_ID = R.id.progressBarWrapperId;

  /**
   * Static and shared by all dialogs, so at most one dialog is tracked. show() and
   * registerForegroundDialog set it. onDestroyView, onDismiss, unregisterForegroundDialog and
   * closeOpenedDialog clear it.
   */
  private static DialogFragment dialogInForeground = null;

  protected String title;

  protected T content;

  protected ContentLoader<T> contentLoader;

  protected Orientation buttonsOrientation = Orientation.HORIZONTAL;

  /**
   * Placeholder task that is never executed, so cancelPreviousContentLoading can call cancel even
   * when no loader was used; loadContent replaces it with the real task.
   */
  private AsyncTask<Void, Void, Result<T>> loadContentTask = new AsyncTask<Void, Void, Result<T>>()
  {

    @Override
    protected Result<T> doInBackground(Void... arg0)
    {
      return null;
    }

  };

  /**
   * Views and strings come from the application context, not from the hosting activity.
   */
  protected Context context = XRMApplication.getAppContext();

  private List<TopButton> topButtons = new ArrayList<TopButton>();

  private List<NormalButton> normalButtons = new ArrayList<NormalButton>();

  /**
   * Starts as a NullCommand so cancelCommand and onCancel can execute it without a null check;
   * setCancelCommand replaces it.
   */
  private Command internalCancelCommand = new NullCommand();

  /* In contrast to all other commands, the cancel command is executed on dialog cancel */
  protected final Command cancelCommand = new Command()
    {
      @Override
      public void execute()
      {
        // Reads the field only when executed, so a setCancelCommand call made after
        // addXButtonToTop or addCancelButton still takes effect for those buttons.
        internalCancelCommand.execute();
      }
    };

  /**
   * Normally the dialog views should be removed when clicking a button. Use this {@link Command}
   * instance inside button click {@link Command}s to dismiss the dialog.
   */
  protected Command dismissCommand = new Command()
    {
      @Override
      public void execute()
      {
        // dismiss() leads to onDismiss, which clears the foreground dialog if it is this one.
        dismiss();
      }
    };

  public void setTitle(String title)
  {
    this.title = title;
  }

  public void setContent(T content)
  {
    // Content and loader exclude each other; setting null content does not block a later loader,
    // because only a non-null content is checked.
    if (contentLoader != null)
    {
      throw new IllegalStateException("A dialog can not have both content and content loader!");
    }
    this.content = content;
  }

  public void setContentLoader(ContentLoader<T> contentLoader)
  {
    if (content != null)
    {
      throw new IllegalStateException("A dialog can not have both content and content loader!");
    }
    this.contentLoader = contentLoader;
    // Gives the loader a reference back to this dialog; a null loader throws a
    // NullPointerException here, after the field has already been assigned.
    this.contentLoader.setDialog(this);
  }

  public void setButtonsOrientation(Orientation orientation)
  {
    buttonsOrientation = orientation;
  }

  public void addButtonToTop(int iconResourceId, Command clickCommand)
  {
    topButtons.add(new TopButton(iconResourceId, clickCommand));
  }

  /**
   * A button keeps id -1 unless one of these id variants is used, and only then does its view get
   * an id that subclasses can look up.
   */
  protected void addButtonToTop(int iconResourceId, Command clickCommand, int id)
  {
    TopButton button = new TopButton(iconResourceId, clickCommand);
    button.id = id;
    topButtons.add(button);
  }

  public void addXButtonToTop()
  {
    // The X button runs cancelCommand, so a click dismisses the dialog and then runs the same
    // command as a cancel.
    addButtonToTop(R.drawable.dialog_toolbar_cancel, cancelCommand);
  }

  public void addDiscardButtonToTop(Command clearCommand)
  {
    addButtonToTop(R.drawable.dialog_toolbar_discard, clearCommand);
  }

  public void addOkButtonToTop(Command okCommand)
  {
    addButtonToTop(R.drawable.dialog_toolbar_accept, okCommand);
  }

  public void addButton(String text, Command clickCommand)
  {
    normalButtons.add(new NormalButton(text, clickCommand));
  }

  protected void addButton(String text, Command clickCommand, int id)
  {
    NormalButton button = new NormalButton(text, clickCommand);
    button.id = id;
    normalButtons.add(button);
  }

  public void addCancelButton()
  {
    // Button labels are read from string resources through the application context.
    addButton(context.getString(R.string.cancel), cancelCommand);
  }

  public void addOkButton(Command clickCommand)
  {
    addButton(context.getString(R.string.ok), clickCommand);
  }

  public void addYesButton(Command clickCommand)
  {
    addButton(context.getString(R.string.yes), clickCommand);
  }

  public void addNoButton(Command clickCommand)
  {
    addButton(context.getString(R.string.no), clickCommand);
  }

  public void addRetryButton(Command clickCommand)
  {
    addButton(context.getString(R.string.retry), clickCommand);
  }

  public void setCancelCommand(Command cancelCommand)
  {
    // Both cancelCommand and onCancel execute whatever this field holds at the time they run.
    this.internalCancelCommand = cancelCommand;
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    // The framework's title bar is suppressed because the inflated layout has its own title view.
    setStyle(STYLE_NO_TITLE, R.style.DialogHoloLight);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    super.onCreateView(inflater, container, savedInstanceState);
    View view = inflater.inflate(R.layout.dialog, container, false);
    // Content comes first: with a loader, loading starts here, so every fresh view creation starts
    // a new load. The button container's orientation is set before any normal buttons are added to
    // it.
    setUpContent(view);
    setUpBottonContainer(view);
    setUpTitle(view);
    setUpTopButtons(view);
    setUpNormalButtons(view);
    return view;
  }

  private void setUpContent(View view)
  {
    // Given content wins over a loader; if neither is set, the content area stays empty apart from
    // the layout's own views.
    if (content != null)
    {
      insertContentViews(view);
    }
    else if (contentLoader != null)
    {
      insertProgressBar(view);
      loadContent();
    }
  }

  protected void insertProgressBar(View view)
  {
    // Without a loader a progress bar is always added; with one, the loader decides.
    if (contentLoader == null || contentLoader.needsProgressbar())
    {
      addToContent(view, createProgressBar());
    }
  }

  protected void addToContent(View parentView, View newView)
  {
    // Each new view is inserted directly before the contentAnchor view in its parent, so
    // successive calls keep their order. Example: anchor at index 2, the first view goes to 2 and
    // pushes the anchor to 3, and the next view goes to 3, after the first.
    View anchor = parentView.findViewById(R.id.contentAnchor);
    ViewGroup parent = (ViewGroup) anchor.getParent();
    int index = parent.indexOfChild(anchor);
    parent.addView(newView, index);
  }

  private View createProgressBar()
  {
    LinearLayout progressWrapper = createProgressBarWrapper();
    ProgressBar progressBar = new ProgressBar(context);
    styleProgressBar(progressBar);
    progressWrapper.addView(progressBar);
    return progressWrapper;
  }

  private void styleProgressBar(ProgressBar progressBar)
  {
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
    layoutParams.gravity = Gravity.CENTER;
    // The margin value is passed to setMargins as pixels, not converted from dp.
    layoutParams.setMargins(PROGRESS_BAR_MARGIN, PROGRESS_BAR_MARGIN, PROGRESS_BAR_MARGIN,
      PROGRESS_BAR_MARGIN);
    progressBar.setLayoutParams(layoutParams);
    // Indeterminate, because the loader reports no progress.
    progressBar.setIndeterminate(true);
  }

  private LinearLayout createProgressBarWrapper()
  {
    LinearLayout progressWrapper = new LinearLayout(context);
    styleProgressBarWrapper(progressWrapper);
    return progressWrapper;
  }

  private void styleProgressBarWrapper(LinearLayout progressWrapper)
  {
    progressWrapper.setLayoutParams(new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    progressWrapper.setGravity(Gravity.CENTER);
    progressWrapper.setId(PROGRESS_BAR_WRAPPER_ID);
  }

  protected void removeProgressBar(View view)
  {
    View progressBar = view.findViewById(PROGRESS_BAR_WRAPPER_ID);
    // The wrapper is absent when the loader said no progress bar is needed.
    if (progressBar != null)
    {
      removeView(progressBar);
    }
  }

  private void removeView(View progressBar)
  {
    ((ViewManager) progressBar.getParent()).removeView(progressBar);
  }

  @SuppressLint("NewApi")
  protected void loadContent()
  {
    // The filter string is read on the main thread when loading starts and captured by the task.
    loadContentTask = createLoadContentTask(getContentFilterString());
    // From Honeycomb on, plain execute() runs tasks one after another, so the thread pool executor
    // is used there to keep the load from queueing behind other AsyncTasks.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
    {
      loadContentTask.execute();
    }
    else
    {
      loadContentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
  }

  private AsyncTask<Void, Void, Result<T>> createLoadContentTask(final String contentFilterString)
  {
    return new AsyncTask<Void, Void, Result<T>>()
      {

        @Override
        protected Result<T> doInBackground(Void... voids)
        {
          // The result starts with NO_ERROR and null content. Only the two loader exceptions set
          // an error code; any other exception escapes doInBackground.
          Result<T> result = new Result<T>();
          try
          {
            result.content = contentLoader.loadContent(contentFilterString);
          }
          catch (NoContentAvailableException e)
          {
            result.errorCode = ErrorCode.NO_CONTENT_AVAILABLE;
          }
          catch (LoadingFailedException e)
          {
            result.errorCode = ErrorCode.LOADING_FAILED;
          }
          return result;
        }

        @Override
        protected void onPostExecute(Result<T> result)
        {
          // Runs on the main thread, and only if the task was not cancelled, so the cancel in
          // onDestroyView keeps it from touching a destroyed view.
          removeProgressBar(getView());
          if (result.errorCode == ErrorCode.NO_CONTENT_AVAILABLE)
          {
            showNoContentAvailableMessage();
          }
          else if (result.errorCode == ErrorCode.LOADING_FAILED)
          {
            showLoadingFailedMessage();
          }
          else
          {
            // Any result without an error code counts as success.
            showLoadedContent(result.content);
          }
        }

        private void showNoContentAvailableMessage()
        {
          addToContent(getView(), createMessageView(contentLoader.getNoContentAvailableMessage()));
        }

        private void showLoadingFailedMessage()
        {
          addToContent(getView(), createMessageView(contentLoader.getLoadingFailedMessage()));
        }

        private void showLoadedContent(T content)
        {
          // The qualified name is needed because the parameter hides the field; the field is set
          // before insertContentViews so subclasses read the loaded value from content.
          FlexibleDialog.this.content = content;
          insertContentViews(getView());
        }
      };
  }

  /**
   * @return The filter {@link String} used to load content in {@link #contentLoader}. Defaults to {@code null},
   * override for custom string!
   */
  protected String getContentFilterString()
  {
    // null by default, and the loader receives that null unless a subclass overrides this method.
    return null;
  }

  private void setUpBottonContainer(View view)
  {
    LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.buttonContainer);
    // The orientation is read when the view is built, so setButtonsOrientation must be called
    // before the dialog is shown.
    buttonContainer.setOrientation(buttonsOrientation.orientationId);
  }

  private void setUpTitle(View view)
  {
    TextView titleView = (TextView) view.findViewById(R.id.title);
    titleView.setText(title);
  }

  private void setUpTopButtons(View view)
  {
    LinearLayout topButtonContainer = (LinearLayout) view.findViewById(R.id.topButtonContainer);
    for (TopButton newButton : topButtons)
    {
      ImageButton button = createTopButton(newButton);
      topButtonContainer.addView(button);
    }
  }

  private ImageButton createTopButton(TopButton newButton)
  {
    ImageButton button = new ImageButton(context);
    button.setImageResource(newButton.iconResourceId);
    button.setOnClickListener(createButtonClickListener(newButton));
    // Only ids of 0 or more are applied; the default -1 leaves the view's id unset.
    if (newButton.id > -1)
    {
      button.setId(newButton.id);
    }
    styleTopButton(button);
    return button;
  }

  private CommandWrapperClickListener createButtonClickListener(DialogButton newButton)
  {
    // Wraps dismissCommand together with the button's own command, so every top or normal button
    // closes the dialog when clicked.
    return new CommandWrapperClickListener(new CompositeCommand(dismissCommand,
      newButton.clickCommand));
  }

  private void styleTopButton(ImageButton button)
  {
    // Removes the default button background so only the icon shows.
    button.setBackgroundDrawable(null);
  }

  private void setUpNormalButtons(View view)
  {
    LinearLayout buttonContainer = (LinearLayout) view.findViewById(R.id.buttonContainer);
    for (NormalButton newButton : normalButtons)
    {
      Button button = createNormalButton(newButton);
      buttonContainer.addView(button);
      if (notLastNormalButton(newButton))
      {
        addButtonSeparator(buttonContainer);
      }
    }
  }

  private Button createNormalButton(NormalButton newButton)
  {
    Button button = new Button(context);
    button.setText(newButton.text);
    button.setOnClickListener(createButtonClickListener(newButton));
    if (newButton.id > -1)
    {
      button.setId(newButton.id);
    }
    styleNormalButton(button);
    return button;
  }

  private void styleNormalButton(Button button)
  {
    button.setEllipsize(TruncateAt.END);
    button.setSingleLine(true);
    applyDialogTextColorFromCode(button);
    LinearLayout.LayoutParams params = getNormalButtonLayoutParams();
    button.setLayoutParams(params);
    button.setBackgroundDrawable(context.getResources().getDrawable(
      R.drawable.dialog_button_background));
  }

  private void applyDialogTextColorFromCode(TextView view)
  {
    // A single enabled color is set first as a fallback. The state list parsed from XML then
    // replaces it, and if parsing fails the fallback stays and the error is only printed. The
    // parser is closed in every case.
    view.setTextColor(context.getResources().getColor(R.color.dialog_text_color_enabled));
    XmlResourceParser xpp = context.getResources().getXml(R.color.dialog_text_color);
    try
    {
      ColorStateList csl = ColorStateList.createFromXml(getResources(), xpp);
      view.setTextColor(csl);
    }
    catch (XmlPullParserException e)
    {
      e.printStackTrace();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    finally
    {
      xpp.close();
    }
  }

  private LinearLayout.LayoutParams getNormalButtonLayoutParams()
  {
    LinearLayout.LayoutParams params;
    switch (buttonsOrientation)
    {
    case HORIZONTAL:
      // Width 0 with weight 1 makes horizontal buttons share the row width equally; vertical
      // buttons each span the full width.
      params = new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT);
      break;
    case VERTICAL:
      params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      break;
    default:
      // Unreachable with the two current constants; a new Orientation value must be handled here
      // and in the separator params.
      throw new Defect();
    }
    params.weight = 1;
    params.setMargins(0, 0, 0, 0);
    return params;
  }

  private boolean notLastNormalButton(NormalButton newButton)
  {
    // NormalButton does not override equals, so indexOf finds this exact instance. With three
    // buttons, separators follow indices 0 and 1, giving button, separator, button, separator,
    // button.
    return normalButtons.size() - 1 != normalButtons.indexOf(newButton);
  }

  private void addButtonSeparator(ViewGroup buttonContainer)
  {
    View separator = createButtonSeparator();
    buttonContainer.addView(separator);
  }

  private View createButtonSeparator()
  {
    View separator = new View(context);
    LinearLayout.LayoutParams params = createButtonSeparatorLayoutParams();
    separator.setLayoutParams(params);
    separator.setBackgroundColor(getResources().getColor(R.color.dialog_button_separator));
    return separator;
  }

  private LinearLayout.LayoutParams createButtonSeparatorLayoutParams()
  {
    LinearLayout.LayoutParams params;
    switch (buttonsOrientation)
    {
    case HORIZONTAL:
      params = new LinearLayout.LayoutParams(BUTTON_SEPARATOR_WIDTH_IN_PIXELS,
        LayoutParams.MATCH_PARENT);
      break;
    case VERTICAL:
      params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
        BUTTON_SEPARATOR_WIDTH_IN_PIXELS);
      break;
    default:
      throw new Defect();
    }
    params.weight = 0;
    params.setMargins(0, 0, 0, 0);
    return params;
  }

  public final boolean show(FragmentManager fragmentManager)
  {
    boolean shown = false;
    // Returns false and logs if the manager is null or neither of the two checked activities is
    // visible; the dialog is then neither shown nor registered.
    if (fragmentManager == null)
    {
      XrmLogger.logger().e("FragmentManager is null!");
    }
    else if (!XRMBrowser.isActivityVisible() && !Login.isActivityVisible())
    {
      XrmLogger.logger().w("Activity is not visible!");
    }
    else
    {
      // The earlier dialog is cancelled and dismissed before the beforeShow hook runs; this dialog
      // is registered only after it has been shown.
      closeOpenedDialog();
      beforeShow();
      FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
      // DialogFragment.show adds the fragment to the transaction and commits it.
      show(fragmentTransaction, DIALOG_TAG);
      dialogInForeground = this;
      shown = true;
    }
    return shown;
  }

  public static void closeOpenedDialog()
  {
    if (dialogInForeground != null)
    {
      XrmLogger.logger().i("An other dialog is already shown");
      // onCancel is called explicitly because dismiss alone does not run the earlier dialog's
      // cancel command. The field is cleared afterwards in any case.
      dialogInForeground.onCancel(null);
      dialogInForeground.dismiss();
    }
    dialogInForeground = null;
  }

  /**
   * Hook for subclasses, called right before the dialog is shown.
   */
  protected void beforeShow()
  {

  }

  @Override
  public void onCancel(DialogInterface dialog)
  {
    // Runs when the dialog is cancelled, for example by the back key, and when closeOpenedDialog
    // replaces this dialog.
    internalCancelCommand.execute();
  }

  protected View createMessageView(String message)
  {
    TextView messageView = new TextView(context);
    styleMessageView(messageView);
    messageView.setText(message);
    return messageView;
  }

  protected void styleMessageView(TextView messageView)
  {
    // Converts the 8 dp padding constant to pixels.
    int paddingInPixels = (int) Graphics.convertDpToPixel(MESSAGE_VIEW_PADDING);
    messageView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
    messageView.setLayoutParams(new LinearLayout.LayoutParams(
      LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
    messageView.setGravity(Gravity.CENTER);
    applyDialogTextColorFromCode(messageView);
  }

  @Override
  public void onDestroyView()
  {
    // Cleared only when this dialog is the registered one, so destroying an older dialog never
    // unregisters a newer one.
    if (dialogInForeground == this)
    {
      dialogInForeground = null;
    }
    // Stops a running load so its result is not added to a destroyed view; true lets the loader's
    // thread be interrupted.
    cancelPreviousContentLoading();
    super.onDestroyView();
  }

  @Override
  public void onDismiss(DialogInterface dialog)
  {
    if (dialogInForeground == this)
    {
      dialogInForeground = null;
    }
    super.onDismiss(dialog);
  }

  protected void cancelPreviousContentLoading()
  {
    loadContentTask.cancel(true);
  }

  /**
   * Lets DialogFragments other than FlexibleDialogs be tracked, so show() closes them as well.
   */
  public static void registerForegroundDialog(DialogFragment dialogFragmentBase)
  {
    dialogInForeground = dialogFragmentBase;
  }

  public static void unregisterForegroundDialog(DialogFragment dialogFragmentBase)
  {
    if (dialogInForeground == dialogFragmentBase)
    {
      dialogInForeground = null;
    }
  }

  /**
   * Two types of buttons: <br>
   * a) normal buttons: shows arbitrary text (often OK or Cancel) <br>
   * b) top buttons: shows an icon (for example settings)
   */
  private abstract class DialogButton
  {

    /**
     * -1 is the sentinel for "no view id".
     */
    protected int id = -1;

    protected final Command clickCommand;

    protected DialogButton(Command clickCommand)
    {
      this.clickCommand = clickCommand;
    }

  }

  private class TopButton extends DialogButton
  {

    private final int iconResourceId;

    private TopButton(int iconResourceId, Command clickCommand)
    {
      super(clickCommand);
      this.iconResourceId = iconResourceId;
    }
  }

  private class NormalButton extends DialogButton
  {

    private final String text;

    private NormalButton(String text, Command clickCommand)
    {
      super(clickCommand);
      this.text = text;
    }
  }

  /**
   * Used to trigger the insertion of subclass specific views (views that layout {@link #content})
   * 
   * @param view
   *          the dialog content view (created by inflation)
   */
  protected abstract void insertContentViews(View view);

  /**
   * Represents the result of an asynchronous content loading process. If the loading process went fine, 
   * there should be a loaded content instance (of type Q). Otherwise, an error code should specify, what
   * went wrong.
   */
  private class Result<Q>
  {
    /**
     * Stays null on either error, so onPostExecute checks errorCode before using it.
     */
    Q content = null;
    ErrorCode errorCode = ErrorCode.NO_ERROR;

  }

}
