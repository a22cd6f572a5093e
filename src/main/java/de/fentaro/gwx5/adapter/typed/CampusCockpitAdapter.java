/*
 * Turns the first row of a study cursor into a block of list controls and puts that block in front
 * of the controls inherited from CockpitCursorAdapter. The block holds a title, a study summary
 * row, a credits row, an optional spacer and a show-all-modules button. setHasTitle and
 * setShowInOneBlock must be called before addStudiesData, because the title text, the spacer and
 * the last constructor argument of the rows are chosen while the block is built. getView then
 * tells the button apart from the data rows by its data id of 2 and switches child views on or off
 * to match.
 */
package de.fentaro.gwx5.adapter.typed;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.provider.entity.details.CampusStudy;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;

public class CampusCockpitAdapter extends CockpitCursorAdapter {
    
    private boolean hasTitle = false;
    private boolean showInOneBlock = false;
    
    /**
     * Field initializers run after the superclass constructor returns, so this reads mContext as
     * that constructor left it, and the resources are fetched once for each adapter.
     */
    private Resources resources = mContext.getResources();
    
    public CampusCockpitAdapter(Context context, String selectedGGUID) {
        super(context, selectedGGUID);
    }
    
    public void setHasTitle(boolean hasTitle) {
        this.hasTitle = hasTitle;
    }
    
    public void setShowInOneBlock(boolean showInOneBlock) {
        this.showInOneBlock = showInOneBlock;
    }
    
    /**
     * Only the first cursor row is read. An empty cursor returns without touching the list or
     * notifying, and a null or closed cursor does nothing at all. Each successful call inserts one
     * more block in front, so blocks from earlier calls stay in the list behind it.
     */
    public void addStudiesData(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            if (!cursor.moveToFirst()) {
                return;
            }
                        
            ArrayList<Control> newControls = new ArrayList<Control>();
            // The ControlBlock wraps only the new list, so item types are worked out for this
            // block alone before it is joined to the existing controls.
            ControlBlock controlBlock = new ControlBlock(newControls);
            
            newControls.add(createTitleData());
            newControls.add(createStudySum(cursor));
            newControls.add(createCredits(cursor));
            
            // With showInOneBlock the block has four controls; otherwise it has five, and the
            // spacer sits between the credits row and the button.
            if (!showInOneBlock) {
                newControls.add(Utility.createStandardSpacerControl());
            }
            
            newControls.add(createShowAllModuleButton());
            
            controlBlock.calculateItemTypes();
            
            // Put items in front
            controls.addAll(0, newControls);
            
            notifyDataSetChanged();
        }
    }
    
    private TitleControl createTitleData() {
        return hasTitle ? new TitleControl(resources.getString(R.string.studies)) : new TitleControl(
                ""); // empty header is displayed
                     // if no title is wanted
    }
    
    private TwoRowsControl createStudySum(Cursor cursor) {
        TwoRowsControl theRow = new TwoRowsControl(
                resources.getDrawable(R.drawable.study_detail_icon), createStudySumTitle(cursor),
                resources.getString(R.string.study_sum_description), null, -1, false, 2);
        theRow.setDataId(3);
        return theRow;
    }
    
    private TwoRowsControl createCredits(Cursor cursor) {
        TwoRowsControl theRow = new TwoRowsControl(
                resources.getDrawable(R.drawable.square_academic_cap), createCreditsTitle(cursor),
                resources.getString(R.string.study_credits_description), null, -1, false, showInOneBlock ? 3 : 4);
        theRow.setDataId(3);
        return theRow;
    }
    
    private TwoRowsControl createShowAllModuleButton() {
        TwoRowsControl showAllModulesButton = new TwoRowsControl(null, resources.getString(
                R.string.show_all_modules), null, null, -1, false, showInOneBlock ? 4 : 1);
        // data id 2 marks the "show all modules" button
        showAllModulesButton.setDataId(2);
        return showAllModulesButton;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Control controlInPosition = controls.get(position);
        View createdView = super.getView(position, convertView, parent);
        
        if (controlInPosition instanceof TwoRowsControl) {
            // Button rows hide the subtext and show the arrow. The icon is set to INVISIBLE rather
            // than GONE so that it keeps its space and the label lines up with the data rows.
            if (isButton(controlInPosition)) {
                createdView.findViewById(R.id.list_item_two_rows_subtext)
                        .setVisibility(View.GONE);
                createdView.findViewById(R.id.item_arrow).setVisibility(View.VISIBLE);
                createdView.findViewById(R.id.item_plusinfo).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_icon).setVisibility(View.INVISIBLE);
            }
            else {
                // Data rows set every visibility explicitly because convertView may be a recycled
                // row that was last set up as a button.
                createdView.findViewById(R.id.list_item_two_rows_subtext).setVisibility(
                        View.VISIBLE);
                createdView.findViewById(R.id.item_arrow).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_plusinfo).setVisibility(View.GONE);
                createdView.findViewById(R.id.item_icon).setVisibility(View.VISIBLE);
            }
        }
        
        return createdView;
    }
    
    public boolean isButton(Control control) {
        return control.getDataId() == 2;
    }
    
    /* === HELPER === */
    private String createStudySumTitle(Cursor cursor) {
        // Example: degree group Bachelor, field Informatik and term count 5 give "Bachelor
        // Informatik (5)". A null value is rendered as the text null by the string concatenation.
        return CursorUtility.getString(cursor, CampusStudy.CAPR_DEGREEGROUP.name) + " "
                + CursorUtility.getString(cursor, CampusStudy.CAPR_FIELDOFSTUDY.name) + " ("
                + CursorUtility.getInt(cursor, CampusStudy.CSPR_STUDYTERMCOUNT.name) + ")";
    }
    
    private String createCreditsTitle(Cursor cursor) {
        // Missing achieved credits show as 0, but the required credits get no default. For
        // example, 90 achieved of 180 required yields "90 <of> 180", with the localized of-word in
        // the middle.
        Integer achievedCreditsFromServer = CursorUtility.getInt(cursor,
                CampusStudy.CSPR_CREDITS.name);
        return (achievedCreditsFromServer == null ? 0 : achievedCreditsFromServer) + " "
                + resources.getString(R.string.of) + " "
                + CursorUtility.getInt(cursor, CampusStudy.CAPV_REQUIREDCREDITS.name);
    }
}
