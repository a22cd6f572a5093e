/*
 * Creates the icon Drawables shown for the app's object types from the Resources given to the
 * constructor. Most methods load one fixed drawable; document icons are picked first by object
 * type and then by file extension. Appointment icons layer month and day text over a calendar
 * image, and task icons layer a priority badge (translucent background, colored border and letter)
 * over the task image. The static priorityColorMap decides both which task priorities count as
 * valid and which color their badge uses.
 */
package de.fentaro.gwx5.util;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.widget.TextDrawable;

import java.util.HashMap;

public class IconBuilder {

    /**
     * Keys are matched exactly, so only upper-case "A", "B" and "C" count as priorities; the map
     * is public and mutable, so entries added elsewhere also become valid priorities.
     */
    public final static HashMap<String, Integer> priorityColorMap = new HashMap<String, Integer>();

    static {
        priorityColorMap.put("A", Color.rgb(178, 0, 0));
        priorityColorMap.put("B", Color.rgb(255, 128, 0));
        priorityColorMap.put("C", Color.rgb(119, 119, 119));
    }

    private Resources resources;

    public IconBuilder(Resources r) {
        resources = r;
    }

    /**
     * Build an icon for a document
     */
    public Drawable buildDocumentIcon(String type, String fileExt) {
        // Resource lookup is delegated to getDocumentIconResId, so both methods always agree on
        // the icon.
        return resources.getDrawable(getDocumentIconResId(type, fileExt));
    }

    /**
     * Get resource id for a document icon
     */
    public int getDocumentIconResId(String type, String fileExt) {

        // The type is checked before the extension, so a URL or MEMO item gets its type icon
        // whatever its extension is; both comparisons ignore case.
        if (type != null) {
            type = type.toUpperCase();
            if (type.equals("URL"))
                return R.drawable.filetype_url;
            if (type.equals("MEMO"))
                return R.drawable.objtype_document;
        }

        // Older and newer Office extensions share one icon each, e.g. DOC and DOCX both map to
        // filetype_docx.
        if (fileExt != null) {
            fileExt = fileExt.toUpperCase();

            if (fileExt.equals("DOC"))
                return R.drawable.filetype_docx;
            if (fileExt.equals("DOCX"))
                return R.drawable.filetype_docx;
            if (fileExt.equals("DOT"))
                return R.drawable.filetype_dotx;
            if (fileExt.equals("DOTX"))
                return R.drawable.filetype_dotx;

            if (fileExt.equals("PDF"))
                return R.drawable.filetype_pdf;

            if (fileExt.equals("POT"))
                return R.drawable.filetype_pot;

            if (fileExt.equals("PPT"))
                return R.drawable.filetype_pptx;
            if (fileExt.equals("PPTX"))
                return R.drawable.filetype_pptx;

            if (fileExt.equals("XLS"))
                return R.drawable.filetype_xlsx;
            if (fileExt.equals("XLSX"))
                return R.drawable.filetype_xlsx;
            if (fileExt.equals("XLT"))
                return R.drawable.filetype_xltx;
            if (fileExt.equals("XLTX"))
                return R.drawable.filetype_xltx;

            if (fileExt.equals("JPG"))
                return R.drawable.filetype_jpg;
            if (fileExt.equals("JPEG"))
                return R.drawable.filetype_jpg;

            if (fileExt.equals("BMP"))
                return R.drawable.filetype_bmp;

            if (fileExt.equals("PNG"))
                return R.drawable.filetype_png;
        }

        // Reached for null or unrecognised type and extension alike.
        return R.drawable.filetype_unknown;
    }

    /**
     * Build an icon for an appointment
     */
    public Drawable buildAppointmentIcon(long startDate) {
        Drawable result = null;

        // Zero selects the plain appointment icon; a positive date adds month and day text to the
        // calendar image, and a negative one returns the calendar image alone.
        if (startDate == 0) {
            result = resources.getDrawable(R.drawable.objtype_appointment);
        } else {
            // Three slots: the calendar image, the month text and the day text, drawn in this
            // order so the text lies on top.
            Drawable[] layers = new Drawable[3];
            layers[0] = resources.getDrawable(R.drawable.objtype_appointment_calendar);

            if (startDate > 0) {

                // month string
                TextDrawable textTop = new TextDrawable(XRMDateFormatter.getShortMonth(startDate), 16f, 7f);
                // Both texts are centered on the x position given to their constructor.
                textTop.setAlign(Paint.Align.CENTER);
                textTop.setTextSize(7f);
                // The month is drawn in opaque white.
                textTop.setColor(0xFFFFFFFF);
                textTop.setFakeBoldText(false);
                layers[1] = textTop;

                // day string
                TextDrawable textBottom = new TextDrawable(XRMDateFormatter.getShortDay(startDate), 16f, 25f);
                textBottom.setAlign(Paint.Align.CENTER);
                textBottom.setTextSize(17f);
                layers[2] = textBottom;

                // A LayerDrawable draws its layers in array order, so the texts appear over the
                // calendar image.
                result = new LayerDrawable(layers);
            } else {
                // negative date: calendar icon without date
                result = layers[0];
            }
        }

        return result;
    }

    /**
     * Build an icon for a address category object
     */
    public Drawable buildAddressCategoryIcon(String keyword) {
        // The keyword is not looked at; every address category gets the same icon.
        return resources.getDrawable(R.drawable.objtype_address_category);
    }

    /**
     * Build an icon for a phonecall
     */
    public Drawable buildPhonecallIcon(String state) {

        // The mapping from call state to drawable id lives in Phonecall.
        int stateIcon = Phonecall.getPhonecallStateIcon(state);

        return resources.getDrawable(stateIcon);

    }

    /**
     * Build an icon for a job
     */
    public Drawable buildJobIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_job);
    }

    /**
     * Build an icon for a report
     */
    public Drawable buildReportIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_report);
    }

    /**
     * Build an icon for a project
     */
    public Drawable buildProjectIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_project);
    }

    /**
     * Build an icon for a campus event
     */
    public Drawable buildCampusEventIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_campus_event);
    }

    /**
     * Build an icon for a opportunity
     */
    public Drawable buildOpportunityIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_opportunity);
    }
    /**
     * Build an icon for a questionnaire
     */
    public Drawable buildQuestionaireIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_questionnaire);
    }
    /**
     * Build an icon for a voucher
     */
    public Drawable buildVoucherIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_voucher);
    }
    /**
     * Build an icon for a category
     */
    public Drawable buildCategoryIcon(String state) {
        return resources.getDrawable(R.drawable.objtype_category);
    }

    /**
     * build a icon for a single task item
     */
    public Drawable buildTaskIcon(String priority) {
        // Four slots: task image, badge background, badge border and priority letter; an invalid
        // priority leaves only the first one used.
        Drawable[] layers = new Drawable[4];

        // Add Background Icon
        layers[0] = resources.getDrawable(R.drawable.objtype_task);

        Drawable returnDrawable = null;

        // A null or unknown priority yields the plain task image with no badge.
        if (isValidTaskPriority(priority)) {
            layers[1] = getTaskPriorityBackground();

            layers[2] = getTaskPriorityBorder(priority);

            layers[3] = getTaskTextDrawable(priority);

            // The insets shrink the task image by 2 dp on the right and 3 dp at the bottom, and
            // push background and border 16 dp from the left and 14 dp from the top so the badge
            // sits in the lower right; the letter layer gets no inset. The dp values are truncated
            // to whole pixels.
            returnDrawable = new LayerDrawable(layers);

            ((LayerDrawable) returnDrawable).setLayerInset(0, 0, 0, (int) Graphics.convertDpToPixel(2f), (int) Graphics.convertDpToPixel(3f));
            ((LayerDrawable) returnDrawable).setLayerInset(1, (int) Graphics.convertDpToPixel(16f), (int) Graphics.convertDpToPixel(14f), 0, 0);
            ((LayerDrawable) returnDrawable).setLayerInset(2, (int) Graphics.convertDpToPixel(16f), (int) Graphics.convertDpToPixel(14f), 0, 0);
        } else {
            returnDrawable = layers[0];
        }

        return returnDrawable;
    }

    /**
     * build the spalsh screen for dev version
     */
    public Drawable buildDevSplashScreen(String version) {
        // The version text is layered over the login splash image.
        Drawable[] layers = new Drawable[2];

        // Add Background Icon
        layers[0] = resources.getDrawable(R.drawable.login_splash_xrm);

        TextDrawable textDrawable = new TextDrawable(version, 60f, 60f);
        textDrawable.setFakeBoldText(true);
        textDrawable.setTextSize(36f);
        layers[1] = textDrawable;

        LayerDrawable ret = new LayerDrawable(layers);
        // Only the text layer is inset, by 400 dp from the left and top.
        ret.setLayerInset(1, (int) Graphics.convertDpToPixel(400f), (int) Graphics.convertDpToPixel(400f), 0, 0);

        return ret;
    }

    private Drawable getTaskTextDrawable(String priority) {
        // Must only be called with a valid priority, since the color is unboxed from
        // priorityColorMap and an unknown key yields null.
        TextDrawable textDrawable = new TextDrawable(priority, 19f, 31f);
        textDrawable.setFakeBoldText(false);
        textDrawable.setColor(priorityColorMap.get(priority));

        return textDrawable;
    }

    private Drawable getTaskPriorityBackground() {
        GradientDrawable bg = new GradientDrawable();
        // Alpha 170 of 255 makes the white fill translucent, so the task image shows through
        // beneath the letter.
        bg.setAlpha(170);
        bg.setCornerRadius(2);
        bg.setColor(0xFFFFFFFF);

        return bg;
    }

    private Drawable getTaskPriorityBorder(String priority) {
        GradientDrawable bg = new GradientDrawable();
        bg.setAlpha(255);
        bg.setCornerRadius(2);
        // A fully transparent fill leaves only the 1 px stroke in the priority color visible.
        bg.setColor(0x00000000);
        bg.setStroke(1, priorityColorMap.get(priority));

        return bg;
    }

    public static boolean isValidTaskPriority(String priority) {
        // HashMap accepts a null key, so a null priority returns false instead of throwing.
        return priorityColorMap.get(priority) != null;
    }
}
