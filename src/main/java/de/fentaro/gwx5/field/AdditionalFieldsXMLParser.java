package de.fentaro.gwx5.field;

import android.content.Context;
import android.util.Xml;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for parsing GW-Extension-XML files to init additional fields for the form layout.
 */
public class AdditionalFieldsXMLParser {

	/**
	 * Parses a GW-Extension-XML for additional fields part.
	 * 
	 * @param context
	 *            context to get localized strings
	 * @param in
	 *            input stream containing the XML
	 * @param entityTypeCondition
	 *            this parameter is used to check against entity type condition
	 *            in the XML tree (if any). If entityTypeCondition equals a type
	 *            condition in the XML, related additional fields will be added
	 *            to the result. If entityTypeCondition is null or a field group
	 *            has no type condition, related additional fields will be added
	 *            to the result.
	 * 
	 * @return list of field categories
	 * 
	 * @throws XmlPullParserException
	 *             any parser exception
	 * @throws IOException
	 *             any file system exception
	 * 
	 */
	public List<FieldCategory> parse(final Context context, InputStream in, final String entityTypeCondition) throws XmlPullParserException, IOException {

		// Stays null when no AdditionalFields element is reached before the loop ends.
		List<FieldCategory> result = null;

		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			// A null encoding lets the parser take it from the XML declaration.
			parser.setInput(in, null);

			// go through tree to additional fields part:
			while (parser.next() != XmlPullParser.END_TAG) {
				// Scanning stops at the first END_TAG on this level or at END_DOCUMENT. Only the
				// first AdditionalFields block found is read.
				if (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						if (parser.getName().equalsIgnoreCase("AdditionalFields")) {
							// found additional fields part!
							result = readFieldCategories(context, parser, entityTypeCondition);
							break;
						} else if (parser.getName().equalsIgnoreCase("TypeDefinitions")) {
							// Only direct children of TypeDefinitions are checked. The loop ends
							// at its end tag and the outer scan continues.
							while (parser.next() != XmlPullParser.END_TAG) {
								if (parser.getEventType() == XmlPullParser.START_TAG) {
									if (parser.getName().equalsIgnoreCase("AdditionalFields")) {
										// found additional fields part!
										return readFieldCategories(context, parser, entityTypeCondition);
									} else {
										skip(parser);
									}
								}
							}
						} else {
							skip(parser);
						}
					}
				} else {
					break;
				}
			}
		} finally {
			// The stream is closed even when parsing throws, so the caller must not reuse it.
			in.close();
		}

		return result;
	}

	private List<FieldCategory> readFieldCategories(Context context, XmlPullParser parser, String entityTypeCondition) throws XmlPullParserException, IOException {
		List<FieldCategory> result = new ArrayList<FieldCategory>();

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() == XmlPullParser.START_TAG) {
				if (parser.getName().equalsIgnoreCase("fieldGroup")) {
					FieldCategory category = new FieldCategory();
					ArrayList<Field> fields = new ArrayList<Field>();
					String entityCondition = null;
					// localeNameOK means a displayname matched the device language. oneDisplayName
					// means a lang-less displayname was used instead.
					boolean localeNameOK = false;
					boolean oneDisplayName = false;

					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							String name = parser.getName();

							if (name.equalsIgnoreCase("displayname")) {
								// name of field category
								// set local name in case of same local name in
								// XML
								String local = parser.getAttributeValue(parser.getNamespace(), "lang");

								// A device-language match always wins. A lang-less name seen
								// earlier is replaced, but one seen later is ignored.
								if (Utility.getDeviceLanguageCode().equalsIgnoreCase(local)) {
									// found localized name!
									category.setTitle(parser.getAttributeValue(parser.getNamespace(), "name"));
									localeNameOK = true;
								} else if (!localeNameOK && local == null) {
									// no other value got
									category.setTitle(parser.getAttributeValue(parser.getNamespace(), "name"));
									oneDisplayName = true;
								}

								skip(parser);
							} else if (name.equalsIgnoreCase("field")) {
								// field
								Field field = new Field(parser.getAttributeValue(parser.getNamespace(), "name").toUpperCase());

								String writable = parser.getAttributeValue(parser.getNamespace(), "writable");
								// A missing attribute or any value other than "true" (in any case)
								// leaves the field read-only.
								field.setEditable("true".equalsIgnoreCase(writable));

								field.setAdditionalField(true);

								fields.add(field);

								skip(parser);
							} else if (name.equalsIgnoreCase("condition")) {
								// conditions

								while (parser.next() != XmlPullParser.END_TAG) {
									if (parser.getEventType() == XmlPullParser.START_TAG) {
										if (parser.getName().equalsIgnoreCase("type")) {
											// With several type elements, the last one is kept.
											// nextText normally leaves the parser on the type end
											// tag, so the loop below is skipped.
											entityCondition = parser.nextText();
											XrmLogger.logger().d("Condition found: " + entityCondition);

											if (parser.getEventType() != XmlPullParser.END_TAG) {
												while (parser.next() != XmlPullParser.END_TAG) {
													// wait for end of current
													// tag
												}
											}
										} else {
											skip(parser);
										}
									}
								}
							} else {
								skip(parser);
							}
						}
					}

					// The resource title is used only when no matching and no lang-less
					// displayname was seen.
					if (!localeNameOK && !oneDisplayName) {
						category.setTitle(context.getString(R.string.additional_fields));
					}

					category.setFields(fields);

					// A group without a condition is always kept. For example, condition "Contact"
					// matches entityTypeCondition "CONTACT".
					if (entityTypeCondition == null || entityCondition == null || entityTypeCondition.equalsIgnoreCase(entityCondition)) {
						XrmLogger.logger().d("Add custom field category to form schema: " + category);
						result.add(category);
					}

				} else {
					skip(parser);
				}
			}
		}

		return result;
	}

	/**
	 * Must start on a START_TAG and consumes everything through the matching END_TAG. For example,
	 * <a><b/></a> moves depth 1→2→1→0.
	 */
	private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
		if (parser.getEventType() != XmlPullParser.START_TAG) {
			throw new IllegalStateException();
		}
		int depth = 1;
		while (depth != 0) {
			switch (parser.next()) {
			case XmlPullParser.END_TAG:
				depth--;
				break;
			case XmlPullParser.START_TAG:
				depth++;
				break;
			}
		}
	}

}
