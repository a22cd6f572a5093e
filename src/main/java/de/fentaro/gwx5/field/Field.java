/*
 * A Field describes one form field: its name, an int type code from the TYPE_ constants, edit and
 * visibility flags, and an optional list of ListItem possible values. Constructors set the
 * starting type and flags. setSchemaData then refines the title, length, precision, scale, type
 * and possible values from a server schema object, so call it before reading those values. The
 * lookup methods (getItemFromList, getLabelFromList, getValuePositionInList, getDefaultValue) all
 * read possibleValues. getDBType turns the type code into a storage type name, getKeyValueListData
 * picks a single- or multi-select control from the cardinality, and the chained setters return the
 * same instance.
 */
package de.fentaro.gwx5.field;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.MultiSelectListControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class Field {

	/**
	 * Codes kept in type; setSchemaData can overwrite the code a constructor set, depending on the
	 * server's type string.
	 */
	public static final int TYPE_NO_FIELD = -1;
	public static final int TYPE_TEXT = 0;
	public static final int TYPE_TEXTAREA = 1;
	public static final int TYPE_PHONENUMBER = 2;
	public static final int TYPE_EMAIL = 3;
	public static final int TYPE_LINK = 4;
	public static final int TYPE_DATE = 5;
	public static final int TYPE_DATE_WHOLEDAY = 6;
	public static final int TYPE_COUNTRY = 7;
	public static final int TYPE_CHECKBOX = 8;
	public static final int TYPE_LIST = 9;
	public static final int TYPE_NUMBER_DOUBLE = 10;
	public static final int TYPE_GGUID = 11;
	public static final int TYPE_MULTIPLE_LIST = 12;
	public static final int TYPE_RADIO_BTN_GROUP = 13;
	public static final int TYPE_KEY_VALUE_LIST = 14;
	public static final int TYPE_CURRENCY = 15;
	public static final int TYPE_TEXT_CAP_NAME = 16;
	public static final int TYPE_DURATION = 17;
	public static final int TYPE_PERCENT_SLIDER = 18;
	public static final int TYPE_NUMBER_INT = 19;
	public static final int TYPE_NUMBER_LONG = 20;
	public static final int TYPE_NUMBER_DECIMAL = 21;
	public static final int TYPE_CUSTOM = 22;
	public static final int TYPE_DOUBLE_PERCENT_SLIDER = 23;

	/**
	 * getDefaultValue treats this position as "no default position"; defaultValuePosition starts
	 * at the same value.
	 */
	public static final int INVALID_POSITION = -1;

	public static final int FORM_BOTH = 0;
	public static final int FORM_PERSON = 1;
	public static final int FORM_COMPANY = 2;
	/**
	 * Marks scale as not yet set. setSchemaData reads the schema's scale only while scale still
	 * equals -1, so a value given earlier through setScale survives loading.
	 */
	private static final int UNINITIALIZED = -1;

	private String fieldName;
	private int type;
	/**
	 * Starts as an empty list. setSchemaData replaces the reference rather than clearing it, and
	 * the copy constructor shares it between copies.
	 */
	private List<ListItem> possibleValues = new ArrayList<ListItem>();
	private boolean customValueAllowed = false;
	private boolean disableContactPersonEdit, alwaysVisible;
	private boolean editable;
	/**
	 * Stays 0 until setSchemaData runs; there any value of zero or below becomes
	 * Integer.MAX_VALUE, which means no length limit.
	 */
	private int maxLength;
	private int precision;
	private String title, defaultValue;
	private boolean mandatory = false;
	private Cardinality cardinality;
	private int scale = UNINITIALIZED;
	private Display display = Display.BOTH;
	/**
	 * Index into possibleValues used by getDefaultValue when no explicit defaultValue is set; -1
	 * means none.
	 */
	private int defaultValuePosition = -1;
	/**
	 * Raw type string from the schema; null until setSchemaData sees a "type" entry, and recorded
	 * even when the type code is kept.
	 */
	private String serverType;
	private boolean additionalField = false;
	private boolean readonly = false;
	private boolean nonNegative = false;
	private boolean editableInNewMode;

	public String getServerType() {
		return serverType;
	}

	/**
	 * Each schema key is applied only when it is present and not JSON null. A title is taken only
	 * when none is set yet, so one given through setTitle wins. A JSONException stops processing
	 * at that point and is printed, and the changes made before it stay.
	 */
	public void setSchemaData(JSONObject schemaData) {
		try {
			if (!schemaData.isNull("displayname") && Utility.isEmpty(title)) {
				title = schemaData.getString("displayname");
				XrmLogger.logger().d(Configuration.LOGGING_SCHEMA_DATA_FLOW, fieldName + " displayname:" + title);
			}
			if (!schemaData.isNull("maxLength")) {
				maxLength = schemaData.getInt("maxLength");
				XrmLogger.logger().d(Configuration.LOGGING_SCHEMA_DATA_FLOW, fieldName + " maxLength:" + maxLength);
			}
			// Runs even when the schema had no maxLength, so the starting 0 also becomes
			// unlimited.
			if (maxLength <= 0) {
				maxLength = Integer.MAX_VALUE;
			}

			if (!schemaData.isNull("precision")) {
				precision = schemaData.getInt("precision");
			}
			// If the schema has no scale, scale becomes 0 instead of staying -1.
			if (scale == -1) {
				scale = 0;
				if (!schemaData.isNull("scale")) {
					scale = schemaData.getInt("scale");
				}
			}
			if (!schemaData.isNull("type")) {
				String type = schemaData.getString("type");
				serverType = type;
				// Fields created as one of these types keep their type code whatever the server
				// reports; only serverType records the server's string.
				if (this.type != TYPE_RADIO_BTN_GROUP && this.type != TYPE_DURATION && this.type != TYPE_CURRENCY
						&& this.type != TYPE_PHONENUMBER && this.type != TYPE_PERCENT_SLIDER
						&& this.type != TYPE_DOUBLE_PERCENT_SLIDER) {
					// A whole-day date stays whole-day; any other field becomes a date-time field.
					if (type.equalsIgnoreCase("DATETIME")) {
						if (this.type != TYPE_DATE_WHOLEDAY) {
							this.type = TYPE_DATE;
						}
					} else if (type.equalsIgnoreCase("INT")) {
						// A key-value list keeps its type even when the server stores it as INT;
						// the same holds for LONG below.
						if (this.type != TYPE_KEY_VALUE_LIST) {
							this.type = TYPE_NUMBER_INT;
						}
					} else if (type.equalsIgnoreCase("LONG")) {
						if (this.type != TYPE_KEY_VALUE_LIST) {
							this.type = TYPE_NUMBER_LONG;
						}
					} else if (type.equalsIgnoreCase("DECIMAL")) {
						this.type = TYPE_NUMBER_DECIMAL;
					} else if (type.equalsIgnoreCase("DOUBLE")) {
						this.type = TYPE_NUMBER_DOUBLE;
					} else if (type.equalsIgnoreCase("CURRENCY")) {
						this.type = TYPE_CURRENCY;
						// Moves the precision to a fixed scale of 2. Example: precision 10 and
						// scale 4 give precision 10 - (4 - 2) = 8 and scale 2.
						precision -= scale - 2;
						scale = 2;
					} else if (type.equalsIgnoreCase("STRING")) {
						// Text-like and list types that the constructor chose are kept; any other
						// type becomes plain text.
						if (this.type != TYPE_LINK && this.type != TYPE_PHONENUMBER && this.type != TYPE_NUMBER_DOUBLE
								&& this.type != TYPE_EMAIL && this.type != TYPE_TEXTAREA
								&& this.type != TYPE_TEXT_CAP_NAME && this.type != TYPE_COUNTRY
								&& this.type != TYPE_KEY_VALUE_LIST && this.type != TYPE_LIST) {
							this.type = TYPE_TEXT;
						}
					} else if (type.equalsIgnoreCase("TEXT")) {
						this.type = TYPE_TEXTAREA;
					} else if (type.equalsIgnoreCase("BOOLEAN")) {
						this.type = TYPE_CHECKBOX;
					} else if (type.equalsIgnoreCase("GGUID")) {
						this.type = TYPE_GGUID;
					} else if (type.equalsIgnoreCase("STRINGSUGGEST") && this.type != TYPE_COUNTRY) {
						this.type = TYPE_LIST;
					} else if (type.equalsIgnoreCase("STRINGLISTSUGGEST")) {
						this.type = TYPE_MULTIPLE_LIST;
					} else if (type.equalsIgnoreCase("SELECTIONVALUELIST")) {
						this.type = TYPE_KEY_VALUE_LIST;
						// The cardinality string must match an enum constant name exactly.
						// Otherwise Enum.valueOf throws IllegalArgumentException, and the
						// JSONException handler does not catch it. The call also sets mandatory.
						if (!schemaData.isNull("cardinality")) {
							setCardinality(Cardinality.valueOf(schemaData.getString("cardinality")));
						}
					} else if (type.equalsIgnoreCase("CURRENCY")) {
						this.type = TYPE_CURRENCY;
					}
				}
			}
			// Each suggested string serves as both the value and the label. A "possibleValues"
			// entry processed next replaces this list completely.
			if (!schemaData.isNull("suggestedValues")) {
				JSONArray jsonPosVals = schemaData.getJSONArray("suggestedValues");
				possibleValues = new ArrayList<ListItem>();
				for (int i = 0; i < jsonPosVals.length(); i++) {
					possibleValues.add(new ListItem(jsonPosVals.getString(i), jsonPosVals.getString(i)));
				}
			}
			if (!schemaData.isNull("possibleValues")) {
				JSONArray pv = schemaData.getJSONArray("possibleValues");
				possibleValues = new ArrayList<ListItem>();
				for (int i = 0; i < pv.length(); i++) {
					JSONObject item = pv.getJSONObject(i);
					// Entries that lack either GGUID or displayName are skipped. GGUID becomes the
					// value and displayName the label.
					if (!item.isNull("GGUID") && !item.isNull("displayName")) {
						possibleValues.add(new ListItem(item.getString("GGUID"), item.getString("displayName")));
					}
				}
			}
			// A country field gets the ISO country list and becomes TYPE_LIST, so it no longer
			// counts as a country field on a later call. A "customValueAllowed" entry read
			// afterwards can still switch custom values back on.
			if (type == TYPE_COUNTRY) {
				possibleValues = getISOCountries();
				customValueAllowed = false;
				type = TYPE_LIST;
			}
			if (!schemaData.isNull("customValueAllowed")) {
				customValueAllowed = schemaData.getBoolean("customValueAllowed");
			}

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public static enum Display {
		VIEW, EDIT, BOTH, NONE;
	}

	/**
	 * Each DatabaseField constructor uses only field.name and delegates to the String constructor
	 * with the same arguments.
	 */
	public Field(DatabaseField field) {
		this(field.name, TYPE_TEXT, false, true);
	}

	public Field(DatabaseField field, int type, boolean editable, boolean alwaysVisible) {
		this(field.name, type, editable, alwaysVisible, false);
	}

	public Field(DatabaseField field, int type, boolean editable, boolean alwaysVisible, boolean disableContactPersonEdit) {
		this(field.name, type, editable, alwaysVisible, disableContactPersonEdit, false);
	}

	public Field(DatabaseField field, int type, boolean editable, boolean alwaysVisible, boolean disableContactPersonEdit,
			boolean editableInNewMode) {
		this(field.name, type, editable, alwaysVisible, disableContactPersonEdit, editableInNewMode);
	}

	/**
	 * Defaults: plain text, not editable, always visible, contact-person edit and new-mode edit
	 * not disabled/enabled.
	 */
	public Field(String field_name) {
		this(field_name, TYPE_TEXT, false, true);
	}

	public Field(String field_name, int type, boolean editable, boolean alwaysVisible) {
		this(field_name, type, editable, alwaysVisible, false);
	}

	public Field(String field_name, int type, boolean editable, boolean alwaysVisible, boolean disableContactPersonEdit) {
		this(field_name, type, editable, alwaysVisible, disableContactPersonEdit, false);
	}

	public Field(String fieldName, int type, boolean editable, boolean alwaysVisible, boolean disableContactPersonEdit,
			boolean editableInNewMode) {
		this.fieldName = fieldName;
		this.type = type;
		this.editable = editable;
		this.editableInNewMode = editableInNewMode;
		this.alwaysVisible = alwaysVisible;
		this.disableContactPersonEdit = disableContactPersonEdit;
	}

	/**
	 * Copies the schema related settings of the given field; the list of possible values is shared.
	 */
	public Field(Field field) {
		// display, serverType, additionalField, readonly and nonNegative are not copied, so the
		// copy has their starting defaults.
		fieldName = field.fieldName;
		type = field.type;
		possibleValues = field.possibleValues;
		customValueAllowed = field.customValueAllowed;
		disableContactPersonEdit = field.disableContactPersonEdit;
		title = field.title;
		maxLength = field.maxLength;
		alwaysVisible = field.alwaysVisible;
		editable = field.editable;
		editableInNewMode = field.editableInNewMode;
		precision = field.precision;
		scale = field.scale;
		mandatory = field.mandatory;
		cardinality = field.cardinality;
		defaultValuePosition = field.defaultValuePosition;
		defaultValue = field.defaultValue;
	}

	public boolean isCPEditDisabled() {
		return disableContactPersonEdit;
	}

	public String getFieldName() {
		return fieldName;
	}

	public boolean isAlwaysVisible() {
		return alwaysVisible;
	}

	public List<ListItem> getPossibleValues() {
		return possibleValues;
	}

	public ListItem getItemFromList(String key) {
		return Utility.getItemFromList(possibleValues, key);
	}

	/**
	 * Walks the list up to the given index. Returns null for a null list and for any index outside
	 * the list, including negative ones.
	 */
	public ListItem getItemFromList(int position) {
		if (possibleValues != null) {
			int i = 0;
			for (ListItem next : possibleValues) {
				if (i == position) {
					return next;
				}
				i++;
			}
			return null;
		} else {
			return null;
		}
	}

	/**
	 * First looks the whole key up. If that fails and the key contains commas, each trimmed part
	 * is looked up, and the labels of the matches (or their values when a label is null) are
	 * joined with ", ". Parts that don't match are dropped. Example: items A→"Alpha" and B→"Beta"
	 * with key "A, X, B" give "Alpha, Beta". When nothing matches, the key comes back unchanged.
	 */
	public String getLabelFromList(String key) {
		String ret = null;
		if (key == null) {
			return null;
		}
		ListItem item = getItemFromList(key);
		if (item == null) {
			if (key.indexOf(",") > -1) {
				String[] keys = key.split(",");
				for (String next : keys) {
					item = getItemFromList(next.trim());
					if (item != null) {
						String valueAdd = item.getLabel() != null ? item.getLabel() : item.getValue();
						if (ret == null) {
							ret = valueAdd;
						} else {
							ret += ", " + valueAdd;
						}
					}
				}
				if (ret != null) {
					return ret;
				}
			}
			return key;
		} else {
			return item.getLabel();
		}
	}

	/**
	 * Returns the index of the first item whose value equals the key, or -1 when there is no match
	 * or the list is null.
	 */
	public int getValuePositionInList(String key) {
		if (possibleValues != null) {
			int i = 0;
			for (ListItem next : possibleValues) {
				if (next.getValue().equals(key)) {
					return i;
				}
				i++;
			}
			return -1;
		} else {
			return -1;
		}
	}

	public enum Cardinality {
		ZERO_TO_N, ZERO_TO_ONE, ONE, ONE_TO_N;
	}

	/**
	 * Keeps mandatory in line with the cardinality: ONE and ONE_TO_N make the field mandatory, the
	 * ZERO_ forms make it optional. This overrides any earlier setMandatory.
	 */
	private void setCardinality(Cardinality cardinality) {
		this.cardinality = cardinality;
		switch (cardinality) {
		case ZERO_TO_N:
		case ZERO_TO_ONE: {
			setMandatory(false);
			break;
		}
		case ONE:
		case ONE_TO_N: {
			setMandatory(true);
			break;
		}
		default:
			break;
		}
	}

	public Cardinality getCardinality() {
		return cardinality;
	}

	public int getScale() {
		return scale;
	}

	public int getPrecision() {
		return precision;
	}

	public boolean isCustomValueAllowed() {
		return customValueAllowed;
	}

	public Field setCustomValueAllowed(boolean customValueAllowed) {
		this.customValueAllowed = customValueAllowed;
		return this;
	}

	public boolean isEditable() {
		return editable;
	}

	public boolean isEditableInNewMode() {
		return editableInNewMode;
	}

	/**
	 * Falls back to the field name while no title is set or the title is empty.
	 */
	public String getTitle() {
		return Utility.isEmpty(title) ? fieldName : title;
	}

	public Field setTitle(String title) {
		this.title = title;
		return this;
	}

	public int getMaxLength() {
		return maxLength;
	}

	public int getType() {
		return type;
	}

	/**
	 * Dates map to DATEINT; int, long and duration map to INTEGER. Everything else maps to TEXT,
	 * including decimal, double, currency, checkbox and unknown codes.
	 */
	public String getDBType() {
		String retVal;
		switch (type) {
		case TYPE_TEXT:
			retVal = "TEXT";
			break;
		case TYPE_TEXT_CAP_NAME:
			retVal = "TEXT";
			break;
		case TYPE_COUNTRY:
			retVal = "TEXT";
			break;
		case TYPE_PHONENUMBER:
			retVal = "TEXT";
			break;
		case TYPE_EMAIL:
			retVal = "TEXT";
			break;
		case TYPE_LINK:
			retVal = "TEXT";
			break;
		case TYPE_CHECKBOX:
			retVal = "TEXT";
			break;
		case TYPE_DATE:
			retVal = "DATEINT";
			break;
		case TYPE_DATE_WHOLEDAY:
			retVal = "DATEINT";
			break;
		case TYPE_NUMBER_DECIMAL:
			retVal = "TEXT";
			break;
		case TYPE_NUMBER_DOUBLE:
			retVal = "TEXT";
			break;
		case Field.TYPE_NUMBER_INT:
			retVal = "INTEGER";
			break;
		case Field.TYPE_NUMBER_LONG:
			retVal = "INTEGER";
			break;
		case TYPE_LIST:
			retVal = "TEXT";
			break;
		case TYPE_TEXTAREA:
			retVal = "TEXT";
			break;
		case Field.TYPE_CURRENCY:
			retVal = "TEXT";
			break;
		case Field.TYPE_DURATION:
			retVal = "INTEGER";
			break;
		default:
			retVal = "TEXT";
			break;
		}
		return retVal;
	}

	public void setType(int type) {
		this.type = type;
	}

	public void setEditable(boolean editable) {
		this.editable = editable;
	}

	/**
	 * Matches the field name exactly and is case-sensitive.
	 */
	public boolean isEndDate() {
		return fieldName.equals("END_DT") || fieldName.equals("ENDDATE");
	}

	@Override
	public String toString() {
		return fieldName;
	}

	public Field setMandatory(boolean mandatory) {
		this.mandatory = mandatory;
		return this;
	}

	public boolean isMandatory() {
		return mandatory;
	}

	public Field setDefaultValuePosition(int defaultValuePosition) {
		this.defaultValuePosition = defaultValuePosition;
		return this;
	}

	public Field setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
		return this;

	}

	/**
	 * An explicit defaultValue wins. Otherwise position -1 gives "". A position below the list
	 * size gives that item's value, and any other case gives "". Example: position 2 with three
	 * items returns the third item's value.
	 */
	public String getDefaultValue() {
		return defaultValue != null ? defaultValue : (defaultValuePosition == INVALID_POSITION ? ""
			: ((getPossibleValues() != null && defaultValuePosition < getPossibleValues().size()) ? getItemFromList(defaultValuePosition)
				.getValue() : ((getPossibleValues() != null && defaultValuePosition < getPossibleValues().size()) ? ""
				+ defaultValuePosition : "")));
	}

	/**
	 * Pairs each ISO country code (the value) with its country name in the default locale's
	 * language (the label). When no name is available, the code is used as the label.
	 */
	private static ArrayList<ListItem> getISOCountries() {
		final ArrayList<ListItem> countries = new ArrayList<ListItem>();
		for (String isoCountry : Locale.getISOCountries()) {
			String countryName = new Locale(Locale.getDefault().getLanguage(), isoCountry.toUpperCase().trim())
					.getDisplayCountry();
			if (!Utility.isNotEmpty(countryName)) {
				countryName = isoCountry;
			}
			countries.add(new ListItem(isoCountry, countryName));
		}
		return countries;
	}

	public Field setPossibleValues(List<ListItem> possibleValues) {
		this.possibleValues = possibleValues;
		return this;
	}

	/**
	 * With NONE the field is hidden in both view and edit; the starting BOTH shows it in both.
	 */
	public boolean visibleInView() {
		return display == Display.VIEW || display == Display.BOTH;
	}

	public boolean visibleInEdit() {
		return display == Display.EDIT || display == Display.BOTH;
	}

	public Field setDisplay(Display display) {
		this.display = display;
		return this;
	}

	/**
	 * Only ZERO_TO_N and ONE_TO_N give a multi-select control. A null cardinality, ZERO_TO_ONE or
	 * ONE give a single list. This field is passed to the control in either case.
	 */
	public Control getKeyValueListData(int fieldType, String title, String data) {
		if (cardinality == null || (cardinality != Cardinality.ZERO_TO_N && cardinality != Cardinality.ONE_TO_N)) {
			return new ListControl(fieldType, title, data, this);
		} else {
			return new MultiSelectListControl(fieldType, title, data, this);
		}
	}

	public boolean isNormalField() {
		return !additionalField;
	}

	public boolean isAdditionalField() {
		return additionalField;
	}

	public void setAdditionalField(boolean additionalField) {
		this.additionalField = additionalField;
	}

	/**
	 * Only sets the flag to true; this class offers no way to clear it.
	 */
	public Field setReadOnly() {
		this.readonly = true;
		return this;
	}

	public boolean isReadOnly() {
		return readonly;
	}

	public Field setNonNegative() {
		this.nonNegative = true;
		return this;
	}

	public boolean isNonNegative() {
		return nonNegative;
	}

	/**
	 * Calling this before setSchemaData keeps the schema's scale from applying. A server CURRENCY
	 * type still forces the scale to 2.
	 */
	public Field setScale(int scale) {
		this.scale = scale;
		return this;
	}

}
