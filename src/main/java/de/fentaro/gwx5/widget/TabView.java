package de.fentaro.gwx5.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.util.log.XrmLogger;

/**
 * <p>
 * Darstellung eines Tabs, welche in der Navigationstab vorkommen.
 * </p>
 */
public class TabView extends LinearLayout {

    /** Ob das 'schließen' Icon angezeigt werden soll */
	private boolean closable;
	/** Controller, welcher mit der View verbunden ist */
    private TabController tc;
    
	/**
	 * The click, key and size handlers dereference these fields, so they must be injected before
	 * any of those callbacks run.
	 */
	@Inject
	private Controller controller;

	@Inject
	private NavigationController navigationController;

	/**
	 * These are the only two ctors needed. The second is called from layouts (xml)
	 * and the first is called programmatically.
	 */
	public TabView(Context context, boolean closable) {
		// closable must be set before inflate, since it picks the layout.
		super(context);
		this.closable = closable;
		inflate();
		initTab();
	}

	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// read the xml attributes
		TypedArray a = context.obtainStyledAttributes(
			attrs, R.styleable.TabView, 0, 0);
		// Styleable index 3 is read as closable with default true, and index 0 below as the label.
		Boolean c = a.getBoolean(3, true);
		closable = c != null ? c.booleanValue() : true;
		inflate();
		initTab();
		// init with the attributes from the layout's ctor
		String l = a.getString(0);
		// A missing label becomes an empty string, and -1 hides the icon.
		setLabel(l != null ? l : "", -1);

		// nothing we need anymore
		a.recycle();
	}
	
	private void inflate() {
		LayoutInflater vi = LayoutInflater.from(getContext());
		// The chosen layout is attached into this view. Only the closable layout is expected to
		// contain imageTabClose.
		vi.inflate(closable ? R.layout.browser_tab_with_close : R.layout.browser_tab, this, true);
	}
    
    public void initTab() {
    	setOrientation(HORIZONTAL);
    	setGravity(Gravity.CENTER);
    	setWeightSum(1);
		((TextView) findViewById(R.id.textTabTitle)).setMaxWidth(Login.maxTabWidthPX);
        setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Selection runs only if event lock 2 is obtained. Otherwise the click is dropped,
				// and the lock is freed after selection.
				if(controller.getEventLock(2)){
					tc.onTabSelected();
					controller.freeEventLock();
				}
			}
		});
    }
    
    /**
     * Setzt den Labeltext und ob das Icon angezeigt werden soll
     * @param label
     * @param resId Resourcenid für das Icon, wenn es dargestellt werden soll
     */
    public void setLabel(String label, int resId) {
    	((TextView) findViewById(R.id.textTabTitle)).setText(label);
    	ImageView icon = (ImageView) findViewById(R.id.imageTabIcon);
    	// Any resId of 0 or above shows the icon, and negative values hide it.
    	if (resId > -1) {
			icon.setVisibility(View.VISIBLE);
			icon.setBackgroundResource(resId);
    	} else icon.setVisibility(View.GONE);
    }
    
    public String getLabel() {
    	return ((TextView) findViewById(R.id.textTabTitle)).getText().toString();
    }
    
	public boolean isClosable() {
		return closable;
	}

    /**
     * Ermöglicht die direkte Verbindung zum {@see TabController}
     * @param tc
     */
    public void setController(TabController tc) {
        this.tc = tc;
        // The close icon exists only in the closable layout, so the listener is set only then. tc
        // receives close clicks.
        if (isClosable()) findViewById(R.id.imageTabClose).setOnClickListener(tc);
    }

    public TabController getController() {
        return tc;
    }
    
    /**
     * Benachrichtigt den {@see NavigationController} bei Änderungen der Größe.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    	super.onSizeChanged(w, h, oldw, oldh);
    	// Tab layout is recomputed on every size change of any tab.
    	navigationController.refreshTabLayout();
    }
    
    /**
     * Erhält derart KeyEvents, dass sie auf dem View ausgeführt werden, so wird wie bei einem OnClick gehandelt.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
    	// Enter acts like a click under the same event lock 2. Any other key returns false.
    	if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER
    			&& event.getAction() == KeyEvent.ACTION_DOWN
    			&& controller.getEventLock(2)) {
    		XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
            tc.onTabSelected();
            controller.freeEventLock();
            return true;
    	} else {
    		return false;
    	}
    }
}
