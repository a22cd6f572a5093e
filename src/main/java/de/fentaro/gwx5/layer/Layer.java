/*
 * Provides the base for one UI layer of a tab. A layer holds up to four fragment panels (left,
 * middle, right and extra), places them in fixed frames inside the activity's shared browser_root
 * layout, and animates the switch from the layer it covers. Every create and reopen entry point
 * goes through createFragments. That method has the subclass build its fragments, counts and tags
 * them, calls init, and then runs doLayerTransition to commit one fragment transaction. Work that
 * must run after that call returns goes as a message to a private Handler: starting an animation,
 * reopening the layer on the tab controller, and opening an application or running a command taken
 * from the intent. Four per-panel Bundles carry fragment state across rebuilds; they and the layer
 * name are all that is written to a Parcel.
 */
package de.fentaro.gwx5.layer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.SlidingDrawer;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.animation.TabInAnimation;
import de.fentaro.gwx5.animation.TabOutAnimation;
import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.application.RunAppCommandParameter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.syntax.CalendarFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DossierFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LayerBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.PagerFragmentBase;
import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

/**
 * Base class of all ui layer implementations.
 * 
 * 
 */
public abstract class Layer implements SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener,
		UnderlayingLayer, Serializable, Parcelable {

	private static final String MSG_KEY_ISLAYERANIM = "MSG_KEY_ISLAYERANIM";

	private static final String MSG_KEY_LAYER = "MSG_KEY_LAYER";

	private static final String MSG_KEY_REOPEN = "MSG_KEY_REOPEN";

	private static final String MSG_KEY_DOANIMATION = "MSG_KEY_DOANIMATION";

	private static final String MSG_KEY_SKIPDOTRANSITION = "MSG_KEY_SKIPDOTRANSITION";

	private static final String MSG_KEY_HIDEMAIN = "MSG_KEY_HIDEMAIN";

	private static final String MSG_KEY_FORWARD = "MSG_KEY_FORWARD";

	private static final String MSG_KEY_FADE = "MSG_KEY_FADE";

	/**
	 * Marks tabIconResourceId as not yet computed. It differs from -1, the value
	 * getTabIconResourceIdActual returns when no panel supplies an icon, so a computed -1 is still
	 * cached.
	 */
	protected static final int UNINITIALIZED_RES_ID = -2;

	protected FragmentBase middlePanel;

	protected FragmentBase rightPanel;

	protected FragmentBase leftPanel;

	protected FragmentBase extraPanel;

	/**
	 * Each old* field holds the panel that a setter just replaced. replace() cleans it up after
	 * its transaction is committed, and cleanUp() does the same when the layer closes.
	 */
	protected FragmentBase oldMiddlePanel;

	protected FragmentBase oldRightPanel;

	protected FragmentBase oldLeftPanel;

	protected FragmentBase oldExtraPanel;

	/**
	 * The four bundles start empty, so saving works even before anything has been read from a
	 * Parcel. onSaveFragments and doSaveCommand fill them, onRestoreFragmentSettings reads them on
	 * reopen, and writeToParcel stores them.
	 */
	protected Bundle saveDataForRebuildForLeftPanel = new Bundle();

	protected Bundle saveDataForRebuildForMiddlePanel = new Bundle();

	protected Bundle saveDataForRebuildForRightPanel = new Bundle();

	protected Bundle saveDataForRebuildForExtraPanel = new Bundle();

	@Inject
	private NavigationController navigationController;

	@Inject
	protected FragmentManager fragmentManager;

	/**
	 * Taken from the launching intent. It selects the drawer-based phone layout or the multi-pane
	 * layout in setupLayout, doLayerTransition, getMainFragment and getDossierFragment.
	 */
	@InjectExtra("IS_PHONE")
	protected boolean isPhone;

	@Inject
	private SmartDesignProduct smartDesignProduct;

	@Inject
	protected Controller controller;

	protected Resources resources;

	@Inject
	protected Context context;

	protected boolean isFirstTab = false;

	protected TabController tabController = null;

	protected boolean isInEditMode;

	protected boolean isEditModeChanging;

	/**
	 * Counts only the left, middle and right panels (see countPanels). The extra panel is
	 * excluded, and the count drives the pane weights in setupLayout and the choice made in
	 * getMainFragment.
	 */
	protected int numberOfPanels;

	protected boolean openedFromGbtFile = false;

	protected int middleFrameId;

	protected String layerName;

	/**
	 * Set in init to the activity's browser_root view and stays null until then. replace() logs an
	 * error and commits nothing while it is null.
	 */
	private FrameLayout layerLayout;

	private int leftFrameId;

	private int rightFrameId;

	private int extraFrameId;

	private boolean active;

	/**
	 * Sent as arg1 of the TASK_ID_OPEN_APPLICATON message by handleApplicationOpening.
	 */
	private int appIdForOpen;

	protected int tabIconResourceId = UNINITIALIZED_RES_ID;

	/**
	 * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
	 * that constructs the layer. Messages sent here run later on that looper, after the code that
	 * queued them has finished.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case Constants.TASK_ID_OPEN_APPLICATON:
				int appId = msg.arg1;
				// Looks up the application by the id in arg1, passing the default application id
				// as the second argument.
				Application app = smartDesignProduct.findItemForId(appId, SmartDesignProduct.getDefaultAppId());
				// On tablets, an application that has a cockpit fragment builder is not started
				// here; the break skips startAppRunnerCommand.
				if (app.getCockpitFragmentBuilder() != null && isPhone == false) {
					break;
				}
				app.startAppRunnerCommand(tabController, context);
				break;
			case Constants.TASK_ID_RUN_COMMAND:
				XrmLogger.logger().e(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
				// createOpenGbtCommand stored the command under "ON_RUN_COMMAND"; the cast is
				// unchecked.
				ParametrizedCommand<RunAppCommandParameter> onRunCommand = (ParametrizedCommand<RunAppCommandParameter>) msg
						.getData().getSerializable("ON_RUN_COMMAND");
				// The command receives this layer's tab controller and context as its parameter
				// before it executes.
				onRunCommand.set(new RunAppCommandParameter(tabController, context)).execute();

				break;
			case Constants.TASK_ID_LAYER_AFTER_FRAGMENT_RECREATION:
				// Queued by doLayerTransition only on enter paths. The layer and its panels are
				// marked active before the tab controller reopens it.
				setActive(true);
				tabController.reopenLayer((Layer) msg.obj);
				break;
			case Constants.TASK_ID_LAYER_PLAY_ANIMATION:
				// Holds the enter animation that doLayerTransition built with
				// createAnimation(type, true).
				Animation anim = (Animation) msg.obj;
				layerLayout.setAnimation(anim);
				anim.setAnimationListener(new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						// Clears the global animating flag set in doLayerTransition. Adding tabs
						// is re-enabled only after a TabInAnimation, which is the enter animation
						// of a tab change.
						FragmentBase.setAnimating(false);
						if (animation instanceof TabInAnimation) {
							navigationController.enableAddTab(true);
						}
					}
				});
				anim.start();
				break;

			default:
				// Any other message code is treated as an internal defect.
				throw new Defect();
			}

		}
	};

	private boolean animating;

	private boolean tabChangeAnimating;

	/**
	 * Holds the snapshot bitmap shown on the old-layer dummy view while it animates out. The
	 * onAnimationEnd listener recycles and clears it.
	 */
	private WeakReference<Bitmap> weekReferenceBitmap;

	private int counter;

	/**
	 * Set in init to one past the tab controller's current layer position and used in the layout
	 * tag.
	 */
	private int initialLayerPosition;

	/**
	 * Tag prefix built once in initializeLayer from the tab controller's hash code and the next
	 * layer position.
	 */
	private String hash_layer;

	/**
	 * replaceOneFragment raises this by each placed fragment's getFragmentCount, and
	 * notifyFragmentCreated lowers it by one. Zero or below means every expected fragment has
	 * reported creation.
	 */
	private int counterOfUnfinishedFragments;

	/**
	 * Leaves tabController null and the injected fields unset until initializeLayer or
	 * setTabController is called.
	 */
	protected Layer() {
	}

	/**
	 * Deserialize a layer from a given parcel
	 * 
	 * @param in
	 *            parcel
	 */
	protected Layer(Parcel in) {
		// The reads must follow the order of writeToParcel: the left, middle, right and extra
		// bundles, then the name. Setting the class loader lets Parcelable or Serializable values
		// stored in a bundle be unpacked with this application's classes.
		saveDataForRebuildForLeftPanel = in.readBundle();
		saveDataForRebuildForLeftPanel.setClassLoader(getClass().getClassLoader());

		saveDataForRebuildForMiddlePanel = in.readBundle();
		saveDataForRebuildForMiddlePanel.setClassLoader(getClass().getClassLoader());

		saveDataForRebuildForRightPanel = in.readBundle();
		saveDataForRebuildForRightPanel.setClassLoader(getClass().getClassLoader());

		saveDataForRebuildForExtraPanel = in.readBundle();
		saveDataForRebuildForExtraPanel.setClassLoader(getClass().getClassLoader());

		// The panels, the injected members and tabController are not restored; they must be
		// rebuilt through initializeLayer and the create or reopen paths.
		layerName = in.readString();
	}

	/**
	 * Constructor for layer. To be called from derived classes.
	 * 
	 * @param tabController
	 *            the tab controller this layer is attached to
	 * @param context
	 *            UI context
	 */
	public Layer(TabController tabController, Context context) {
		initializeLayer(tabController, context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Serializes the layer into a parcel. Does not store ui related data
	 * like panels and fragments. This is to be rebuild when the layer is
	 * deserialized.
	 * 
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// This write order is the contract that Layer(Parcel) reads back.
		out.writeBundle(saveDataForRebuildForLeftPanel);
		out.writeBundle(saveDataForRebuildForMiddlePanel);
		out.writeBundle(saveDataForRebuildForRightPanel);
		out.writeBundle(saveDataForRebuildForExtraPanel);
		out.writeString(layerName);
	}

	/**
	 * Attach layer to tab controller and inject members.
	 * 
	 * @param tabController
	 *            the tab controller to attach to.
	 * @param context
	 *            context to inject members
	 */
	public void initializeLayer(TabController tabController, Context context) {
		this.tabController = tabController;
		// tabController must be assigned first, because setLayerHashcode reads it right after
		// injection.
		RoboGuice.getInjector(context).injectMembers(this);

		setLayerHashcode();
	}

	/**
	 * Attaches the panels to this layer and sets up the layer layout.
	 */
	protected void init() {
		if (extraPanel == null) {
			XrmLogger.logger().d("extraPanel is null, numberofpanels:" + numberOfPanels);
		}

		// Each non-null panel is pointed back at this layer before any transaction uses it.
		if (leftPanel != null) {
			leftPanel.setLayer(this);

		}
		if (middlePanel != null) {
			middlePanel.setLayer(this);
		}
		if (rightPanel != null) {
			rightPanel.setLayer(this);
		}

		if (extraPanel != null) {
			extraPanel.setLayer(this);
		}

		// For example, a tab whose current layer position is 0 gives 1, and the root gets the tag
		// "tab<id>_layer1".
		initialLayerPosition = tabController.getCurrentLayerPosition() + 1;

		// Every layer reuses the activity's single browser_root view and retags it, rather than
		// owning a view of its own.
		layerLayout = (FrameLayout) navigationController.getFragmentActivity().findViewById(R.id.browser_root);
		// The extra-panel drawer is shown only when this layer has an extra panel.
		layerLayout.findViewById(R.id.extraFrameDrawer).setVisibility((extraPanel != null) ? View.VISIBLE : View.GONE);
		layerLayout.setTag("tab" + tabController.getId() + "_layer" + initialLayerPosition);

		// frame ids are fixed
		leftFrameId = R.id.leftFrame;
		middleFrameId = R.id.middleFrame;
		rightFrameId = R.id.rightFrame;
		extraFrameId = R.id.extraFrame;
	}

	/**
	 * @return the left panel
	 */
	public FragmentBase getLeftPanel() {
		return leftPanel;
	}

	/**
	 * @param fragment
	 *            the left panel to set
	 */
	public void setLeftPanel(FragmentBase fragment) {
		// The fragment must be non-null because it is dereferenced first. Only the immediately
		// previous panel is kept in oldLeftPanel for cleanup; the other three setters follow the
		// same pattern.
		fragment.setLayer(this);
		oldLeftPanel = leftPanel;
		leftPanel = fragment;
	}

	/**
	 * @return the extra panel
	 */
	public FragmentBase getExtraPanel() {
		return extraPanel;
	}

	/**
	 * @param fragment
	 *            the extra panel to set
	 */
	public void setExtraPanel(FragmentBase fragment) {
		fragment.setLayer(this);
		oldExtraPanel = extraPanel;
		extraPanel = fragment;
	}

	/**
	 * @return the middle panel
	 */
	public FragmentBase getMiddlePanel() {
		return middlePanel;
	}

	/**
	 * @param fragment
	 *            the middle panel to set
	 */
	public void setMiddlePanel(FragmentBase fragment) {
		fragment.setLayer(this);
		oldMiddlePanel = middlePanel;
		middlePanel = fragment;
	}

	/**
	 * @return the right panel
	 */
	public FragmentBase getRightPanel() {
		return rightPanel;
	}

	/**
	 * @param fragment
	 *            the right panel to set
	 */
	public void setRightPanel(FragmentBase fragment) {
		fragment.setLayer(this);
		oldRightPanel = rightPanel;
		rightPanel = fragment;
	}

	/**
	 * @return number of panels
	 */
	public int getNumberOfPanels() {
		return numberOfPanels;
	}

	/**
	 * @return all panels in an array
	 */
	public FragmentBase[] getPanels() {
		// Always returns four entries in left, middle, right, extra order, and any of them may be
		// null.
		return new FragmentBase[] { leftPanel, middlePanel, rightPanel, extraPanel };
	}

	/**
	 * @return tab controller this layer is attached to
	 */
	public TabController getTabController() {
		return tabController;
	}

	/**
	 * On phones, this layer only registers itself as the drawer's open and close listener. On
	 * tablets, the frames get zero width with weights. Three panels give weights 1, 2 and 1 out of
	 * 4, so the panes take 25%, 50% and 25%. Two panels split left and middle evenly and hide the
	 * second divider. One panel gives the left frame all the width. Any other count leaves the
	 * layout params as they are.
	 */
	private void setupLayout() {
		if (isPhone) {
			SlidingDrawer drawer = (SlidingDrawer) layerLayout.findViewById(R.id.extraFrameDrawer);
			drawer.setOnDrawerOpenListener(this);
			drawer.setOnDrawerCloseListener(this);
		} else {
			FrameLayout flLeft = (FrameLayout) layerLayout.findViewById(R.id.leftFrame);
			FrameLayout flMiddle = (FrameLayout) layerLayout.findViewById(R.id.middleFrame);
			FrameLayout flRight = (FrameLayout) layerLayout.findViewById(R.id.rightFrame);
			View divider1 = layerLayout.findViewById(R.id.divider1);
			View divider2 = layerLayout.findViewById(R.id.divider2);
			switch (numberOfPanels) {
			case 3:
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.VISIBLE);
				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 2.0f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				break;
			case 2:
				divider1.setVisibility(View.VISIBLE);
				divider2.setVisibility(View.GONE);
				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
				break;

			case 1:
				divider1.setVisibility(View.GONE);
				divider2.setVisibility(View.GONE);
				flLeft.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f));
				flRight.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
				flMiddle.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 0f));
				break;

			}
		}
	}

	/**
	 * Each old panel is nulled after cleanUp, so a second call does nothing.
	 */
	private void cleanUpOldFragments() {
		if (oldLeftPanel != null) {
			oldLeftPanel.cleanUp();
			oldLeftPanel = null;
		}
		if (oldMiddlePanel != null) {
			oldMiddlePanel.cleanUp();
			oldMiddlePanel = null;
		}
		if (oldRightPanel != null) {
			oldRightPanel.cleanUp();
			oldRightPanel = null;
		}
		if (oldExtraPanel != null) {
			oldExtraPanel.cleanUp();
			oldExtraPanel = null;
		}
	}

	/**
	 * Reattach the panels of this layer to their frames.
	 * 
	 * @param isLeft
	 *            true if left panel is to be reattached
	 * @param isMiddle
	 *            true if middle panel is to be reattached
	 * @param isRight
	 *            true if right panel is to be reattached
	 */
	public void replace(boolean isLeft, boolean isMiddle, boolean isRight) {
		// The extra panel is not reattached by this overload.
		replace(isLeft, isMiddle, isRight, false);
	}

	/**
	 * Reattach the panels of this layer to their frames.
	 * 
	 * @param isLeft
	 *            true if left panel is to be reattached
	 * @param isMiddle
	 *            true if middle panel is to be reattached
	 * @param isRight
	 *            true if right panel is to be reattached
	 * @param isExtra
	 *            true if extra panel is to be reattached
	 */
	public void replace(boolean isLeft, boolean isMiddle, boolean isRight, boolean isExtra) {
		// The transaction is only committed when init has set layerLayout.
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (layerLayout == null) {
			XrmLogger.logger().e("layer layout is null!");
		} else {
			if (isLeft) {
				replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, null, null);
			}
			if (isMiddle) {
				replaceOneFragment(fragmentTransaction, middleFrameId, middlePanel, null, null);
			}
			if (isRight) {
				replaceOneFragment(fragmentTransaction, rightFrameId, rightPanel, null, null);
			}
			if (isExtra) {
				replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, null, null);
			}

			// commitAllowingStateLoss lets the commit go through even after the activity has saved
			// its state; such a change may not survive an activity restore.
			fragmentTransaction.commitAllowingStateLoss();

			// Panels replaced through the setters are cleaned up only after the new ones have been
			// placed in this transaction.
			cleanUpOldFragments();
		}
	}

	/**
	 * The tablet path snapshots the visible layer, lays out the panes, replaces all four frames,
	 * then queues the enter animation and, on enter, the reopen. The phone path swaps only the
	 * extra and left frames and uses fragment slide animations chosen by direction.
	 */
	private void doLayerTransition(Layer oldLayer, boolean isEnter, int typeOfTransition) {
		XrmLogger.logger().i("doLayerTransition:" + oldLayer.numberOfPanels);

		if (!isPhone) {
			if (typeOfTransition != Constants.NO_ANIMATION_ID) {
				FragmentBase.setAnimating(true);

				// The snapshot is drawn before the transaction below is committed, so browser_root
				// still shows the previous layer's fragments.
				if (oldLayer != null && oldLayer.numberOfPanels > 0) {
					createThumbnailForAnimation(typeOfTransition, false);
				}
			}
			setupLayout();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// replaceOneFragment places this layer's panel in the frame, or removes the previous
			// layer's panel when this layer has none for that frame.
			replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, oldLayer.leftPanel, null);
			replaceOneFragment(fragmentTransaction, middleFrameId, middlePanel, oldLayer.middlePanel, null);
			replaceOneFragment(fragmentTransaction, rightFrameId, rightPanel, oldLayer.rightPanel, null);
			replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, oldLayer.extraPanel, null);
			fragmentTransaction.commitAllowingStateLoss();

			if (typeOfTransition != Constants.NO_ANIMATION_ID) {
				// Queued through the handler so the enter animation starts after this method has
				// committed the transaction and returned.
				messageToHandler(Constants.TASK_ID_LAYER_PLAY_ANIMATION, createAnimation(typeOfTransition, true));
			}

			// isEnter is true only on the reopen paths; the handler then marks the layer active
			// and calls tabController.reopenLayer.
			if (isEnter)
				messageToHandler(Constants.TASK_ID_LAYER_AFTER_FRAGMENT_RECREATION, this);
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			replaceOneFragment(fragmentTransaction, extraFrameId, extraPanel, oldLayer.extraPanel, null);

			if (typeOfTransition != Constants.NO_ANIMATION_ID) {
				// Custom animations apply only to operations added after this call. The
				// extra-panel swap above therefore does not slide, only the left-panel replacement
				// does. Reopening (enter) slides in from the left; creating slides in from the
				// right.
				if (isEnter) {
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_out_right);
				} else {
					fragmentTransaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
				}
			}
			replaceOneFragment(fragmentTransaction, leftFrameId, leftPanel, oldLayer.leftPanel, null);
			fragmentTransaction.commitAllowingStateLoss();
		}
	}

	/**
	 * Skipped while the layout is not yet measured (width or height is 0). A full-size ARGB_8888
	 * copy costs 4 bytes per pixel, for example 1280 x 800 x 4 = 4,096,000 bytes.
	 */
	private void createThumbnailForAnimation(int typeOfTransition, boolean isEnter) {
		if (layerLayout.getWidth() != 0 && layerLayout.getHeight() != 0) {
			weekReferenceBitmap = new WeakReference<Bitmap>(Bitmap.createBitmap(layerLayout.getWidth(),
					layerLayout.getHeight(), Bitmap.Config.ARGB_8888));
			Canvas c = new Canvas(weekReferenceBitmap.get());
			layerLayout.draw(c);
			View canvasView = navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer);
			canvasView.setVisibility(View.VISIBLE);
			canvasView.setBackgroundDrawable(new BitmapDrawable(context.getResources(), weekReferenceBitmap.get()));

			// doLayerTransition passes isEnter false, so this is the exit animation: fade_out,
			// slide_out_left, slide_out_right or TabOutAnimation.
			final Animation anim = createAnimation(typeOfTransition, isEnter);
			anim.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				// Hides the dummy view, detaches its drawable, and recycles the bitmap if the weak
				// reference still holds it.
				@Override
				public void onAnimationEnd(Animation animation) {
					navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer)
							.setVisibility(View.GONE);
					navigationController.getFragmentActivity().findViewById(R.id.animatedDummyForOldLayer)
							.setBackgroundDrawable(null);

					Bitmap snapshot = weekReferenceBitmap.get();
					if (snapshot != null) {
						snapshot.recycle();
					}
					weekReferenceBitmap.clear();
				}
			});
			canvasView.setAnimation(anim);
			anim.start();
		}

	}

	/**
	 * Maps a transition type to an animation, for example ANIMATION_ID_BACKWARD with isEnter true
	 * loads slide_in_left. Any other type, including NO_ANIMATION_ID, yields null, so callers only
	 * call this when an animation was chosen. Tab changes use TabInAnimation or TabOutAnimation
	 * with a 1000 ms duration.
	 */
	private Animation createAnimation(int typeOfTransition, boolean isEnter) {
		Animation anim = null;
		if (typeOfTransition == Constants.ANIMATION_ID_FADE) {
			anim = isEnter ? AnimationUtils.loadAnimation(context, R.anim.fade_in) : AnimationUtils.loadAnimation(
					context, R.anim.fade_out);
		} else if (typeOfTransition == Constants.ANIMATION_ID_FORWARD) {
			anim = isEnter ? AnimationUtils.loadAnimation(context, R.anim.slide_in_right) : AnimationUtils
					.loadAnimation(context, R.anim.slide_out_left);
		} else if (typeOfTransition == Constants.ANIMATION_ID_BACKWARD) {
			anim = isEnter ? AnimationUtils.loadAnimation(context, R.anim.slide_in_left) : AnimationUtils
					.loadAnimation(context, R.anim.slide_out_right);
		} else if (typeOfTransition == Constants.ANIMATION_ID_TABCHANGE) {
			if (isEnter) {
				anim = new TabInAnimation();
				anim.setDuration(1000);
			} else {
				anim = new TabOutAnimation();
				anim.setDuration(1000);
			}
		}
		return anim;
	}

	private void replaceOneFragment(FragmentTransaction fragmentTransaction, int frameId, FragmentBase fragment,
			FragmentBase oldFragment, Bundle msg) {

		// A placed fragment records its frame id and adds its getFragmentCount to the pending
		// total. If panels report 1, 2 and 1, the counter rises by 4, and four
		// notifyFragmentCreated calls bring it back to 0.
		if (fragment != null) {
			fragmentTransaction.replace(frameId, fragment, fragment.getFragmentTag());
			fragment.frameId = frameId;
			counterOfUnfinishedFragments += fragment.getFragmentCount();
		} else if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
			oldFragment.cleanUp();
		}
	}

	@SuppressWarnings("unused")
	private void removeOneFragment(FragmentTransaction fragmentTransaction, int frameId, FragmentBase fragment,
			FragmentBase oldFragment, Bundle flags) {
		XrmLogger.logger().d(" removeOneFragment: " + oldFragment);
		if (oldFragment != null) {
			fragmentTransaction.remove(oldFragment);
			oldFragment.cleanUp();
		}
	}

	@SuppressWarnings("unused")
	private void addOneFragment(FragmentTransaction fragmentTransaction, int frameId, FragmentBase fragment) {
		XrmLogger.logger().i(" addOneFragment: " + fragment);
		if (fragment != null) {
			fragmentTransaction.add(frameId, fragment, fragment.getFragmentTag());
			fragment.frameId = frameId;
		}
	}

	protected boolean isNewEntity() {
		return false;
	}

	/*
	 * @return the frame layout main container for this layer
	 */
	public FrameLayout getLayerLayout() {
		return layerLayout;
	}

	/**
	 * Sets the layer name. If the layer is active, the tab controller is
	 * notified that the tab title changed.
	 */
	public void setLayerName(String layerName) {
		// The name is stored before the tab controller is notified, so the title change sees the
		// new value.
		this.layerName = layerName;
		if (active) {
			tabController.onTabTitleChanged();
		}
	}

	@Override
	public String getLayerName() {
		return layerName;
	}

	/**
	 * Phone only; on a tablet this throws a Defect.
	 */
	public void setDrawerVisibility(int visibility) {
		if (!isPhone) {
			throw new Defect();
		}
		layerLayout.findViewById(R.id.extraFrameDrawer).setVisibility(visibility);
	}

	/**
	 * @return is the drawer containing the extra panel opened (phone only)
	 */
	public boolean isDrawerOpened() {
		// Requires init to have run. A layout without the drawer view yields false instead of
		// failing.
		SlidingDrawer slidingDrawer = (SlidingDrawer) layerLayout.findViewById(R.id.extraFrameDrawer);
		return slidingDrawer != null && slidingDrawer.isOpened();
	}

	/**
	 * Runs only on a real change and passes it to each non-null panel, so repeating the same value
	 * does nothing.
	 */
	public void setActive(boolean active) {
		if (this.active != active) {
			XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "layer:" + layerName + " active:" + active);
			this.active = active;

			if (leftPanel != null)
				leftPanel.setActive(active);

			if (middlePanel != null)
				middlePanel.setActive(active);

			if (rightPanel != null)
				rightPanel.setActive(active);

			if (extraPanel != null)
				extraPanel.setActive(active);
		}
	}

	/**
	 * Returns true as soon as any pager panel reports that it is animating; otherwise returns the
	 * layer's own two animation flags.
	 */
	public boolean isAnimating() {
		boolean result = true;
		for (FragmentBase fragment : getPanels()) {
			if (fragment instanceof PagerFragmentBase) {
				if (((PagerFragmentBase) fragment).isAnimating()) {
					return result;
				}

			}
		}
		return animating || tabChangeAnimating;
	}

	/**
	 * Deactivates the layer first, then cleans up current and old panels. close() drops the panel
	 * references afterwards.
	 */
	private void cleanUp() {
		XrmLogger.logger().d(layerName);
		setActive(false);

		if (leftPanel != null)
			leftPanel.cleanUp();

		if (middlePanel != null)
			middlePanel.cleanUp();

		if (rightPanel != null)
			rightPanel.cleanUp();

		if (extraPanel != null)
			extraPanel.cleanUp();

		cleanUpOldFragments();
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SlidingDrawer.OnDrawerOpenListener#onDrawerOpened()
	 */
	@Override
	public void onDrawerOpened() {
		XrmLogger.logger().d("DRAWER - opened");
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see android.widget.SlidingDrawer.OnDrawerCloseListener#onDrawerClosed()
	 */
	@Override
	public void onDrawerClosed() {
		XrmLogger.logger().d("DRAWER - closed");
	}

	/**
	 * @return extra panel if the drawer is opened, else left panel
	 */
	public FragmentBase getActiveFragment() {
		// The extra panel counts as active only while its drawer is open.
		return isDrawerOpened() ? getExtraPanel() : getLeftPanel();
	}

	/**
	 * Each of these applies the setting to every non-null panel.
	 */
	public void setDarkenerOn(boolean isOn) {
		setDarkenerOn(leftPanel, isOn);
		setDarkenerOn(middlePanel, isOn);
		setDarkenerOn(rightPanel, isOn);
		setDarkenerOn(extraPanel, isOn);
	}

	public void setLoaderWithDarkenerOn(boolean isOn) {
		setLoaderWithDarkenerOn(leftPanel, isOn);
		setLoaderWithDarkenerOn(middlePanel, isOn);
		setLoaderWithDarkenerOn(rightPanel, isOn);
		setLoaderWithDarkenerOn(extraPanel, isOn);
	}

	private void setDarkenerOn(FragmentBase fragment, boolean isOn) {
		if (fragment != null) {
			fragment.setDarkenerOn(isOn);
		}
	}

	private void setLoaderWithDarkenerOn(FragmentBase fragment, boolean isOn) {
		if (fragment != null) {
			fragment.setLoaderWithDarkenerOn(isOn);
		}
	}

	/**
	 * Which panel is the dossier depends on the device type (see getDossierFragment).
	 */
	public void refreshDossier() {
		if (getDossierFragment() != null)
			getDossierFragment().refresh();
	}

	/**
	 * Attach panels of this layer to their frames.
	 * 
	 * @return this layer
	 */
	public Layer create() {
		// getOldLayer takes the tab's top layer as the previous layer and saves its fragments
		// first. The flags forward=true, layer animation=true, isEnter=false and animated=true
		// choose ANIMATION_ID_FORWARD.
		resources = controller.getCurrentActivity().getResources();

		createFragments(getOldLayer(), true, true, false, true);
		return this;
	}

	/**
	 * Same as create(), but with createAnimation false, so NO_ANIMATION_ID is used.
	 */
	public Layer createWithoutAnimation() {
		resources = controller.getCurrentActivity().getResources();

		createFragments(getOldLayer(), true, true, false, false);
		return this;
	}

	/**
	 * isLayerAnimation false selects ANIMATION_ID_TABCHANGE.
	 */
	public Layer createWithTabChangeAnimation() {
		resources = controller.getCurrentActivity().getResources();
		createFragments(getOldLayer(), true, false, false, true);
		return this;
	}

	/**
	 * @param oldLayer
	 *            layer to replace (this replacement is only visual)
	 * @return this layer
	 */
	public Layer create(Layer oldLayer) {
		resources = controller.getCurrentActivity().getResources();
		// The given layer's fragment state is saved here because getOldLayer, which would do it,
		// is bypassed.
		oldLayer.onSaveFragments();
		createFragments(oldLayer, true, true, false, true);

		return this;
	}

	/**
	 * Passing false for isLayerAnimation gives the tab-change animation; true gives the forward
	 * slide.
	 */
	public Layer create(Layer oldLayer, boolean isLayerAnimation) {
		resources = controller.getCurrentActivity().getResources();
		oldLayer.onSaveFragments();
		createFragments(oldLayer, true, isLayerAnimation, false, true);

		return this;
	}

	private void createFragments(Layer oldLayer, boolean forward, boolean isLayerAnimation, boolean isEnter,
			boolean createAnimation) {
		createFragments(oldLayer, forward, isLayerAnimation, isEnter, true, createAnimation);
	}

	/**
	 * The order matters. Subclasses build the panels, the panels learn whether they are recreated
	 * (true when going back), and saved settings are restored only on enter. Panels are then
	 * counted for setupLayout and tagged before replaceOneFragment reads their tags. init sets
	 * layerLayout, which the transition needs.
	 */
	private void createFragments(Layer oldLayer, boolean forward, boolean isLayerAnimation, boolean isEnter,
			boolean rebuild, boolean createAnimation) {
		onCreateFragmentObjects(forward);
		tellRecreatedToFragments(!forward);
		if (isEnter) {
			onRestoreFragmentSettings();
		}

		countPanels();
		setFragmentTagFromId();
		init();

		// 5: no animation, 1: new tab, 2: forward, 3: backward
		int typeOfTransition;
		// createAnimation false gives no animation. Otherwise isLayerAnimation false gives a tab
		// change, and true gives forward or backward by direction. For example, reopen(old, true)
		// has forward false and ends with ANIMATION_ID_BACKWARD.
		if (!createAnimation) {
			typeOfTransition = Constants.NO_ANIMATION_ID;
			doLayerTransition(oldLayer, isEnter, typeOfTransition);
		} else {
			if (!isLayerAnimation) {
				typeOfTransition = Constants.ANIMATION_ID_TABCHANGE;
				doLayerTransition(oldLayer, isEnter, typeOfTransition);
			} else {
				if (forward) {
					typeOfTransition = Constants.ANIMATION_ID_FORWARD;
				} else {
					typeOfTransition = Constants.ANIMATION_ID_BACKWARD;
				}
				doLayerTransition(oldLayer, isEnter, typeOfTransition);
			}
		}

	}

	/**
	 * Saves the top layer's fragments into its rebuild bundles so they can be restored when it is
	 * reopened.
	 */
	private Layer getOldLayer() {
		Layer oldLayer = tabController.getTopLayer();
		oldLayer.onSaveFragments();
		return oldLayer;
	}

	/**
	 * Open layer on tab controller
	 * 
	 * @return this layer
	 */
	public Layer open() {
		tabController.openLayer(this);
		return this;
	}

	/**
	 * Add layer to tab controller
	 * 
	 * @return this layer
	 */
	public Layer add() {
		tabController.attachLayer(this);
		return this;
	}

	/**
	 * Close layer
	 */
	public void close() {
		// The rebuild bundles are kept, so a later reopen can restore the panels' saved state.
		XrmLogger.logger().d(layerName);
		cleanUp();

		leftPanel = null;
		middlePanel = null;
		rightPanel = null;
		extraPanel = null;

	}

	/**
	 * Takes a pooled Message, targets this layer's handler, and queues it.
	 */
	private void messageToHandler(int msgType, Object obj) {
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = msgType;
		message.obj = obj;
		message.sendToTarget();
	}

	/**
	 * Opens a previously closed layer.
	 * 
	 * @param oldLayer
	 *            layer to replace in terms of UI animation
	 * @param isLayerAnimation
	 */
	public void reopen(Layer oldLayer, boolean isLayerAnimation) {
		XrmLogger.logger().d(layerName);
		// With forward false and isEnter true, the fragments are told they are recreated, saved
		// settings are restored, and the handler later reopens the layer. The animation is
		// backward or tab change depending on isLayerAnimation.
		createFragments(oldLayer, false, isLayerAnimation, true, true);
	}

	public void reopenWithoutAnimation(Layer oldLayer) {
		XrmLogger.logger().d(layerName);
		createFragments(oldLayer, false, false, true, false);
	}

	public void reopenForRestoreFromSavedInstance() {
		resources = controller.getCurrentActivity().getResources();
		// Used when restoring from a saved instance. resources is set here because no create
		// method runs, and a new NullLayer is passed as the previous layer with no animation.
		createFragments(new NullLayer(), false, false, true, false);
	}

	protected void countPanels() {
		// Counts presence, not position: with only left and right panels the result is 2, and
		// setupLayout then gives the right frame weight 0.
		numberOfPanels = 0;

		if (leftPanel != null) {
			++numberOfPanels;
		}
		if (middlePanel != null) {
			++numberOfPanels;
		}
		if (rightPanel != null) {
			++numberOfPanels;
		}
	}

	private int countUnfinishedFragments() {
		int count = 0;
		if (leftPanel != null) {
			count += leftPanel.getFragmentCount();
		}
		if (middlePanel != null) {
			count += middlePanel.getFragmentCount();
		}
		if (rightPanel != null) {
			count += rightPanel.getFragmentCount();
		}

		return count;
	}

	private void setLayerHashcode() {
		// For example, a hash code of 12345 and a current position of 2 give
		// "_tcHash12345_layer3".
		hash_layer = "_tcHash" + tabController.hashCode() + "_layer" + (tabController.getCurrentLayerPosition() + 1);
	}

	protected void setFragmentTagFromId() {
		// The random suffix gives fresh tags each time the layer is created, for example
		// "_tcHash12345_layer3_1_" followed by a random fraction; the digit after the prefix
		// identifies the panel.
		setFragmentTagFromId(leftPanel, hash_layer + "_1_" + Math.random());
		setFragmentTagFromId(middlePanel, hash_layer + "_2_" + Math.random());
		setFragmentTagFromId(rightPanel, hash_layer + "_3_" + Math.random());
		setFragmentTagFromId(extraPanel, hash_layer + "_4_" + Math.random());
	}

	private void setFragmentTagFromId(FragmentBase fragment, String hash_layer) {
		if (fragment != null) {
			fragment.setFragmentTagFromId(hash_layer);
		}

	}

	protected GwObject onSetLinkItem() {
		return null;
	}

	protected BaseEntityORM onSetParent() {
		return null;
	}

	public void onSaveFragments() {
		// Each panel writes into its own long-lived bundle, so values saved earlier stay unless
		// overwritten.
		onSaveFragment(leftPanel, saveDataForRebuildForLeftPanel);
		onSaveFragment(middlePanel, saveDataForRebuildForMiddlePanel);
		onSaveFragment(rightPanel, saveDataForRebuildForRightPanel);
		onSaveFragment(extraPanel, saveDataForRebuildForExtraPanel);
	}

	private void onSaveFragment(FragmentBase fragment, Bundle saveDataForRebuild) {
		if (fragment != null)
			fragment.onSaveForRebuild(saveDataForRebuild);
	}

	protected void onRestoreFragmentSettings() {
		// Mirrors onSaveFragments, pairing each panel with the bundle it saved into.
		onRestoreFragments(leftPanel, saveDataForRebuildForLeftPanel);
		onRestoreFragments(middlePanel, saveDataForRebuildForMiddlePanel);
		onRestoreFragments(rightPanel, saveDataForRebuildForRightPanel);
		onRestoreFragments(extraPanel, saveDataForRebuildForExtraPanel);
	}

	private void onRestoreFragments(FragmentBase fragment, Bundle saveDataForRebuild) {
		if (fragment != null)
			fragment.onRestoreAtRebuild(saveDataForRebuild);
	}

	protected void onSetRightFragment() {
	}

	protected void onCreateFragmentObjects(boolean forward) {
		// Every concrete layer must override this to assign its panels; createFragments calls it
		// first.
		throw new Defect();
	}

	public void doSaveCommand(SaveToLayerCommand<?> command) {
		// The same command object runs four times, each time bound by set() to the next panel
		// bundle.
		doSaveCommand(command, saveDataForRebuildForLeftPanel);
		doSaveCommand(command, saveDataForRebuildForMiddlePanel);
		doSaveCommand(command, saveDataForRebuildForRightPanel);
		doSaveCommand(command, saveDataForRebuildForExtraPanel);

	}

	private void doSaveCommand(SaveToLayerCommand<?> command, Bundle saveDataForRebuild) {
		command.set(saveDataForRebuild);
		command.execute();
	}

	public FragmentBase getMainFragment() {
		// Phone or single-pane layouts use the left panel; tablets with two or three panels use
		// the middle one.
		return (isPhone || numberOfPanels == 1) ? leftPanel : middlePanel;
	}

	public FragmentBase getRightFragment() {
		return rightPanel;
	}

	public FragmentBase getLeftFragment() {
		return leftPanel;
	}

	public FragmentBase getDossierFragment() {
		// Phones show the dossier in the extra panel, tablets in the right panel.
		return isPhone ? this.extraPanel : this.rightPanel;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return layerName + "[ " + leftPanel + ", " + middlePanel + ", " + rightPanel + ", " + extraPanel + " ]";
	}

	public void replaceTopLayer() {
		tabController.replaceTopLayer(this);
	}

	private void tellRecreatedToFragments(boolean state) {
		tellRecreatedToFragments(leftPanel, state);
		tellRecreatedToFragments(middlePanel, state);
		tellRecreatedToFragments(rightPanel, state);
		tellRecreatedToFragments(extraPanel, state);
	}

	private void tellRecreatedToFragments(FragmentBase fragment, boolean state) {
		if (fragment != null)
			fragment.tellRecreated(state);
	}

	public Layer reload(LeftFragmentBuilderSyntax currentFragmentBuilder) {
		// The reload and set overloads below return this layer unchanged unless a subclass
		// overrides them.
		return this;
	}

	public Layer reload(MainFragmentBuilderSyntax currentFragmentBuilder) {
		return this;
	}

	public Layer reload(CockpitFragmentBuilderSyntax currentFragmentBuilder) {
		return this;
	}

	public Layer reload(DossierFragmentBuilderSyntax dossier) {
		return this;
	}

	public Layer reload(EditFragmentBuilderSyntax currentFragmentBuilder) {
		return this;
	}

	public Layer reload(CalendarFragmentBuilderSyntax currentFragmentBuilder) {
		return this;
	}

	public void replaceWith(LayerBuilderSyntax builder) {
		// Builds a new layer from the builder and makes it the tab's top layer in place of the
		// current one.
		tabController.replaceTopLayer(builder.build());
	}

	public ObjectType getObjectType() {
		return null;
	}

	public Layer set(ObjectType gwObjectType) {
		return this;
	}

	public void notifyFragmentCreated(FragmentBase fragment) {
		// Once the counter reaches zero, this applies any pending edit-mode switch once. While the
		// activity is not visible, it defers to notifyIfActivityStarted. Otherwise a run command
		// built from the intent takes priority, and failing that the first tab opens its
		// application once.
		--counterOfUnfinishedFragments;

		if (isLayerFragmentsCreated()) {
			if (isEditModeChanging) {
				if (isPhone) {
					// On phones, the drawer is hidden while in edit mode.
					setDrawerVisibility(isInEditMode ? View.GONE : View.VISIBLE);
				} else {
					if (getLeftPanel() != null)
						getLeftPanel().setForcedDarkener(isInEditMode);

					if (getRightPanel() != null)
						getRightPanel().setForcedDarkener(isInEditMode);

					((XRMBrowser) fragment.getActivity()).hideActionBar(isInEditMode);

				}
				// Cleared so later creation notices do not apply the switch again.
				isEditModeChanging = false;
			}

			XRMBrowser activity = (XRMBrowser) fragment.getActivity();

			if (!XRMBrowser.isActivityVisible()) {
				((XRMBrowser) fragment.getActivity()).notifyIfActivityStarted(this, fragment);
			} else {
				Intent intent = fragment.getActivity().getIntent();
				XrmLogger.logger().v(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + intent);
				ParametrizedCommand<RunAppCommandParameter> onRunCommand = ((XRMBrowser) fragment.getActivity())
						.createOnRunCommand(intent);
				if (onRunCommand != null) {
					handleGbtOpening(intent, onRunCommand);
				} else if (isFirstTab) {
					isFirstTab = false;
					handleApplicationOpening();
				}
			}
		}
	}

	private void removeGbtContent(Intent intent) {
		XrmLogger.logger().i(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + intent);
		XrmLogger.logger().i(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent: " + intent.getCategories());
		XrmLogger.logger().i(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent flags: " + intent.getFlags());
		XrmLogger.logger().i(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent extras: " + intent.getExtras());
		XrmLogger.logger().i(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "intent bounds: " + intent.getSourceBounds());

		// Removes the extra and the three categories from the activity's intent object itself.
		intent.removeExtra("ON_RUN_COMMAND");
		intent.removeCategory("GBT error in file");
		intent.removeCategory("GBT record opening");
		intent.removeCategory("GBT list opening");
	}

	protected void handleApplicationOpening() {
		// The handler resolves appIdForOpen to an application and may start it (see
		// TASK_ID_OPEN_APPLICATON).
		Message message = Message.obtain();
		message.what = Constants.TASK_ID_OPEN_APPLICATON;
		message.arg1 = appIdForOpen;
		message.setTarget(handler);
		message.sendToTarget();
	}

	protected void handleGbtOpening(final Intent intent, final ParametrizedCommand<RunAppCommandParameter> onRunCommand) {
		XrmLogger.logger().e(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Closes any open dialog first. Outside edit mode, the intent data is stripped and the
		// command is queued at once. In edit mode, a dialog asks the user how to proceed.
		FlexibleDialog.closeOpenedDialog();
		Command gbtOpeningCommand = createOpenGbtCommand(onRunCommand);
		if (!isInEditMode()) {
			removeGbtContent(intent);
			gbtOpeningCommand.execute();
		} else {
			MessageDialog dialog = createGbtOpenInEditModeDialog(createCancelEditModeCommand(),
					createCancelGbtCommand(intent));
			dialog.show(fragmentManager);
		}

	}

	private Command createCancelGbtCommand(final Intent intent) {
		return new Command() {

			@Override
			public void execute() {
				removeGbtContent(intent);
			}
		};
	}

	private Command createOpenGbtCommand(final ParametrizedCommand<RunAppCommandParameter> onRunCommand) {
		return new Command() {

			@Override
			public void execute() {
				// Clearing isFirstTab keeps notifyFragmentCreated from also opening the default
				// application. The bundle key must match the one the handler reads.
				isFirstTab = false;
				Message message = Message.obtain();
				message.what = Constants.TASK_ID_RUN_COMMAND;
				Bundle bundle = new Bundle();
				bundle.putSerializable("ON_RUN_COMMAND", onRunCommand);
				message.setData(bundle);
				message.setTarget(handler);
				message.sendToTarget();
			}
		};
	}

	private Command createCancelEditModeCommand() {
		return new Command() {

			@Override
			public void execute() {
				cancelEditMode();
			}
		};
	}

	private boolean isInEditMode() {

		FragmentBase mainFragment = getMainFragment();
		// Reports false when there is no main fragment.
		return mainFragment == null ? false : mainFragment.isInEditMode();
	}

	private MessageDialog createGbtOpenInEditModeDialog(final Command onSelectGbtOpeningCommand,
			final Command onSelectKeepEditModeCommand) {
		MessageDialog dialog = new MessageDialog();

		// Yes and the cancel action run the second argument. No runs the first. Here the first is
		// cancelEditMode and the second strips the intent's Gbt content.
		dialog.addXButtonToTop();
		dialog.setTitle(context.getString(R.string.gbt_file_opening));
		dialog.setMessage(context.getString(R.string.gbt_file_opening_leave_edit_mode_question));
		dialog.addYesButton(onSelectKeepEditModeCommand);
		dialog.addNoButton(onSelectGbtOpeningCommand);
		dialog.addCancelButton();
		dialog.setCancelCommand(onSelectKeepEditModeCommand);
		dialog.setButtonsOrientation(FlexibleDialog.Orientation.VERTICAL);
		return dialog;
	}

	protected void cancelEditMode() {
		FragmentBase mainFragment = getMainFragment();
		if (mainFragment != null) {
			mainFragment.cancelEditMode();
		}
	}

	public void setAppIdForOpen(int appIdForOpen) {
		this.appIdForOpen = appIdForOpen;
	}

	/**
	 * @param isFirstTab
	 *            the isFirstTab to set
	 */
	public void setFirstTab(boolean isFirstTab) {
		this.isFirstTab = isFirstTab;
	}

	/**
	 * @param tabController
	 *            the tabController to set
	 */
	public void setTabController(TabController tabController) {
		this.tabController = tabController;
	}

	public void openOnNewTab() {
		navigationController.openNewTab(this);

	}

	public boolean isLayerFragmentsCreated() {
		// Also true before any fragment has been placed, since the counter starts at 0.
		return counterOfUnfinishedFragments <= 0;
	}

	public void setEditMode() {
	}

	public void clearEditMode() {
	}

	public void forceClearEditMode() {
	}

	public ArrayList<String> getDossierFilterFromRightPanel() {
		ArrayList<String> result = null;
		FragmentBase rightPanel = getRightPanel();
		if (rightPanel != null)
			result = rightPanel.getFilter();
		return result;
	}

	public void setQuestionnaireLoaderText(boolean active) {
		// These three methods require a non-null main fragment.
		getMainFragment().setQuestionnaireLoaderText(active);
	}

	public void setLoaderText(String loadingText) {
		getMainFragment().setLoaderText(loadingText);
	}

	public void setLoaderTextToDefault() {
		getMainFragment().setLoaderTextToDefault();
	}

	public int getTabIconResourceId() {
		// Computed on the first call and cached, including -1, so later panel changes do not alter
		// the icon.
		if (tabIconResourceId == UNINITIALIZED_RES_ID) {
			tabIconResourceId = getTabIconResourceIdActual();
		}
		return tabIconResourceId;
	}

	public int getTabIconResourceIdActual() {
		int result = -1;
		// Layers opened from a Gbt file use R.drawable.icon; otherwise the icon comes from the
		// icon panel, or -1 when there is none.
		if (openedFromGbtFile) {
			result = R.drawable.icon;
		} else {
			FragmentBase fragment = getPanelForTabIcon();
			if (fragment != null) {
				result = fragment.getTabIconResourceId();
			}
		}
		return result;
	}

	protected FragmentBase getPanelForTabIcon() {
		// Subclasses can override this to take the tab icon from another panel; the default is the
		// main fragment.
		return getMainFragment();
	}
}
