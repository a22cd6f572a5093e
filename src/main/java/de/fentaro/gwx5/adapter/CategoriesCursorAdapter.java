/*
 * Binds category rows from a cursor into two-row list items. newView inflates the layout and keeps
 * its widgets in a BaseListViewHolder stored as the row's tag; bindView fills that holder from the
 * current cursor row. Titles, subtexts and icons come from the ObjectType given at construction. A
 * row whose view ID matches selectedGGUID gets white text and a selected background, and
 * setSelectedGGUID rebinds the visible rows when the selection changes.
 */
package de.fentaro.gwx5.adapter;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

public class CategoriesCursorAdapter extends CursorAdapterBase {
	
  protected Context context;
  protected Drawable iconDrawable;
  protected String selectedGGUID;
  private ObjectType objectType;
  
  public CategoriesCursorAdapter(String selectedViewID, Context context, Cursor c, ObjectType objectType) {
    super(context, c);
    
    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "initial selected view ID:"+ selectedViewID);
	
    this.context = context;
    selectedGGUID = selectedViewID;
    this.objectType = objectType;
  }

  @Override
  public void setSelectedGGUID(String selectedGGUID){
	XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "set new selected GGUID:"+ selectedGGUID);
	    
	this.selectedGGUID = selectedGGUID;
	// notifyDataSetChanged makes the visible rows bind again, so the highlight moves to the new
	// selection.
	notifyDataSetChanged();
  }

  @Override
  public View newView(Context context, Cursor cursor, ViewGroup parent) {
	XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");
	    
    BaseListViewHolder holder = new BaseListViewHolder();
    // bindView depends on the holder set as this view's tag, so every row must come from this
    // method.
    View view = mInflater.inflate(R.layout.list_item_two_rows, null);
    
    holder.icon = (ImageView) view.findViewById(R.id.item_icon);
    holder.text = (TextView) view.findViewById(R.id.list_item_two_rows_heading);
    holder.subText = (TextView) view.findViewById(R.id.list_item_two_rows_subtext);
    holder.plusInfo = (TextView) view.findViewById(R.id.item_plusinfo);
    holder.arrow = (ImageView) view.findViewById(R.id.item_arrow);
    
    // set holder as tag of row view
    view.setTag(holder);
    
    return view;
  }

  @Override
  public void bindView(View view, Context context, Cursor cursor) {
    BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
    
    if(holder == null)
      XrmLogger.logger().e("holder is null!");
    else{
      // setGguid must run before setSelection, which compares holder.gguid with the selected ID.
      setItemType(holder);
      setGguid(holder, cursor);
      setText(holder, cursor, context);
      setSubText(holder, cursor, context);
      setPlusInfo(holder, cursor);
      setArrow(holder, cursor);
   	  setIcon(holder, cursor, context);
   	  setSelection(holder, cursor, view);
    }
  }
  
  private void setItemType(BaseListViewHolder holder){
	holder.itemType = 1;    
  }
  
  private void setGguid(BaseListViewHolder holder, Cursor cursor){
	holder.gguid = GguidOrAll.fromString(CursorUtility.getString(cursor, BaseCategoryEntity.VIEWID.name));
  }
  
  private void setText(BaseListViewHolder holder, Cursor cursor, Context context){
	String itemText = CursorUtility.getString(cursor, BaseCategoryEntity.VIEWNAME.name);
	
	// Empty or null view names fall back to a title that the ObjectType derives from the row.
	if(!Utility.isNotEmpty(itemText))
	  //if title is empty or view name is null, set a valid item title 
	  itemText = objectType.getListItemUnknownTitle(cursor, context);
	  
	holder.name = itemText;
	holder.text.setText(holder.name);
  }
  
  private void setSubText(BaseListViewHolder holder, Cursor cursor, Context context){
	if(holder.subText == null)
      XrmLogger.logger().e("holder.subText is null!");
    else{
      String subText = objectType.getListItemSubText(cursor, context);
      holder.subText.setText(subText != null ? subText : "");
      // Hides the subtext line when its text is empty, so the row shows a single heading line.
      holder.subText.setVisibility(Utility.isEmpty(holder.subText.getText().toString())? View.GONE : View.VISIBLE);
    }
  }
  
  protected void setPlusInfo(BaseListViewHolder holder, Cursor cursor){ 
    if(holder.plusInfo == null)
      XrmLogger.logger().e("holder.plusInfo is null!");
    else{
      // The plus-info field is always hidden here.
      holder.plusInfo.setVisibility(View.GONE);
    }
  }
  
  private void setIcon(BaseListViewHolder holder, Cursor cursor, Context context){
    if(holder.icon == null)
      XrmLogger.logger().e("holder.icon is null!");
    else{
      holder.icon.setVisibility(View.VISIBLE);
      holder.icon.setImageDrawable(objectType.getListItemIcon(cursor, context));
    }
  }
  
  private void setArrow(BaseListViewHolder holder, Cursor cursor){
    if(holder.arrow == null)
      XrmLogger.logger().e("holder.arrow is null!");
    else{
      holder.arrow.setVisibility(getArrowVisibility());
    }
  }
  
  private void setSelection(BaseListViewHolder holder, Cursor cursor, View view){
    // The comparison ignores case, so ID text that differs only in letter case still counts as
    // selected; a null selectedGGUID matches no row.
    boolean isItemSelected = holder.gguid.idAsText().equalsIgnoreCase(selectedGGUID);
	int color = isItemSelected ? Color.WHITE : Color.BLACK;
	
	holder.text.setTextColor(color);
	if(holder.subText != null)
	  holder.subText.setTextColor(color);
	
	setBackground(isItemSelected, cursor, view);
  }
  
  @Override
  public int getItemViewType(int position) {
    // Every row uses one view type, matching the single layout inflated in newView.
    return 1;
  }
  
  /**
   * Subclasses can override this to return another visibility for the arrow.
   */
  protected int getArrowVisibility(){
	return View.VISIBLE;    
  }

  public CategoriesCursorAdapter setIconDrawable(Drawable drawable) {
    this.iconDrawable = drawable;
    // Returns the adapter so that calls can be chained.
    return this;
  }

}
