/*
 * Shows the other party of a call: name, extra info, call state text and icon, the number either
 * as a tap-to-dial button or as plain text, and a picture. Callers fill the fields through the
 * setters before the row is bound, and convertView only reads them. The picture starts as a
 * default for the contact type. A ContactImageLoader can replace it later by posting to the
 * handler, which updates every ImageView currently registered in contactImageHolders. Tapping the
 * call button opens the dialer with a tel: URI.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.util.ContactImageLoader;
import de.fentaro.gwx5.util.Utility;

import java.util.HashSet;
import java.util.Set;

/**
 * Control for displaying the phone number when making or receiving a call.
 * 
 */
public class PhoneCallAddressControl extends Control implements View.OnClickListener {
    /**
     * Enumeration contact types.
     */
	public static enum ContactType {
	    /** Contact not initialized. */
		NOT_INITIALIZED, 
		
		/** Contact is a person. */
		PERSON, 
		
		/** Contact is a company. */
		COMPANY, 
		
		/** Contact is unknown. */
		UNKNOWN
	};
	
	/**
	 * One Intent shared by all instances; showCallButton and onClick set its data before each use.
	 */
	private static final Intent callIntent = new Intent(Intent.ACTION_DIAL);
	private String contactName = "";
	private String plusInfo = "";
	private String callState = "";
	private String phoneNumber = "";
	private Drawable contactPicture = null;
	private ContactType contactType = ContactType.NOT_INITIALIZED;
	private Gguid contactGguid = null;
	/**
	 * ImageViews bound to this control. populatePicture adds each one, the handler updates them
	 * all when the image arrives, and detachView removes released ones.
	 */
	private Set<ImageView> contactImageHolders = new HashSet<ImageView>();
	/**
	 * Created at most once per control, on the first bind with a GGUID, so the image is requested
	 * only once.
	 */
	private ContactImageLoader contactImageLoader = null;

	/**
	 * Constructor.
	 */
	public PhoneCallAddressControl() {
		super(11);
		this.setItemType(1);
	}
	
	/**
	 * @param contactName contact name
	 */
	public void setContactName(String contactName) {
		this.contactName = contactName;
	}
	
	/**
	 * @param plusInfo additional contact information
	 */
	public void setPlusInfo(String plusInfo) {
		this.plusInfo = plusInfo;
	}
	
	/**
	 * @param callState call state
	 */
	public void setCallState(String callState) {
		this.callState = callState;
	}
	
	/**
	 * @param phoneNumber contact phone number
	 */
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}
	
	/**
	 * @param  contactType type of the contact: person or company
	 */
	public void setContactType(ContactType contactType) {
		this.contactType = contactType;
	}
	
	/**
	 * @param contactGguid contact GGUID (used to load the contact's image)
	 */
	public void setContactGguid(Gguid contactGguid) {
		this.contactGguid = contactGguid;
	}
	
	/**
	 * Sets a default picture according to the contact type.
	 * @see #setContactType(ContactType)
	 */
	private void setDefaultPicture() {
		// NOT_INITIALIZED and UNKNOWN get no picture.
		switch (contactType) {
			case COMPANY:
				contactPicture = context.getResources().getDrawable(R.drawable.phonecall_default_company);
				break;
	
			case PERSON:
				contactPicture = context.getResources().getDrawable(R.drawable.phonecall_default_person);
				break;
	
			default:
				contactPicture = null;
				break;
		}
	}
	
	@Override
	public void convertView(View rowView) {
		populateName(rowView);
		populatePlusInfo(rowView);
		populateCallState(rowView);
		populatePhoneNumber(rowView);
		populatePicture(rowView);
		populateName(rowView);
	}
	
	private void populateName(View rowView) {
		String name = contactName;
		TextView nameField = (TextView) rowView.findViewById(R.id.contact_name);
		
		// COMPANY and PERSON fall back to "unknown" strings when the name is empty. UNKNOWN always
		// uses the unknown-contact string, ignoring the name, and gives the field zero height with
		// weight 2.
		switch (contactType) {
			case COMPANY:
				if (Utility.isEmpty(name)) {
					name = context.getString(R.string.unknown_company);
				}
				break;

			case PERSON:
				if (Utility.isEmpty(name)) {
					name = context.getString(R.string.unknown_contact);
				}
				break;

			case UNKNOWN:
				name = context.getString(R.string.unknown_contact);
				nameField.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 2));
				break;
	
			// NOT_INITIALIZED shows the name exactly as set, even when empty.
			default:
				break;
		}
		nameField.setText(name);
	}
	
	private void populatePlusInfo(View rowView) {
		// The extra info is hidden only for UNKNOWN contacts and shown for every other type.
		switch (contactType) {
			case UNKNOWN:
				rowView.findViewById(R.id.plus_info).setVisibility(View.GONE);
				break;
				
			default:
				((TextView) rowView.findViewById(R.id.plus_info)).setText(plusInfo);
				rowView.findViewById(R.id.plus_info).setVisibility(View.VISIBLE);
				break;
		}
	}
	
	/**
	 * The icon resource is chosen from the callState string by Phonecall.getPhonecallStateIcon.
	 */
	private void populateCallState(View rowView) {
		((TextView) rowView.findViewById(R.id.call_state_text)).setText(callState);
		((ImageView) rowView.findViewById(R.id.call_state_icon)).setImageResource(Phonecall.getPhonecallStateIcon(callState));
	}
	
	private void populatePhoneNumber(View rowView) {
		TextView callButton = (TextView) rowView.findViewById(R.id.call_button);
		TextView phoneNumberField = (TextView) rowView.findViewById(R.id.phone_number_text);
		
		// The button replaces the plain number when dialing is possible; otherwise only the plain
		// number is visible.
		if (showCallButton()) {
			callButton.setText(context.getString(R.string.call) + ": " + phoneNumber);
			callButton.setVisibility(View.VISIBLE);
			callButton.setOnClickListener(this);

			phoneNumberField.setVisibility(View.GONE);
		} else {
			phoneNumberField.setText(phoneNumber);
			phoneNumberField.setVisibility(View.VISIBLE);
			callButton.setVisibility(View.GONE);
		}
	}
	
	private boolean showCallButton() { 
		boolean isCallPossible = false;
		
		// A null number never offers a call, while an empty string still goes on to the checks.
		if (phoneNumber != null) {
			PackageManager packageManager = context.getPackageManager(); 
			callIntent.setData(Uri.parse("tel:" + phoneNumber));
	
			// Requires the telephony feature and at least one activity that handles ACTION_DIAL
			// for the tel: URI.
			if (packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY) &&
					packageManager.queryIntentActivities(callIntent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0) {
				isCallPossible =  true;
			}
		}
		
		return isCallPossible;
	}
	
	private void populatePicture(View rowView) {
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbnail);
		contactImageHolders.add(imageView);
		
		// The default is set only while no picture exists, so a loaded contact image survives
		// later rebinds.
		if (contactPicture == null) {
			setDefaultPicture();
		}
		
		// The load starts only on the first bind with a GGUID; later binds show whatever
		// contactPicture holds.
		if (contactGguid != null) {
			if (contactImageLoader == null) {
				contactImageLoader = new ContactImageLoader(handler, context);
				contactImageLoader.loadImage(contactGguid);
			}
		}
		
		imageView.setImageDrawable(contactPicture);
	}
	
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				// contact image has been loaded
				case Constants.TASK_ID_CONTACT_IMAGE_LOADED:
					// Stored in the field so that rows bound after this message also get the
					// loaded image.
					contactPicture = contactImageLoader.getContactImage();

					// Set the ImageView for every registered holder
					for(ImageView current : contactImageHolders){
						current.setImageDrawable(contactPicture);
					}
					break;
				default:
					break;
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		// Perform call via dialer
		callIntent.setData(Uri.parse("tel:" + phoneNumber));
		// The data is set again right before dialing because the static intent is shared with
		// other instances.
		context.startActivity(callIntent);
	}
	
	/**
	 * Detach control.
	 * 
	 * @param rowView view to detach
	 */
	@Override
	public void detachView(View rowView) {
		ImageView imageView = (ImageView) rowView.findViewById(R.id.thumbnail);
		// Removing the view stops the image handler from updating a row this control no longer
		// owns.
		contactImageHolders.remove(imageView);
	}
	
	
	@Override
	public String getGguid() {
		// Expects setContactGguid to have been called with a non-null value.
		return contactGguid.idAsText;
	}
}
