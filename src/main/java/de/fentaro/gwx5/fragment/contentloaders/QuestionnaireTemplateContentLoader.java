/*
 * Fetches from the server the questionnaire templates available for a parent object and turns each
 * into a selectable item. The filter is ignored, and each load fetches again. A failed call, or
 * any entry that cannot be parsed, makes the whole load fail. An empty result means no content.
 * Tapping an item passes its template to selectCommand.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import android.os.Binder;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.QuestionnaireTemplate;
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
 * Provides all available {@link QuestionnaireTemplate}s for a {@link GwObject}.
 * The result is a list containing the templates the user can select from.
 */
public class QuestionnaireTemplateContentLoader extends ContentLoader<List<DialogListItem>> {

    /**
     * Shared server-call singleton used for the template request.
     */
    private ServerCalls serverCalls = ServerCalls.getInstance();
    private final ParametrizedCommand<QuestionnaireTemplate> selectCommand;
    private final GwObject parentItem;

    /**
     * Creates an {@link QuestionnaireTemplate} loader. The selected item is written to the provided
     * parametrized command.
     *
     * @param parentItem the parent of the questionnaire.
     * @param selectCommand the command to be called once a template has been selected.
     */
    public QuestionnaireTemplateContentLoader(GwObject parentItem, ParametrizedCommand<QuestionnaireTemplate> selectCommand) {
        this.selectCommand = selectCommand;
        this.parentItem = parentItem;
    }

    @Override
    public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
        List<DialogListItem> templates = new ArrayList<DialogListItem>();
        try {
            // Any exception from the request or the conversion is reported as
            // LoadingFailedException.
            templates = jsonArrayToItems(serverCalls.getQuestionnaireTemplateFromWebservice(Binder.getCallingPid(), parentItem));
        } catch (Exception e) {
            throw new LoadingFailedException();
        }

        // A null list means jsonArrayToItems caught a JSONException. So a single malformed entry
        // fails the whole load, unlike the product search, which skips bad entries.
        if (templates == null) {
            throw new LoadingFailedException();
        }

        if (templates.isEmpty()) {
            throw new NoContentAvailableException();
        }

        return templates;
    }

    @Override
    public String getNoContentAvailableMessage() {
        return appContext.getString(R.string.no_questionnaire_templates_available
        );
    }

    @Override
    public String getLoadingFailedMessage() {
        return super.getLoadingFailedMessage();
    }


    /**
     * Logs a conversion error and returns null instead of a partial list.
     */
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
            // getJSONObject throws for an entry that is not an object, which aborts the conversion
            // of the whole array.
            list.add(jsonObjectToItem(array.getJSONObject(i)));
        }
        return list;
    }

    public DialogListItem jsonObjectToItem(JSONObject json) throws JSONException {
        // Each entry must wrap its data in a "fields" object; without it the entry is rejected.
        JSONObject fields = json.optJSONObject("fields");

        if (fields == null) {
            throw new JSONException("The JSON object dont have fields, so it can not be parsed!");
        }

        return createSelectWhatToDoItem(fields);
    }

    private DialogListItem createSelectWhatToDoItem(JSONObject fields) {
        QuestionnaireTemplate template = createTemplateObject(fields);

        DialogListItem item = new DialogListItem(template.name);
        // Every template gets weight 0, so weight does not order the list.
        item.setWeight(0);
        item.setCommand(createCommandForItem(template));
        return item;
    }

    protected QuestionnaireTemplate createTemplateObject(JSONObject fields) {
        // A missing keyword gives the name "", and a missing GGUID gives a Gguid built from "".
        String name = fields.optString(Questionaire.KEYWORD.name);
        Gguid gguid = new Gguid(fields.optString(Questionaire.GGUID.name));

        // The template is wrapped in a GwObject typed as a questionnaire.
        return new QuestionnaireTemplate(new GwObject(gguid, ObjectType.objectTypeQuestionaire), name);
    }

    private Command createCommandForItem(final QuestionnaireTemplate template) {
        final Command command = new Command() {
            @Override
            public void execute() {
                // The template is set before execute so the command reads this item's template.
                selectCommand.set(template);
                selectCommand.execute();
            }
        };
        return command;
    }
}
