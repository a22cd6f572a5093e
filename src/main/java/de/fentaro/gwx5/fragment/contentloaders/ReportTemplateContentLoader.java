/*
 * Fetches from the server the report templates for the type of a parent object and offers them as
 * selectable items. Unlike the questionnaire loader, it keeps the loaded list in a field. That
 * lets markToDownload later mark one item, found by its gguid value, as downloading and deactivate
 * the others. While an item is in the download state, tapping it does nothing. A failed fetch or
 * conversion gives LoadingFailedException, and an empty result gives NoContentAvailableException.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import android.os.Binder;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ReportTemplate;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Questionaire;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides all available {@link ReportTemplate}s for a {@link GwObject}.
 * The result is a list containing the templates the user can select from.
 */
public class ReportTemplateContentLoader extends ContentLoader<List<DialogListItem>>  {

    /**
     * Replaced by each loadContent call and read by markToDownload.
     */
    private List<DialogListItem> templates;

    private ServerCalls serverCalls = ServerCalls.getInstance();
    private final ParametrizedCommand<ReportTemplate> selectCommand;
    private final GwObject parentItem;


    /**
     * Creates an {@link ReportTemplate} loader. The selected item is written to the provided
     * parametrized command.
     *
     * @param parentItem the parent of the report.
     * @param selectCommand the command to be called once a template has been selected.
     */
    public ReportTemplateContentLoader(GwObject parentItem, ParametrizedCommand<ReportTemplate> selectCommand) {
        this.selectCommand = selectCommand;
        this.parentItem = parentItem;
    }

    @Override
    public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
        // Reset before the fetch, so a failed load leaves an empty list rather than the previous
        // one.
        templates = new ArrayList<>();
        try {
            // Only the parent's type text is sent, so all parents of one type get the same
            // templates.
            List<DialogListItem> loaded = jsonArrayToItems(serverCalls.getReportTemplateFromWebservice(Binder.getCallingPid(), parentItem.type.asText));
            // A null list means a JSONException was logged during conversion. Like any other
            // exception, it ends as LoadingFailedException.
            if (loaded == null) {
                throw new LoadingFailedException();
            }
            templates = loaded;
        } catch (Exception e) {
            throw new LoadingFailedException();
        }

        if (templates.isEmpty()) {
            throw new NoContentAvailableException();
        }

        return templates;
    }

    @Override
    public String getNoContentAvailableMessage() {
        return appContext.getString(R.string.no_report_templates_available);
    }

    @Override
    public String getLoadingFailedMessage() {
        return super.getLoadingFailedMessage();
    }

    public List<DialogListItem> jsonArrayToItems(JSONArray array) {
        List<DialogListItem> list = null;
        try {
            list = jsonArrayToList(array);
        } catch (JSONException e) {
            XrmLogger.logger().e(e.getMessage());
        }
        return list;
    }

    public List<DialogListItem> jsonArrayToList(JSONArray array) throws JSONException {
        ArrayList<DialogListItem> list = new ArrayList<DialogListItem>();
        for (int i = 0; i < array.length(); i++) {
            list.add(jsonObjectToItem(array.getJSONObject(i)));
        }
        return list;
    }

    public DialogListItem jsonObjectToItem(JSONObject json) throws JSONException {
        JSONObject fields = json.optJSONObject("fields");

        if (fields == null) {
            throw new JSONException("The JSON object dont have fields, so it can not be parsed!");
        }

        final DialogListItem item = createSelectWhatToDoItem(fields);
        return item;
    }

    private DialogListItem createSelectWhatToDoItem(JSONObject fields) {
        final ReportTemplate template = createTemplateObject(fields);

        // The item's value is the template gguid text, which is the key markToDownload matches on.
        final DialogListItem item = new DialogListItem(template.name, template.selectedReport.gguid.idAsText);
        item.setWeight(0);
        item.setCommand(createCommandForItem(template, item));
        return item;
    }

    protected ReportTemplate createTemplateObject(JSONObject fields) {
        // The same GGUID and KEYWORD keys as the questionnaire templates are read. Missing values
        // fall back to "".
        Gguid gguid = new Gguid(fields.optString(Questionaire.GGUID.name));
        String name = fields.optString(Questionaire.KEYWORD.name);


        // The template also carries the inherited dialog and the parent object.
        return new ReportTemplate(new GwObject(gguid, ObjectType.objectTypeQuestionaire), dialog, name, parentItem);
    }

    private Command createCommandForItem(final ReportTemplate template, final DialogListItem item) {
        final Command command = new Command() {
            @Override
            public void execute() {
                // Taps on an item marked as downloading are ignored; other items forward their
                // template.
                if (!item.isDownload()) {
                    selectCommand.set(template);
                    selectCommand.execute();
                }
            }
        };
        return command;
    }

    /**
     * Provides a right-hand icon marking the current download. It displays a special icon on the
     * item with the specified gguid and deactivates the others.
     * @param gguid the actual download gguid.
     */
    public void markToDownload(Gguid gguid) {
        // Call only after loadContent has assigned templates. Example: with three items, a gguid
        // matching the second calls showDownload on it and deActivate on the first and third.
        for (DialogListItem item : templates) {
            if (item.getValue().equals(gguid.idAsText)) {
                item.showDownload();
            } else {
                item.deActivate();
            }
        }
    }
}
