/*
 * Supplies the product list for a dialog from one of two sources. With a null filter it reads the
 * recently used products for the current session from the local SQLite history table, newest
 * first. With any other filter it runs a server search. A search item passes its parsed product
 * straight to productSelectCommand. A history item instead starts an AsyncTask that fetches the
 * product from the server and updates the history cache. That task then selects the newest history
 * row, or runs the not-exists or connection-error command. loadContent sets itemListTitle and
 * noNetwork, which getListTitle and getLoadingFailedMessage read afterwards.
 */
package de.fentaro.gwx5.fragment.contentloaders;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Binder;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.LoadingFailedException;
import de.fentaro.gwx5.fragment.dialog.flexible.NoContentAvailableException;
import de.fentaro.gwx5.orm.builders.ProductBuilder;
import de.fentaro.gwx5.orm.entities.ProductORM;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Product;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class ProductsContentLoader extends ContentLoader<List<DialogListItem>> {
    private ServerCalls serverCalls = ServerCalls.getInstance();
    /**
     * Set by each failed search: true only when that failure had the no-internet-connection code.
     */
    private boolean noNetwork = false;
    /**
     * Empty unless the last load showed a non-empty history or searched with the empty filter.
     */
    private String itemListTitle = "";
    private ParametrizedCommand<ProductORM> productSelectCommand;
    /**
     * Run by the refresh task when the server reports the tapped history product as not found.
     */
    private final Command productNotExistsCommand;
    /**
     * Run by the refresh task for any other fetch failure.
     */
    private final Command connectionErrorCommand;

    public ProductsContentLoader(ParametrizedCommand<ProductORM> productSelectCommand,
                                 Command productNotExistsCommand,
                                 Command connectionErrorCommand) {
        this.productSelectCommand = productSelectCommand;
        this.productNotExistsCommand = productNotExistsCommand;
        this.connectionErrorCommand = connectionErrorCommand;
    }

    @Override
    public String getNoContentAvailableMessage() {
        return appContext.getString(R.string.no_product_found);
    }

    @Override
    public String getLoadingFailedMessage() {
        // Reflects only the most recent failed search, because a successful search leaves
        // noNetwork unchanged.
        return noNetwork ? appContext.getString(R.string.no_network) : super.getLoadingFailedMessage();
    }

    @Override
    public String getListTitle() {
        return itemListTitle;
    }

    @Override
    public List<DialogListItem> loadContent(String filterString) throws LoadingFailedException, NoContentAvailableException {
        // Reset first so a title from the previous load does not stay on a list from another
        // source.
        itemListTitle = "";
        List<DialogListItem> dialogListItems = new ArrayList<DialogListItem>();

        // A null filter means history mode. An empty history returns an empty list rather than
        // throwing NoContentAvailableException, as a search would.
        if (filterString == null) {
            dialogListItems = getHistoryProductList(dialogListItems);
            if (!dialogListItems.isEmpty()) {
                itemListTitle = appContext.getResources().getString(R.string.last_used);
            }
        } else {
            try {
                // Any exception from the search or from conversion ends up as
                // LoadingFailedException.
                dialogListItems = jsonArrayToItems(serverCalls.getSearchProductList(Binder.getCallingPid(), filterString), dialogListItems);
            } catch (Exception e) {
                noNetwork = e instanceof ServerException
                        && ((ServerException)e).getErrorCode().equals("no-internet-connection");
                XrmLogger.logger().e(e.getMessage());
                throw new LoadingFailedException();
            }
            // Entries dropped as unparsable add nothing, so a response in which every entry is
            // invalid also counts as no content.
            if (dialogListItems.isEmpty()) {
                throw new NoContentAvailableException();
            }
            // The empty string is a real search, unlike null, and gets the all-products title.
            if (filterString.equals("")) {
                itemListTitle = appContext.getResources().getString(R.string.all_products);
            }
        }
        return dialogListItems;

    }

    public DatabaseHelper getDBHelper(Context context) {
        return DatabaseHelper.getInstance(context);
    }


    private List<DialogListItem> getHistoryProductList(List<DialogListItem> dialogListItems) {
        SQLiteDatabase db = getDBHelper(appContext).getWritableDatabase();

        BaseLastFiveEntity productLastFive = Entities.getInstance().product.getLastFiveForDetails();
        // The table and column names are concatenated into the SQL, while host and session gguid
        // are bound as parameters. The descending timestamp order gives the newest row weight 0.
        Cursor cursor = db.rawQuery(
                "SELECT * FROM " + productLastFive.getDataObjectType() +
                        " WHERE " + Product.SESSION_HOST.name + " = ?" +
                        " AND " + ProviderEntity.SESSION_GGUID.name + " = ?" +
                        " ORDER BY " + Product.SESSION_TIMESTAMP.name + " DESC",
                new String[]{String.valueOf(productLastFive.getSessionHostWithoutProtocol()),
                        String.valueOf(productLastFive.getSessionGGUIDAsText())});

        // The finally block closes the cursor even if parsing a row throws.
        try {
            List<DialogListItem> items = cursorToItems(cursor, dialogListItems);
            return items;
        } finally {
            cursor.close();
        }
    }

    private List<DialogListItem> cursorToItems(Cursor cursor, List<DialogListItem> dialogListItems) {
        populateItemListFromCursor(cursor, dialogListItems);
        return dialogListItems;
    }

    private void populateItemListFromCursor(Cursor cursor, List<DialogListItem> dialogListItems) {
        // On an empty cursor isAfterLast is already true after moveToFirst, so the loop adds
        // nothing. Rows get weights 0, 1, 2 in query order.
        cursor.moveToFirst();
        int weight = 0;
        while (!cursor.isAfterLast()) {
            dialogListItems.add(parseAndBuildItemFromCursor(cursor, weight));
            weight++;
            cursor.moveToNext();
        }
    }

    /**
     * Runs the same query as the history list, limited to the single row with the latest session
     * timestamp. It is used after a successful refresh.
     */
    private ProductORM getFirstProductFromHistoryList() {
        SQLiteDatabase db = getDBHelper(appContext).getWritableDatabase();

        BaseLastFiveEntity productLastFive = Entities.getInstance().product.getLastFiveForDetails();
        final Cursor cursor = db.rawQuery(
                "SELECT * FROM " + productLastFive.getDataObjectType() +
                        " WHERE " + Product.SESSION_HOST.name + " = ?" +
                        " AND " + ProviderEntity.SESSION_GGUID.name + " = ?" +
                        " ORDER BY " + Product.SESSION_TIMESTAMP.name + " DESC LIMIT 1",
                new String[]{String.valueOf(productLastFive.getSessionHostWithoutProtocol()),
                        String.valueOf(productLastFive.getSessionGGUIDAsText())});
        try {
            cursor.moveToFirst();
            ProductORM product = parseProductFromCursor(cursor);
            return product;
        } finally {
            cursor.close();
        }
    }

    private DialogListItem parseAndBuildItemFromCursor(Cursor cursor, int weight) {
        final ProductORM product = parseProductFromCursor(cursor);

        // The title is the product name and the subtitle its number, which defaults to "" when the
        // column is empty.
        DialogListItem item = new DialogListItem(product.getName());
        item.setWeight(weight);
        item.setSubTitle(product.getNumber());


        // The initializer block calls asynchron() on this command. The matching command.done()
        // comes from the task's onPostExecute.
        Command buildercommand = new Command() {
            {
                asynchron();
            }

            @Override
            public void execute() {
                // Each tap creates a new AsyncTask, because an AsyncTask instance can be executed
                // only once. The product's gguid is its only parameter.
                createRefreshProductAsyncTask(this).execute(product.getGguid());
            }
        };
        item.setCommand(buildercommand);

        return item;
    }

    private ProductORM parseProductFromCursor(Cursor cursor) {
        ProductBuilder builder = new ProductBuilder();
        builder.setKeyword(CursorUtility.getString(cursor, Product.KEYWORD.name));
        builder.setGguid(new Gguid(CursorUtility.getString(cursor, Product.GGUID.name)));
        builder.setCurrency(CursorUtility.getString(cursor, Product.CURRENCYNAT.name));
        // The price is stored as text. A missing value falls back to "0" and parses to 0.0; for
        // example "12.5" parses to 12.5.
        builder.setPrice(Double.parseDouble(CursorUtility.getString(cursor, Product.PRICE.name, "0")));
        builder.setNumber(CursorUtility.getString(cursor, Product.BPRNUMBER.name, ""));
        builder.setUnit(CursorUtility.getString(cursor, Product.QUANTITYUNIT.name));
        builder.setDescription(CursorUtility.getString(cursor, Product.DESCRIPTION.name));

        return builder.build();
    }

    private List<DialogListItem> jsonArrayToItems(JSONArray productList, List<DialogListItem> dialogListItems) {
        populateItemListFromJSON(productList, dialogListItems);
        return dialogListItems;
    }

    private void populateItemListFromJSON(JSONArray jsonArray, List<DialogListItem> dialogListItems) {
        for (int i = 0; i < jsonArray.length(); i++) {
            // optJSONObject yields null for entries that are not objects, and populateItemFromJSON
            // skips those.
            populateItemFromJSON(jsonArray.optJSONObject(i), dialogListItems);
        }
    }

    private void populateItemFromJSON(JSONObject json, List<DialogListItem> dialogListItems) {
        if (json != null) {
            try {
                // An entry without "fields" or without a GGUID throws JSONException. It is dropped
                // and the other entries still load.
                dialogListItems.add(parseAndBuildItemFromJSON(json));
            } catch (JSONException ignored) {

            }
        }
    }

    /**
     * Search items get no weight, unlike history items.
     */
    private DialogListItem parseAndBuildItemFromJSON(JSONObject json) throws JSONException {
        final ProductORM product = parseProductFromJson(json);
        DialogListItem item = new DialogListItem(product.getName());
        item.setSubTitle(product.getNumber());
        item.setCommand(new Command() {
            @Override
            public void execute() {
                // The product must be set before execute, since the command reads it from the
                // parameter.
                productSelectCommand.set(product);
                productSelectCommand.execute();
            }
        });
        return item;
    }

    private ProductORM parseProductFromJson(JSONObject json) throws JSONException {
        // "fields" and GGUID are required, because getJSONObject and getString throw. The other
        // fields fall back to "", and price falls back to 0.
        JSONObject fields = json.getJSONObject("fields");

        ProductBuilder builder = new ProductBuilder();
        builder.setKeyword(fields.optString(Product.KEYWORD.name));
        builder.setGguid(new Gguid(fields.getString(Product.GGUID.name)));
        builder.setCurrency(fields.optString(Product.CURRENCYNAT.name));
        builder.setPrice(fields.optDouble(Product.PRICE.name, 0));
        builder.setNumber(fields.optString(Product.BPRNUMBER.name));
        builder.setUnit(fields.optString(Product.QUANTITYUNIT.name));
        builder.setDescription(fields.optString(Product.DESCRIPTION.name));

        return builder.build();

    }

    /**
     * Outcome of a history refresh, written in doInBackground and read in onPostExecute.
     */
    public enum ErrorCode {
        NO_ERROR,
        RECORD_NOT_FOUND,
        OTHER_ERROR,
    }

    private AsyncTask<Gguid, Void, Void> createRefreshProductAsyncTask(final Command command) {
        return new AsyncTask<Gguid, Void, Void>() {
            // Starts as NO_ERROR. It is written on the background thread and read on the UI thread
            // after the task finishes.
            ProductsContentLoader.ErrorCode errorCode = ProductsContentLoader.ErrorCode.NO_ERROR;

            @Override
            protected void onPreExecute() {

            }

            @Override
            protected Void doInBackground(Gguid... params) {
                final Gguid data = params[0];
                JSONObject product = null;

                try {
                    product = serverCalls.getProductItem(data);
                } catch (ServerException e) {
                    e.printStackTrace();
                    // Only "not-found" removes the entry from the history cache, keyed by the
                    // gguid text. Any other server error code is treated as OTHER_ERROR.
                    if (e.getErrorCode().equals("not-found")) {
                        errorCode = ProductsContentLoader.ErrorCode.RECORD_NOT_FOUND;
                        Entities.getInstance().productLastFive.removeFromCache(appContext, data.idAsText);
                    } else {
                        errorCode = ProductsContentLoader.ErrorCode.OTHER_ERROR;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    errorCode = ProductsContentLoader.ErrorCode.OTHER_ERROR;
                }

                // Runs after success and after failure; after a failure product is still null.
                Entities.getInstance().productLastFive.insertCacheWithSpecialRules(appContext, product, null, null, true, null);
                return null;
            }

            @Override
            protected void onPostExecute(Void nothing) {
                // A not-found result takes priority. Otherwise any failure runs the
                // connection-error command, and success selects the latest history product.
                if (errorCode == ProductsContentLoader.ErrorCode.RECORD_NOT_FOUND) {
                    productNotExistsCommand.execute();
                } else if (errorCode == ProductsContentLoader.ErrorCode.OTHER_ERROR) {
                    connectionErrorCommand.execute();
                } else {
                    productSelectCommand.set(getFirstProductFromHistoryList());
                    productSelectCommand.execute();
                }
                // Reached in every branch, so the asynchronous command is always marked done.
                command.done();
            }
        };
    }
}
