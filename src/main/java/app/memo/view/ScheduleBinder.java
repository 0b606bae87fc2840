/*
 * Maps each HoraireType to a title string, a display name and a color resource, and colors a
 * schedule's view from them. bindSchedule uses the schedule's own background color unless
 * isDefaultColor treats it as unset, and falls back to the type color when that string can't be
 * parsed. A TextView also gets the type name as its text and, for a GradientDrawable background, a
 * third of full opacity; other views keep full opacity. A schedule without a type gets the work
 * color resource and no text.
 */
package app.memo.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;

import app.ui2.ViewBinder;
import net.lanmenex.R;

public class ScheduleBinder implements ViewBinder {
    private final String tag = getClass().getName();

    /**
     * Switching on a null type throws NullPointerException, as in the other two lookups.
     */
    public static int getTypeTitleRes(HoraireType type) {
        switch (type) {
            case TRAVAIL:
                return R.string.schedule_type_work;
            case FORMATION:
                return R.string.schedule_type_training;
            case ENTRAINEMENT:
                return R.string.schedule_type_practice;
            case FERIE:
                return R.string.schedule_type_holiday;
            case CONGE_AVEC_SOLDE:
            // Paid and unpaid leave share one title, one name and one color.
            case CONGE_SANS_SOLDE:
                return R.string.schedule_type_day_off;
            case VACANCE:
                return R.string.schedule_type_vacation;
            case BANK_TYPE:
                return R.string.schedule_type_bank;
            default:
                return R.string.unknown_type;
        }
    }

    public static int getTypeColorRes(HoraireType type) {
        switch (type) {
            case FERIE:
                return R.color.schedule_color_holiday;
            case FORMATION:
                return R.color.schedule_color_training;
            case ENTRAINEMENT:
                return R.color.schedule_color_practice;
            case CONGE_AVEC_SOLDE:
            case CONGE_SANS_SOLDE:
                return R.color.schedule_color_day_off;
            case VACANCE:
            // BANK_TYPE shares the vacation color but has its own title and name.
            case BANK_TYPE:
                return R.color.schedule_color_vacation;
            // TRAVAIL has no case here and takes this default, as does any unlisted type.
            default:
                return R.color.schedule_color_work;
        }
    }

    public static int getTypeNameRes(HoraireType type) {
        switch (type) {
            case TRAVAIL:
                return R.string.schedule_type_work_name;
            case FORMATION:
                return R.string.schedule_type_training_name;
            case ENTRAINEMENT:
                return R.string.schedule_type_practice_name;
            case FERIE:
                return R.string.schedule_type_holiday_name;
            case CONGE_AVEC_SOLDE:
            case CONGE_SANS_SOLDE:
                return R.string.schedule_type_day_off_name;
            case VACANCE:
                return R.string.schedule_type_vacation_name;
            case BANK_TYPE:
                return R.string.schedule_type_bank_name;
            default:
                return R.string.schedule_type_unknown_name;
        }
    }

    public static boolean isDefaultColor(String personalizedColor) {
        // The comparison is exact and case-sensitive: "#FFFFFF" is not treated as default and is
        // applied as a personalized white.
        return personalizedColor == null || personalizedColor.equals("#ffffff") || personalizedColor.equals("#000000");
    }

    @Override
    public void bind(View view, Object item) {
        bindSchedule(view, (MobileSchedule) item);
    }

    public void bindSchedule(View view, MobileSchedule schedule) {
        if (schedule != null) {
            HoraireType scheduleType = schedule.getScheduleType();
            if (view instanceof TextView) {
                if (scheduleType == null) {
                    Log.e(this.tag, "there is an event without type");
                    // The type-less branch returns before setText, so the view keeps its old text
                    // while its background is replaced by the color resource.
                    view.setBackgroundResource(R.color.schedule_color_work);
                    return;
                }
                ((TextView) view).setText(getTypeNameRes(scheduleType));
                String backgroundColor;
                if (isDefaultColor(schedule.getBackgroundColor())) {
                    Log.d(this.tag, "schedule type + " + scheduleType.getCode() + " standard color");
                    // getColor resolves the resource to an ARGB int; the divisor of 3 only affects
                    // GradientDrawable backgrounds.
                    applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 3);
                    return;
                }
                try {
                    backgroundColor = schedule.getBackgroundColor();
                    Log.d(this.tag, "schedule type + " + scheduleType.getCode() + "personalized color:" + backgroundColor);
                    // Color.parseColor throws IllegalArgumentException on an unparseable string
                    // such as "#12", and the catch then uses the type color.
                    applyBackground(view, Color.parseColor(backgroundColor), 3);
                    return;
                } catch (Exception e) {
                    applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 3);
                    return;
                }
            }
            // For views that are not TextViews the color choice is the same as above, with divisor
            // 1 and no text.
            if (scheduleType == null) {
                Log.e(this.tag, "there is an event without type");
                view.setBackgroundResource(R.color.schedule_color_work);
                return;
            }
            if (isDefaultColor(schedule.getBackgroundColor())) {
                Log.d(this.tag, "schedule type + " + scheduleType.getCode() + " standard color");
                applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 1);
            } else {
                try {
                    String backgroundColor = schedule.getBackgroundColor();
                    Log.d(this.tag, "schedule type + " + scheduleType.getCode() + "personalized color:" + backgroundColor);
                    applyBackground(view, Color.parseColor(backgroundColor), 1);
                } catch (Exception e2) {
                    applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 1);
                }
            }
        }
    }

    public void applyBackground(View rootView, int color, int alphaDivisor) {
        // Zero becomes 1 so the alpha division can't divide by zero.
        if (alphaDivisor == 0) {
            alphaDivisor = 1;
        }
        Drawable drawable = rootView.getBackground();
        // Existing Shape, Gradient and Color drawables are recolored in place, keeping their
        // shape; only a GradientDrawable gets the alpha, e.g. divisor 3 gives 255 / 3 = 85 and
        // divisor 1 gives 255.
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
            drawable.setAlpha(255 / alphaDivisor);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            // Any other background, or none, is replaced with a plain color.
            rootView.setBackgroundColor(color);
        }
    }
}
