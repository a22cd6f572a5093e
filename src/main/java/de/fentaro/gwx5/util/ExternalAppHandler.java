/*
 * Starts other apps from a FragmentActivity: web links, local files, map searches, the gallery,
 * the camera and Play Store pages. Each launch goes through startExternalApp or
 * startExternalAppForResult, which catch ActivityNotFoundException and show a dialog naming a
 * fallback search term. That dialog's button calls searchForAppInPlayStore with the term. Play
 * Store launches have their own catch that shows a plain error message, so a missing store ends
 * there instead of offering yet another search.
 */
package de.fentaro.gwx5.util;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapterlayer.multistepprocess.AndroidProcessResolver;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;

import java.io.File;

public class ExternalAppHandler {

  /**
   * Used by every method to start intents, read string resources and show dialogs through its
   * fragment manager.
   */
  FragmentActivity activity;

  public ExternalAppHandler(FragmentActivity context) {
    activity = context;
  }

  public void openConcreteAppInPlayStore(String packageName) {
    Uri appUri = cretePlayStoreUriToConcreteApp(packageName);
    openPlayStore(appUri);
  }

  private Uri cretePlayStoreUriToConcreteApp(String packageName) {
    // Builds a market: link to the details page of the given package id, inserted as given.
    return Uri.parse("market://details?id=" + packageName);
  }

  private void openPlayStore(Uri appUri) {
    try {
      activity.startActivity(createGoToPlayStoreIntent(appUri));
    } catch (ActivityNotFoundException e) {
      // Reached when no installed app handles market: links.
      showNoMarketAvailableDialog();
    }
  }

  private Intent createGoToPlayStoreIntent(Uri appUri) {
    Intent goToPlayStoreIntent = new Intent(Intent.ACTION_VIEW, appUri);
    goToPlayStoreIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    return goToPlayStoreIntent;
  }

  private void showNoMarketAvailableDialog() {
    MessageDialog dialog = MessageDialog.createMessageOnlyDialog(activity.getString(R.string.error), activity.getString(R.string.no_market));
    dialog.show(activity.getSupportFragmentManager());
  }

  public void searchForAppInPlayStore(String searchString) {
    Uri appUri = cretePlayStoreUriToSearchApp(searchString);
    openPlayStore(appUri);
  }

  private Uri cretePlayStoreUriToSearchApp(String searchString) {
    // The search term goes into q as given, with c=apps appended.
    return Uri.parse("market://search?q=" + searchString + "&c=apps");
  }

  public void openUrl(String url) {
    startExternalApp(createUrlOpenIntent(url), "web browser");
  }

  /**
   *
   * @param intent intent to start the external app
   * @param fallbackSearchString new search term if the called app is not available in the device - the user can explicitly search
   */
  protected void startExternalApp(Intent intent, String fallbackSearchString) {
    try {
      // If no installed activity matches the intent, the dialog lets the user search the store for
      // fallbackSearchString instead.
      activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      showNoAppAvailableDialog(fallbackSearchString);
    }
  }

  private Intent createUrlOpenIntent(String url) {
    return new Intent(Intent.ACTION_VIEW, Uri.parse(url));
  }

  private void showNoAppAvailableDialog(String fallbackSearchString) {
    MessageDialog dialog = createNoAppAvailableDialog(fallbackSearchString);
    dialog.show(activity.getSupportFragmentManager());
  }

  private MessageDialog createNoAppAvailableDialog(final String fallbackSearchString) {
    MessageDialog dialog = new MessageDialog();
    dialog.setTitle(activity.getString(R.string.opening_document));
    dialog.setMessage(createNoAppAvailableDialogMessage(fallbackSearchString));
    dialog.addXButtonToTop();
    // The button runs a Command that searches the store for the same fallback term shown in the
    // message.
    dialog.addButton(activity.getString(R.string.open_play), createOpenPlayStoreCommand(fallbackSearchString));
    dialog.addCancelButton();
    return dialog;
  }

  private Command createOpenPlayStoreCommand(final String fallbackSearchString) {
    return new Command() {
      @Override
      public void execute() {
        searchForAppInPlayStore(fallbackSearchString);
      }
    };
  }

  private String createNoAppAvailableDialogMessage(String fallbackSearchString) {
    // The message is the no-app text with the fallback term in parentheses on a second line.
    return activity.getString(R.string.no_app) + "\n(" + fallbackSearchString + ")";
  }

  public void openFile(File file, String mimeType) {
    String extension = getExtension(file);
    // A file name with a dot uses its extension as the store search term, e.g. report.pdf searches
    // pdf and archive.tar.gz searches gz; a name without a dot uses the MIME type.
    openFile(file, mimeType, extension != null ? extension : mimeType);
  }

  private String getExtension(File file) {
    String extension = null;
    String fileName = file.getName();
    // A name ending in a dot yields an empty extension, which is not null and so becomes the
    // search term.
    if (fileName.lastIndexOf(".") > -1) {
      extension = fileName.substring(fileName.lastIndexOf(".") + 1);
    }
    return extension;
  }

  public void openFile(File file, String mimeType, String fallbackSearchString) {
    // A missing file shows an error dialog and sends no intent.
    if (!file.exists()) {
      showFileNotExists();
    } else {
      startExternalApp(createFileOpenIntent(file, mimeType), fallbackSearchString);
    }
  }

  private void showFileNotExists() {
    MessageDialog dialog = MessageDialog.createMessageOnlyDialog(activity.getString(R.string.error), activity.getString(R.string.cant_open_file));
    dialog.show(activity.getSupportFragmentManager());
  }

  private Intent createFileOpenIntent(File file, String mimeType) {
    Uri path = Uri.fromFile(file);
    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setDataAndType(path, mimeType);
    // FLAG_ACTIVITY_NEW_TASK starts the viewer in its own task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    return intent;
  }

  public void openGoogleMaps(String address) {
    startExternalApp(createGoogleMapsIntent(address), "Google Maps");
  }

  private Intent createGoogleMapsIntent(String address) {
    // geo:0,0 with a q parameter asks a map app to search for the address text rather than show
    // fixed coordinates.
    Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
        Uri.parse("geo:0,0?q=" + address));
    return intent;
  }

  protected void startExternalAppForResult(Intent intent, int requestCode, String fallbackSearchString) {
    try {
      // The request code comes back with the result, so the activity's result handling can tell a
      // gallery pick from a camera shot.
      activity.startActivityForResult(intent, requestCode);
    } catch (ActivityNotFoundException e) {
      showNoAppAvailableDialog(fallbackSearchString);
    }
  }

  public void pickPictureFromGallery() {
    // Both picture flows use gallery as the fallback search term.
    startExternalAppForResult(createPickPictureFromGalleryIntent(), AndroidProcessResolver.REQUEST_GET_PICTURE, "gallery");
  }

  private Intent createPickPictureFromGalleryIntent() {
    return new Intent(Intent.ACTION_PICK,
      android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
  }

  public void takePhoto(String picturePath) {
    startExternalAppForResult(createTakePhotoIntent(picturePath), AndroidProcessResolver.REQUEST_TAKE_PICTURE, "gallery");
  }

  private Intent createTakePhotoIntent(String picturePath) {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

    Uri outputFileUriForCameraCase = Uri.fromFile(new File(picturePath));
    // EXTRA_OUTPUT asks the camera app to write the captured image to the file at picturePath.
    intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUriForCameraCase);
    return intent;

  }

}
