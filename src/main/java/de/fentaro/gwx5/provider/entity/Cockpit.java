/*
 * Fills a local cache table with the calendar items for one date range and then answers the query
 * from that cache. The items are appointments, contacts linked to those appointments, tasks, jobs,
 * opportunities, phonecalls and holidays. queryListNet drives the refresh inside one database
 * transaction: it marks existing rows, runs each loader that the permission and session checks
 * allow, deletes the rows still marked, commits and reads the cache back. Each loader turns server
 * JSON records into ContentValues with DELETE_MARK 0 and inserts them. When an insert hits a
 * constraint clash, the loader instead updates the row matched by the key fields. The loaders
 * share the database handle, the range bounds in epoch millis and the team filter string.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.IOException;
import java.util.Set;

public class Cockpit extends ProviderEntity {
	/**
	 * Holds one of the TYPE_* codes below, which tell the cached row's source kind apart.
	 */
	public static final DatabaseField TYPE = new DatabaseField("TYPE", "INTEGER");
	public static final DatabaseField TEAM_FILTER = new DatabaseField("TEAM_FILTER", "TEXT", true);

	/**
	 * For rows written by the loaders here this is the requested range start; appointments and
	 * holidays instead get 0 through their additional values.
	 */
	public static final DatabaseField CONTACT_START = new DatabaseField("CONTACT_START", "INTEGER", true);

	/**
	 * Item rows store their own start and end millis here, while linked contact rows store the
	 * requested range bounds.
	 */
	public static final DatabaseField START_DT = new DatabaseField("START_DT", "DATEINT");
	public static final DatabaseField END_DT = new DatabaseField("END_DT", "DATEINT");
	public static final DatabaseField SUBTITLE = new DatabaseField("SUBTITLE", "TEXT");

	public static final DatabaseField WHOLEDAY = new DatabaseField("WHOLEDAY", "TEXT");
	/**
	 * Reuses the task entity's column name, so a task's priority is stored under the same name as
	 * in the task table.
	 */
	public static final DatabaseField PRIORITY = new DatabaseField(Task.PRIORITY.name, "TEXT");
	public static final DatabaseField IS_COMPANY = new DatabaseField("IS_COMPANY", "TEXT");
	public static final DatabaseField CASTWPERMISSIONSTATUS = new DatabaseField("CASTWPERMISSIONSTATUS", "INTEGER");

	/**
	 * Type codes stored in TYPE; -1 marks a row whose kind is not one of the listed sources.
	 */
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_APPOINTMENT = 0;
	public static final int TYPE_HOLIDAY = 1;
	public static final int TYPE_CONTACT = 2;
	public static final int TYPE_TASK = 3;
	public static final int TYPE_JOB = 4;
	public static final int TYPE_OPPORTUNITY = 5;
	public static final int TYPE_PHONECALL = 6;

	/**
	 * Declares the "cockpit" table with its columns and one field set of ACCOUNT_ID, GGUID,
	 * TEAM_FILTER and CONTACT_START; every loader writes all four of these on each row it stores.
	 */
	public Cockpit() {
		super("cockpit", false, new DatabaseField[]{DELETE_MARK, ACCOUNT_ID, CONTACT_START, GGUID, TYPE, TEAM_FILTER, KEYWORD, START_DT, END_DT, SUBTITLE, WHOLEDAY, PRIORITY, IS_COMPANY, CASTWPERMISSIONSTATUS}, new Set[]{newSet(new DatabaseField[]{ACCOUNT_ID, GGUID, TEAM_FILTER, CONTACT_START})});
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return 0;
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER, "Not implemented yet!");
		return 0;
	}

	/**
	 * Expects selectionArgs[0] and [1] to be range start and end in epoch millis as decimal
	 * strings, and [2] to be the team filter. With fewer than three entries the index access
	 * throws, and the caller gets the error cursor. The appointment and holiday loaders swallow
	 * their own exceptions, so a failure there still lets the refresh commit. A failure in the
	 * task, job, opportunity or phonecall loader aborts the whole refresh and rolls it back.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
		Cursor c = null;
		// The loaders write through this same handle, so every insert and update joins the
		// transaction opened below.
		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

		try {
			db.beginTransaction();

			// Marking runs before any loader, so rows rewritten with DELETE_MARK 0 during this
			// pass are told apart from rows that were not seen again.
			markToDeleteRecords(context, selection, selectionArgs);

			// The end and start bounds are parsed with Long.parseLong in the loaders, so a
			// non-numeric value raises NumberFormatException and ends in the error cursor.
			String start_dt = selectionArgs[0];
			String end_dt = selectionArgs[1];
			String teamFilter = selectionArgs[2];

			if (needsToShowAppointments()) {
				loadAppointments(context, selectionArgs, start_dt, end_dt, db, teamFilter);
			}

			if (needsToShowTasks()) {
				loadTasks(start_dt, end_dt, db, teamFilter);
			}

			if (needsToShowJobs()) {
				loadJobs(start_dt, end_dt, db, teamFilter);
			}
			if (needsToShowOpportunities()) {
				loadOpportunities(start_dt, end_dt, db, teamFilter);
			}

			if (needsToShowPhonecalls()) {
				loadPhonecalls(start_dt, end_dt, db, teamFilter);
			}

			if (needsToShowHolidays()) {
				loadHolidays(context, selectionArgs, teamFilter);
			}

			// Runs only after every loader has finished, so only rows that no loader rewrote in
			// this pass can still carry the mark.
			deleteMarkedRecords(context);
			db.setTransactionSuccessful();
			// The cache is read after the success flag is set but before endTransaction, so the
			// cursor sees this pass's writes.
			c = queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
		} catch (Exception e) {
			e.printStackTrace();
			XrmLogger.logger().e("return error cursor", e);
			// On any exception setTransactionSuccessful was never reached, so the finally block's
			// endTransaction rolls back the marks and all new rows.
			return getErrorCursor(e);
		} finally {
			db.endTransaction();
		}
		return c;
	}

	/**
	 * Returns whether the holidays should be shown.
	 *
	 * @return true if holidays should be loaded to cockpit, otherwise false.
	 */
	public boolean needsToShowHolidays() {
		// This class always returns true; because the method is public and non-final, a subclass
		// can override it, which changes loadOpportunities as well.
		return true;
	}

	/**
	 * Returns whether the appointments should be shown.
	 *
	 * @return true if appointments should be loaded to cockpit, otherwise false.
	 */
	public boolean needsToShowAppointments() {
		// Appointments depend only on the entity permission, with no session setting involved.
		return Entities.getInstance().appointment.hasPermission();
	}

	/**
	 * Returns whether the tasks should be shown.
	 *
	 * @return true if tasks should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowTasks() {
		// The && short-circuits, so the session setting is read only when the task permission is
		// granted.
		return Entities.getInstance().task.hasPermission()&& mServerCalls.getSession(pid).getTasksInCockpit();
	}

	/**
	 * Returns whether only tasks that are not 100% done should be shown.
	 *
	 * @return true if only unfinished tasks should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowOnlyUnfinishedTasks() {
		// When true, loadTasks restricts the date-range clauses to tasks whose working percent is
		// not 100.
		return mServerCalls.getSession(pid).getOnlyUnfinishedTasksInCockpit();
	}

	/**
	 * Returns whether tasks whose end date has passed but which are not 100% done should also be shown.
	 *
	 * @return true if overdue unfinished tasks should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowFinishedButOpenTasks() {
		// When true, loadTasks adds a second alternative for unfinished tasks that end before the
		// range end.
		return mServerCalls.getSession(pid).getFinishedButOpenTasksInCockpit();
	}

	/**
	 * Returns whether the jobs should be shown.
	 *
	 * @return true if jobs should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowJobs() {
		return Entities.getInstance().job.hasPermission()&& mServerCalls.getSession(pid).getJobsInCockpit();
	}

	/**
	 * Returns whether the opportunities should be shown.
	 *
	 * @return true if opportunities should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowOpportunities() {
		return Entities.getInstance().opportunity.hasPermission()&& mServerCalls.getSession(pid).getOpportunitiesInCockpit();
	}

	/**
	 * Returns whether the phonecalls should be shown.
	 *
	 * @return true if phonecalls should be loaded to cockpit, otherwise false.
	 */
	protected boolean needsToShowPhonecalls() {
		return Entities.getInstance().phonecall.hasPermission()&& mServerCalls.getSession(pid).getPhonecallsInCockpit();
	}

	/**
	 * Passes the caller's selectionArgs straight to the holiday entity and tags every row as
	 * TYPE_HOLIDAY with CONTACT_START 0. Unlike the appointment call, it passes true to
	 * updateTableWithDate. Any exception is printed and swallowed, so a holiday failure never
	 * aborts the surrounding refresh.
	 */
	private void loadHolidays(Context context, String[] selectionArgs, String teamFilter) {
		try {
			JSONArray jsonHolidayArray = getEntities().holiday.getEntityObjectList(selectionArgs);
			if (jsonHolidayArray != null) {
				ContentValues additional = new ContentValues();
				additional.put(TYPE.name, Cockpit.TYPE_HOLIDAY);
				additional.put(TEAM_FILTER.name, teamFilter);
				additional.put(CONTACT_START.name, 0);
				updateTableWithDate(context, jsonHolidayArray, additional, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Loads the appointments and the contacts linked to those in the given time range.
	 *
	 * @param selectionArgs selection arguments with dates from the calendar.
	 */
	@SuppressWarnings("unchecked")
	private void loadAppointments(Context context, String[] selectionArgs, String start_dt, String end_dt,
								  SQLiteDatabase db, String teamFilter) {
		// The whole method is wrapped in one catch, so a failure in either the appointment write
		// or the contact fetch is printed and the refresh continues.
		try {
			JSONArray jsonAppointment = getEntities().appointment.getEntityObjectList(selectionArgs);
			if (jsonAppointment != null) {
				ContentValues additional = new ContentValues();
				additional.put(TYPE.name, Cockpit.TYPE_APPOINTMENT);
				additional.put(TEAM_FILTER.name, teamFilter);
				additional.put(CONTACT_START.name, 0);
				// Appointments are written first; the loop below then re-reads the same JSON to
				// collect the GGUIDs of appointments overlapping the range for the contact
				// request.
				updateTableWithDate(context, jsonAppointment, additional);

				if (jsonAppointment != null && jsonAppointment.length() > 0) {
					String gguids = null;

					for (int i = 0; i < jsonAppointment.length(); i++) {
						jsonAppointment.getJSONObject(i);
						JSONObject fields_json = jsonAppointment.getJSONObject(i).getJSONObject("fields");

						String app_gguid = fields_json.getString(Appointment.GGUID.name);
						String app_start = fields_json.getString(Appointment.START_DT.name);
						String app_end = fields_json.getString(Appointment.END_DT.name);

						// A missing WHOLEDAY field, a null value or any text other than "true" in
						// any letter case counts as a timed appointment.
						boolean wholeDay = false;
						if (fields_json.has(Appointment.WHOLEDAY.name)) {
							String wholeDayString = fields_json.getString(Appointment.WHOLEDAY.name);
							if (wholeDayString != null) {
								wholeDay = wholeDayString.equalsIgnoreCase("true");
							} else {
								wholeDay = false;
							}
						}
						long start = 0;
						long end = 0;
						// Whole-day values go through the converter that takes the field name,
						// while timed values use the plain parser.
						if (wholeDay) {
							start = DateConverter.getWholeDayTimeMillisFromString(Appointment.START_DT.name, app_start);
							end = DateConverter.getWholeDayTimeMillisFromString(Appointment.END_DT.name, app_end);
						} else {
							start = DateConverter.getTimeMillisFromString(app_start);
							end = DateConverter.getTimeMillisFromString(app_end);
						}

						// Keeps an appointment unless it ends before the range starts or starts
						// after the range ends; boundaries that touch still count. For a range of
						// 1000 to 2000, an appointment from 1500 to 2500 is kept, from 2100 to
						// 2200 is dropped, and one ending exactly at 1000 is kept.
						long sd = Long.parseLong(start_dt);
						long ed = Long.parseLong(end_dt);
						if (!((end < sd) || (start > ed))) {
							// Builds a comma-joined list; for three overlapping appointments a, b
							// and c the result is "a,b,c".
							if (gguids == null) {
								gguids = app_gguid;
							} else {
								gguids += "," + app_gguid;
							}
						}

					}

					// With no overlapping appointment there is no contact request at all.
					if (gguids != null) {

						// One request fetches the contacts linked to any listed appointment,
						// sorted by NAME and then COMPNAME. A null result fails in the loop below
						// and lands in the outer catch.
						JSONArray jsonDossier = getObjectList(getEntities().contact.getRestPathName(), 
								new QueryParameter("linked-to", gguids),
								new QueryParameter("linked-to-type", "appointment"),
								new QueryParameter("fields", "NAME,CHRISTIANNAME,COMPNAME,GGUID,TOWN1," + Contact.GWISCONTACT.name),
								new QueryParameter("order-by", "NAME ASC,COMPNAME ASC"));

						for (int j = 0; j < jsonDossier.length(); j++) {
							try {
								JSONObject dossier_o = jsonDossier.getJSONObject(j);
								JSONObject contact_fields = dossier_o.getJSONObject("fields");
								String itemGguid = contact_fields.getString(Contact.GGUID.name);


								// The label array supplies the keyword at index 0 and the subtitle
								// at index 1; index 2 is checked below for the company marker.
								String[] label = getKeywordAndSubtitleFromFields(contact_fields, Cockpit.TYPE_CONTACT);

								ContentValues values = new ContentValues();

								// The flag is 1 only when label[2] equals the column name of
								// IS_COMPANY; a null or any other text leaves it at 0.
								int is_company = 0;
								if (label[2] != null) {
									if (label[2].equals(IS_COMPANY.name)) {
										is_company = 1;
									}
								}
								values.put(IS_COMPANY.name, is_company);
								values.put(Cockpit.TYPE.name, Cockpit.TYPE_CONTACT);

								// Contact rows take the requested range bounds as their dates and
								// the range start as CONTACT_START. A contact linked to several
								// appointments has the same GGUID each time, so later matches go
								// down the update path.
								values.put(Cockpit.START_DT.name, start_dt);
								values.put(Cockpit.END_DT.name, end_dt);

								values.put(Cockpit.KEYWORD.name, label[0]);
								values.put(Cockpit.SUBTITLE.name, label[1]);
								values.put(Cockpit.DELETE_MARK.name, 0);
								values.put(Cockpit.ACCOUNT_ID.name, getAccountId());
								values.put(Cockpit.GGUID.name, itemGguid);
								values.put(Cockpit.TEAM_FILTER.name, teamFilter);
								values.put(Cockpit.CONTACT_START.name, start_dt);

								// Insert-or-update: a constraint clash means a row with the same
								// key already exists, so that row is rewritten instead.
								try {
									db.insertOrThrow(getTableName(), null, values);
								} catch (SQLiteConstraintException e) {
									//Entity already exists -> update
									String condition = parseCondition(getKey(), values);
									// The condition must be built before the key fields are
									// removed from values; reversing the two calls would leave
									// parseCondition without the key values.
									removeFromValues(getKey(), values);

									db.update(getTableName(), values, condition, null);
								}

							} catch (JSONException e) {
								// A malformed contact record skips only that contact; the other
								// contacts are still written.
								e.printStackTrace();
							}
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Declares its checked exceptions instead of catching them, so a server or parse failure here
	 * reaches queryListNet and rolls back the whole refresh.
	 */
	private void loadJobs(String start_dt, String end_dt, SQLiteDatabase db, String teamFilter) throws IOException, JSONException, ServerException {
		// The server filters by interval, using the range millis converted to the server timestamp
		// format. The team-filter value is the caller's filter followed by a fixed suffix.
		JSONArray jsonJob = getObjectList(getEntities().job.getRestPathName(), 
				new QueryParameter("fields", "KEYWORD,START_DT,END_DT,GGUID,START_DT,END_DT"),
				new QueryParameter("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
				new QueryParameter("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
				new QueryParameter("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'"),
				new QueryParameter("order-by", Job.START_DT.name + " ASC"));

		for (int j = 0; j < jsonJob.length(); j++) {
			try {
				JSONObject job_fields = jsonJob.getJSONObject(j).getJSONObject("fields");

				// Records without a start date are skipped and never cached.
				if (!job_fields.isNull(Job.START_DT.name)) {
					String itemGguid = job_fields.getString(Job.GGUID.name);

					String[] label = getKeywordAndSubtitleFromFields(job_fields, Cockpit.TYPE_JOB);

					long start = DateConverter.getTimeMillisFromString(job_fields.getString(Task.START_DT.name));
					long end = DateConverter.getTimeMillisFromString(job_fields.getString(Task.END_DT.name));

					ContentValues values = new ContentValues();
					values.put(Cockpit.TYPE.name, Cockpit.TYPE_JOB);

					values.put(Cockpit.START_DT.name, start);
					values.put(Cockpit.END_DT.name, end);

					values.put(Cockpit.KEYWORD.name, label[0]);
					values.put(Cockpit.SUBTITLE.name, label[1]);
					values.put(Cockpit.DELETE_MARK.name, 0);
					values.put(Cockpit.ACCOUNT_ID.name, getAccountId());
					values.put(Cockpit.GGUID.name, itemGguid);
					values.put(Cockpit.TEAM_FILTER.name, teamFilter);
					// CONTACT_START holds the requested range start, not the job's own start.
					values.put(Cockpit.CONTACT_START.name, start_dt);

					try {
						db.insertOrThrow(getTableName(), null, values);
					} catch (SQLiteConstraintException e) {
						//Entity already exists -> update
						String condition = parseCondition(getKey(), values);
						removeFromValues(getKey(), values);

						db.update(getTableName(), values, condition, null);
					}
				}
			} catch (JSONException e) {
				// A malformed record skips only that job.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Follows the same flow as loadJobs: an interval query with the team filter, a skip on a null
	 * START_DT, then insert-or-update per record.
	 */
	private void loadPhonecalls(String start_dt, String end_dt, SQLiteDatabase db, String teamFilter) throws IOException, JSONException, ServerException {
		JSONArray jsonPhonecall = getObjectList(getEntities().phonecall.getRestPathName(), 
				new QueryParameter("fields", "KEYWORD,START_DT,END_DT,DIALLEDNUMBER,GGUID"),
				new QueryParameter("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
				new QueryParameter("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
				new QueryParameter("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'"),
				new QueryParameter("order-by", Phonecall.START_DT.name + " ASC"));

		for (int j = 0; j < jsonPhonecall.length(); j++) {
			try {
				JSONObject phonecall_fields = jsonPhonecall.getJSONObject(j).getJSONObject("fields");

				// Phonecalls with a null start date are left out of the cache.
				if (!phonecall_fields.isNull(Phonecall.START_DT.name)) {
					String itemGguid = phonecall_fields.getString(Phonecall.GGUID.name);

					String[] label = getKeywordAndSubtitleFromFields(phonecall_fields, Cockpit.TYPE_PHONECALL);

					long start = DateConverter.getTimeMillisFromString(phonecall_fields.getString(Phonecall.START_DT.name));
					long end = DateConverter.getTimeMillisFromString(phonecall_fields.getString(Phonecall.END_DT.name));

					ContentValues values = new ContentValues();
					values.put(Cockpit.TYPE.name, Cockpit.TYPE_PHONECALL);

					values.put(Cockpit.START_DT.name, start);
					values.put(Cockpit.END_DT.name, end);

					values.put(Cockpit.KEYWORD.name, label[0]);
					values.put(Cockpit.SUBTITLE.name, label[1]);
					values.put(Cockpit.DELETE_MARK.name, 0);
					values.put(Cockpit.ACCOUNT_ID.name, getAccountId());
					values.put(Cockpit.GGUID.name, itemGguid);
					values.put(Cockpit.TEAM_FILTER.name, teamFilter);
					values.put(Cockpit.CONTACT_START.name, start_dt);

					try {
						db.insertOrThrow(getTableName(), null, values);
					} catch (SQLiteConstraintException e) {
						//Entity already exists -> update
						String condition = parseCondition(getKey(), values);
						removeFromValues(getKey(), values);
						db.update(getTableName(), values, condition, null);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Its checked exceptions propagate to queryListNet like the other server loaders, so a failure
	 * here aborts the refresh.
	 */
	private void loadOpportunities(String start_dt, String end_dt, SQLiteDatabase db, String teamFilter) throws IOException, JSONException, ServerException {
		JSONArray jsonOpportunity;
		// The team-filter parameter is sent only when needsToShowHolidays returns true. In this
		// class that call always returns true, so the branch without the team filter runs only for
		// a subclass that overrides it.
		if (needsToShowHolidays()) {
			jsonOpportunity = getObjectList(getEntities().opportunity.getRestPathName(),
					new QueryParameter("fields", "KEYWORD,START_DT,END_DT,GGUID"),
					new QueryParameter("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
					new QueryParameter("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
					new QueryParameter("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'"),
					new QueryParameter("order-by", Opportunity.START_DT.name + " ASC"));

		} else {
			 jsonOpportunity = getObjectList(getEntities().opportunity.getRestPathName(),
					new QueryParameter("fields", "KEYWORD,START_DT,END_DT,GGUID"),
					new QueryParameter("interval-start", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(start_dt))),
					new QueryParameter("interval-end", DateConverter.getTimestampInGenWorldFormat(true, Long.parseLong(end_dt))),
					new QueryParameter("order-by", Opportunity.START_DT.name + " ASC"));
		}


		for (int j = 0; j < jsonOpportunity.length(); j++) {
			try {
				JSONObject opportunity_fields = jsonOpportunity.getJSONObject(j).getJSONObject("fields");

				// Opportunities with a null start date are not written.
				if (!opportunity_fields.isNull(Opportunity.START_DT.name)) {
					String itemGguid = opportunity_fields.getString(Opportunity.GGUID.name);

					String[] label = getKeywordAndSubtitleFromFields(opportunity_fields, Cockpit.TYPE_OPPORTUNITY);

					long start = DateConverter.getTimeMillisFromString(opportunity_fields.getString(Opportunity.START_DT.name));
					long end = DateConverter.getTimeMillisFromString(opportunity_fields.getString(Opportunity.END_DT.name));

					ContentValues values = new ContentValues();
					values.put(Cockpit.TYPE.name, Cockpit.TYPE_OPPORTUNITY);

					values.put(Cockpit.START_DT.name, start);
					values.put(Cockpit.END_DT.name, end);

					values.put(Cockpit.KEYWORD.name, label[0]);
					values.put(Cockpit.SUBTITLE.name, label[1]);
					values.put(Cockpit.DELETE_MARK.name, 0);
					values.put(Cockpit.ACCOUNT_ID.name, getAccountId());
					values.put(Cockpit.GGUID.name, itemGguid);
					values.put(Cockpit.TEAM_FILTER.name, teamFilter);
					values.put(Cockpit.CONTACT_START.name, start_dt);

					try {
						db.insertOrThrow(getTableName(), null, values);
					} catch (SQLiteConstraintException e) {
						//Entity already exists -> update
						String condition = parseCondition(getKey(), values);
						removeFromValues(getKey(), values);

						db.update(getTableName(), values, condition, null);
					}
				}
			} catch (JSONException e) {
				// A malformed record skips only that opportunity.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Tasks come from a query text run through runCustomQuery instead of the interval parameters
	 * used by the other loaders. The three clauses select tasks spanning the range, starting in
	 * it, or ending in it, with bounds widened to whole days. The team filter goes along as the
	 * team-filter parameter, as with the other loaders.
	 */
	private void loadTasks(String start_dt, String end_dt, SQLiteDatabase db, String teamFilter) throws JSONException, IOException, ServerException {
		JSONArray jsonTask;
		// The query text below widens the range to whole days with startOfDay and endOfDay.
		JSONObject queryJson = new JSONObject();
		
		// Construct the task query
        String queryString = "SELECT keyword,workingpercent,priority,gguid,start_dt,end_dt,workingstatus FROM todo"
        			+ " WHERE "
        			+ "( "
        			+ " start_dt < " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.endOfDay(Long.parseLong(start_dt))) + " AND end_dt > " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.startOfDay(Long.parseLong(end_dt)))
        			+ " OR "
        			+ " start_dt >= " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.startOfDay(Long.parseLong(start_dt))) + " AND start_dt < " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.endOfDay(Long.parseLong(end_dt)))
        			+ " OR "
        			+ " end_dt > " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.startOfDay(Long.parseLong(start_dt))) + " AND end_dt < " + DateConverter.getTimestampInGenWorldFormat(true, DateConverter.endOfDay(Long.parseLong(end_dt)))
        			+ " ) ";

		// Should tasks that are finished be shown?
		if (needsToShowOnlyUnfinishedTasks()) {
			// This is appended after the closing parenthesis, so the condition applies to all
			// three range alternatives together.
			queryString += " AND workingpercent <> 100";
		}
		if (needsToShowFinishedButOpenTasks()) {
			// SQL binds AND tighter than OR, so this adds a separate alternative: rows match the
			// range group with percent not 100, or end before the raw, non-widened range end with
			// percent not 100. With the previous flag off, the range group matches regardless of
			// percent.
			queryString += " OR end_dt < "+DateConverter.getTimestampInGenWorldFormat(true, (Long.parseLong(end_dt)))+
					" AND workingpercent <> 100";
		}
	    // Call a custom query to get all tasks between start and end date;	        
	    queryString += " ORDER BY start_dt ASC"; 
	    // The query text travels under the "query" key of the JSON body that runCustomQuery
	    // receives.
	    queryJson.put("query", queryString);
	    
	    // Run the custom query with the same team filter as the other loaders
		jsonTask = runCustomQuery(queryJson, new QueryParameter("team-filter", teamFilter + ",00000000000000000000000000000000;'PARTICIPANT'"));

		for (int j = 0; j < jsonTask.length(); j++) {
			try {
				// Custom query rows are flat objects, so fields are read directly without the
				// "fields" wrapper the other loaders use.
				JSONObject task_fields = jsonTask.getJSONObject(j);
				String gguid = task_fields.getString(Task.GGUID.name);
				
				String[] label = getKeywordAndSubtitleFromFields(task_fields, Cockpit.TYPE_TASK);

				long start = DateConverter.getTimeMillisFromString(task_fields.getString(Task.START_DT.name));
				long end = DateConverter.getTimeMillisFromString(task_fields.getString(Task.END_DT.name));

				ContentValues values = new ContentValues();
				values.put(Cockpit.TYPE.name, Cockpit.TYPE_TASK);

				values.put(Cockpit.START_DT.name, start);
				values.put(Cockpit.END_DT.name, end);

				values.put(Cockpit.KEYWORD.name, label[0]);
				values.put(Cockpit.SUBTITLE.name, label[1]);
				// For tasks label[2] carries the priority, while the contact loader uses the same
				// index for the company marker.
				values.put(Cockpit.PRIORITY.name, label[2]);
				values.put(Cockpit.DELETE_MARK.name, 0);
				values.put(Cockpit.ACCOUNT_ID.name, getAccountId());
				values.put(Cockpit.GGUID.name, gguid);
				values.put(Cockpit.TEAM_FILTER.name, teamFilter);
				values.put(Cockpit.CONTACT_START.name, start_dt);

				try {
					db.insertOrThrow(getTableName(), null, values);
				} catch (SQLiteConstraintException e) {
					//Entity already exists -> update
					String condition = parseCondition(getKey(), values);
					removeFromValues(getKey(), values);

					db.update(getTableName(), values, condition, null);
				}
			} catch (JSONException e) {
				// A malformed task record skips only that task.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the normal holiday icon when hasNormalIcon is true, and the not-approved holiday
	 * icon otherwise.
	 */
	public static Drawable getHolidayImageDrawable(Context context, boolean hasNormalIcon) {
		return context.getResources().getDrawable(hasNormalIcon ? R.drawable.objtype_holiday : R.drawable.objtype_not_approved_holiday);
	}
}
