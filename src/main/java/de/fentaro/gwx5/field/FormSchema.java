package de.fentaro.gwx5.field;

import de.fentaro.gwx5.Defect;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The container of all field categories and fields for a given key.
 */
public class FormSchema {

	/**
	 * Schemas are kept in one static map by key; storing a schema under an existing key replaces
	 * the earlier one.
	 */
	public static void storeSchema(FormSchema formSchema) {
		schemas.put(formSchema.getKey(), formSchema);
	}

	public static FormSchema getStoredSchema(String key) {
		return schemas.get(key);
	}

	public static void resetSchemas() {
		schemas.clear();
	}

	private static HashMap<String, FormSchema> schemas = new HashMap<String, FormSchema>();

	private String key;
	private boolean loaded;
	private boolean modified;
	private ArrayList<FieldCategory> fieldCategories;

	public FormSchema(String key, ArrayList<FieldCategory> categories) {
		this.key = key;
		fieldCategories = categories;
		modified = false;
		loaded = false;
	}

	/**
	 * Copies down to each Field, through the copy constructor of its own class, so the possible-value
	 * lists are still shared. loaded is not copied and starts false.
	 */
	public FormSchema(FormSchema formSchema) {
		key = formSchema.key;
		modified = formSchema.modified;
		fieldCategories = new ArrayList<FieldCategory>();
		for (FieldCategory fieldCategory: formSchema.getFieldCategories()) {
			FieldCategory fieldCategoryClone = new FieldCategory(fieldCategory);
			List<Field> fields = fieldCategory.getFields();
			List<Field> fieldsClone = new ArrayList<Field>();
			for (Field field: fields) {
				fieldsClone.add(field instanceof RadioGroupField ? new RadioGroupField((RadioGroupField) field) : new Field(field));
			}
			fieldCategoryClone.setFields(fieldsClone);
			fieldCategories.add(fieldCategoryClone);
		}
	}

	public String getKey() {
		return key;
	}

	public ArrayList<FieldCategory> getFieldCategories() {
		return fieldCategories;
	}

	public void addFieldCategory(FieldCategory fieldCategory) {
		fieldCategories.add(fieldCategory);
		modified = true;
	}

	public void addFieldCategories(List<FieldCategory> fieldCategories) {
		this.fieldCategories.addAll(fieldCategories);
		modified = true;
	}

	/**
	 * Whether field categories were added after the schema was created.
	 */
	public boolean isModified() {
		return modified;
	}

	public boolean isLoaded() {
		return loaded;
	}

	/**
	 * Loads a schema into this object.
	 * @param schema The schema that should be loaded.
	 */
	public void load(JSONObject schema) {
		// Fields without an entry under properties.fields keep their settings. A JSON error on one
		// field skips only that field, while a missing properties or fields object skips them all.
		// loaded becomes true even for a null or malformed schema.
		if (schema != null) {
			try {
				JSONObject fieldsJSON = schema.getJSONObject("properties").getJSONObject("fields");
				for (FieldCategory group : getFieldCategories()) {
					for (Field field : group.getFields()) {
						try {
							JSONObject schemaData = null;
							if (fieldsJSON.has(field.getFieldName())) {
								schemaData = fieldsJSON.getJSONObject(field.getFieldName());
							}
							if (schemaData != null) {
								field.setSchemaData(schemaData);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		loaded = true;
	}

	/**
	 * Throws Defect for an unknown name, so callers must only ask for fields in this schema;
	 * fieldName must not be null.
	 */
	public Field getFieldByName(String fieldName) {
		for (FieldCategory category: getFieldCategories()) {
			for (Field field: category.getFields()) {
				if (fieldName.equals(field.getFieldName())) {
					return field;
				}
			}
		}
		throw new Defect();
	}
}
