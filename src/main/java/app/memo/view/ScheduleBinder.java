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

/**
 * Shows a MobileSchedule's type name and colours the view background, preferring the schedule's
 * own colour over the type colour.
 */
public class ScheduleBinder implements ViewBinder {
    private final String tag = getClass().getName();

    /**
     * Both leave types share one title, and unlisted types get the default. A null type throws
     * NullPointerException from the switch.
     */
    public static int getTypeTitleRes(HoraireType type) {
        switch (type) {
            case TRAVAIL:
                return 2131952356;
            case FORMATION:
                return 2131952351;
            case ENTRAINEMENT:
                return 2131952349;
            case FERIE:
                return 2131952347;
            case CONGE_AVEC_SOLDE:
            case CONGE_SANS_SOLDE:
                return 2131952345;
            case VACANCE:
                return 2131952354;
            case BANK_TYPE:
                return 2131952343;
            default:
                return 2131952467;
        }
    }

    /**
     * VACANCE and BANK_TYPE share a colour, as do the two leave types. A null type throws
     * NullPointerException.
     */
    public static int getTypeColorRes(HoraireType type) {
        switch (type) {
            case FERIE:
                return 2131100541;
            case FORMATION:
                return 2131100543;
            case ENTRAINEMENT:
                return 2131100542;
            case CONGE_AVEC_SOLDE:
            case CONGE_SANS_SOLDE:
                return 2131100540;
            case VACANCE:
            case BANK_TYPE:
                return 2131100544;
            default:
                return 2131100545;
        }
    }

    /**
     * Both leave types share one name, and unlisted types get the default. A null type throws
     * NullPointerException.
     */
    public static int getTypeNameRes(HoraireType type) {
        switch (type) {
            case TRAVAIL:
                return 2131952357;
            case FORMATION:
                return 2131952352;
            case ENTRAINEMENT:
                return 2131952350;
            case FERIE:
                return 2131952348;
            case CONGE_AVEC_SOLDE:
            case CONGE_SANS_SOLDE:
                return 2131952346;
            case VACANCE:
                return 2131952355;
            case BANK_TYPE:
                return 2131952344;
            default:
                return 2131952353;
        }
    }

    /**
     * null, "#ffffff" and "#000000" mean no personal colour. The match is exact and
     * case-sensitive, so "#FFFFFF" counts as personal.
     */
    public static boolean isDefaultColor(String personalizedColor) {
        return personalizedColor == null || personalizedColor.equals("#ffffff") || personalizedColor.equals("#000000");
    }

    @Override
    public void bind(View view, Object item) {
        bindSchedule(view, (MobileSchedule) item);
    }

    public void bindSchedule(View view, MobileSchedule schedule) {
        if (schedule != null) {
            HoraireType scheduleType = schedule.getScheduleType();
            // A TextView gets its type name and alpha divisor 3. Other views only get the colour,
            // with divisor 1.
            if (view instanceof TextView) {
                if (scheduleType == null) {
                    Log.e(this.tag, "there is an event without type");
                    // A missing type falls back to the same id that getTypeColorRes returns by
                    // default.
                    view.setBackgroundResource(2131100545);
                    return;
                }
                ((TextView) view).setText(getTypeNameRes(scheduleType));
                String backgroundColor;
                if (isDefaultColor(schedule.getBackgroundColor())) {
                    Log.d(this.tag, "schedule type + " + scheduleType.getCode() + " standard color");
                    applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 3);
                    return;
                }
                try {
                    backgroundColor = schedule.getBackgroundColor();
                    Log.d(this.tag, "schedule type + " + scheduleType.getCode() + "personalized color:" + backgroundColor);
                    // parseColor throws on malformed strings, and the type colour is used instead.
                    applyBackground(view, Color.parseColor(backgroundColor), 3);
                    return;
                } catch (Exception e) {
                    applyBackground(view, view.getContext().getResources().getColor(getTypeColorRes(scheduleType)), 3);
                    return;
                }
            }
            if (scheduleType == null) {
                Log.e(this.tag, "there is an event without type");
                view.setBackgroundResource(2131100545);
                return;
            }
            // Same colour choice as for a TextView, but without text and at full alpha.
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

    /**
     * alpha = 255 / alphaDivisor, e.g. 3 gives 85 and 1 gives 255. A divisor of 0 is treated as 1
     * to avoid division by zero.
     */
    public void applyBackground(View rootView, int color, int alphaDivisor) {
        if (alphaDivisor == 0) {
            alphaDivisor = 1;
        }
        Drawable drawable = rootView.getBackground();
        if (drawable instanceof ShapeDrawable) {
            ((ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof GradientDrawable) {
            ((GradientDrawable) drawable).setColor(color);
            // Alpha is applied only to GradientDrawable backgrounds; the other kinds keep their
            // own alpha.
            drawable.setAlpha(255 / alphaDivisor);
        } else if (drawable instanceof ColorDrawable) {
            ((ColorDrawable) drawable).setColor(color);
        } else {
            // With no recognised drawable, the background is replaced by a plain colour.
            rootView.setBackgroundColor(color);
        }
    }
}
