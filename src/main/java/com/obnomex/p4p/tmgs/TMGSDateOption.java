/*
 * Turns a comma-separated list of date-range codes into option objects, each of which yields a
 * label and a start and end date for a search filter. parseOptions maps each code to a TYPE plus a
 * count. Relative ranges are computed from TMGSManager's current timestamp, cut to the start of
 * the day. The all-dates option instead returns the min and max dates given at parse time. Codes
 * that cannot be parsed are dropped one by one instead of failing the whole list.
 */
package com.obnomex.p4p.tmgs;

import android.content.Context;

import com.obnomex.p4plib.R;
import com.obnomex.util.DateUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Option string format, comma separated:
 * - 0 = alle
 * - 0d = heute,
 * - 1d = gestern,
 * - 3d = letzte 3 tage
 * - 1w = 7 tage,
 * - 3w = bis 3 wochen
 * - 1m = letzter monat,
 * - 3m= letzte 3 monate,
 * - 6m = letzte 6 monate
 * - 12m= letzte 12 monate
 * - 1y= letztes jahr
 * - 3y = 3 jahre
 * - 5y = 5 jahre
 */
public class TMGSDateOption {
    public static final boolean DBG = false;

    /**
     * XDAYS through XYEARS carry their count in mNum; the other types are stored with 0 and ignore
     * it.
     */
    public  enum TYPE{
        ALL_VALID_DATES,  //all valid dates supported by TMGS service
        TODAY,
        YESTERDAY,
        XDAYS,//x days
        XWEEKS,//x weeks (with x able to be 1)
        XMONTHS,//x months (with x able to be 1)
        XYEARS//x years (with x able to be 1)
    }

    protected TYPE mType;
    protected int mNum;

    protected Date mMinSearchDate, mMaxSearchDate;

    protected TMGSDateOption(TYPE type, int num, Date minSearchDate, Date maxSearchDate){
        mType = type;
        mNum = num;
        mMinSearchDate = minSearchDate;
        mMaxSearchDate = maxSearchDate;
    }

    /**
     * The result keeps the input order. The exact codes 0, 0d and 1d are checked before the suffix
     * rules, so 1d means yesterday while 2d becomes XDAYS with 2. Each suffix case cuts off the
     * last character and parses the rest. A bad count such as "xd" throws inside its own try, so
     * only that entry is skipped. A null string makes split throw into the outer catch, which
     * returns an empty list. Codes with any other ending are ignored.
     */
    public static List<TMGSDateOption> parseOptions(String optionsString, Date minSearchDate, Date maxSearchDate){
        List<TMGSDateOption> ret = new ArrayList<TMGSDateOption>();

        try {
            String[] split = optionsString.split(",");

            for (int i = 0; i < split.length; i++) {
                String snum = null;
                String option = split[i];
                if(option.equals("0")){
                    //alle option
                    ret.add(new TMGSDateOption(TYPE.ALL_VALID_DATES, 0, minSearchDate, maxSearchDate));
                }else if(option.equals("0d")){
                    //heute
                    ret.add(new TMGSDateOption(TYPE.TODAY, 0, minSearchDate, maxSearchDate));
                }else if(option.equals("1d")){
                    //gestern
                    ret.add(new TMGSDateOption(TYPE.YESTERDAY, 0, minSearchDate, maxSearchDate));
                }else if (option.endsWith("d")) {
                    try {
                        // letzte x tage
                        snum = option.substring(0, option.length() - 1);
                        ret.add(new TMGSDateOption(TYPE.XDAYS, Integer.parseInt(snum), minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                }else if (option.endsWith("w")) {
                    try {
                        // letzte x wochen
                        snum = option.substring(0, option.length() - 1);
                        ret.add(new TMGSDateOption(TYPE.XWEEKS, Integer.parseInt(snum), minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                }else if (option.endsWith("m")) {
                    try {
                        // letzte x monate
                        snum = option.substring(0, option.length() - 1);
                        ret.add(new TMGSDateOption(TYPE.XMONTHS, Integer.parseInt(snum), minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                }else if (option.endsWith("y")) {
                    try {
                        // letzte x jahre
                        snum = option.substring(0, option.length() - 1);
                        ret.add(new TMGSDateOption(TYPE.XYEARS, Integer.parseInt(snum), minSearchDate, maxSearchDate));
                    } catch (Throwable t) {
                    }
                }
            }
        }catch(Throwable ex){
        }
        return ret;
    }

    /**
     * End of the range: the given max date for all dates, the start of today for today and every
     * counted range, and the start of yesterday for yesterday.
     */
    public Date getEndDate(){
        switch (mType){
            case ALL_VALID_DATES:{
                return mMaxSearchDate;
            }
            case TODAY :
            case XWEEKS:
            case XMONTHS:
            case XYEARS:
            case XDAYS:{
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
            }
            case YESTERDAY: {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(c);
                c.add(Calendar.DAY_OF_YEAR, -1);
                DateUtils.normalizeToDayStart(c);
                return c.getTime();
            }
        }
        return mMaxSearchDate;
    }

    /**
     * Weeks, months and years use a separate singular string when the count is 1, whereas days
     * always use the counted format. A type not listed gives an empty string.
     */
    public String getOptionText(Context ctx){
        switch (mType){
            case ALL_VALID_DATES:
                return ctx.getString(R.string.p4p_tmgs_date_opt_all);
            case TODAY:
                return ctx.getString(R.string.p4p_tmgs_date_opt_today);
            case YESTERDAY:
                return ctx.getString(R.string.p4p_tmgs_date_opt_yesterday);
            case XDAYS:
                return ctx.getString(R.string.p4p_tmgs_date_opt_xdays,mNum);
            case XWEEKS:
                if(mNum == 1)
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1week);
                else
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xweeks, mNum);
            case XMONTHS:
                if(mNum == 1)
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1month);
                else
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xmonths, mNum);
            case XYEARS:
                if(mNum == 1)
                    return ctx.getString(R.string.p4p_tmgs_date_opt_1year);
                else
                    return ctx.getString(R.string.p4p_tmgs_date_opt_xyears, mNum);
        }
        return "";
    }

    /**
     * Start of the range, counted back from the start of today, except that all dates uses the
     * given min date.
     */
    public Date getStartDate(){
        switch(mType){
            case ALL_VALID_DATES:
                return mMinSearchDate;
            case TODAY:{
                return DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
            }
            case YESTERDAY:{
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(c);
                c.add(Calendar.DAY_OF_YEAR,-1);

                return c.getTime();
            }
            case XDAYS: {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(TMGSManager.get().getTimestampMillis());
                DateUtils.normalizeToDayStart(c);
                // Steps back mNum-1 days so that today counts as one of the days. For 3d on the
                // 10th, the range starts at 00:00 on the 8th.
                c.add(Calendar.DAY_OF_YEAR, 1-mNum);

                return c.getTime();
            }
            case XWEEKS:{
                Date ten_years_ago_day = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar c = Calendar.getInstance();
                c.setTime(ten_years_ago_day);
                c.add(Calendar.WEEK_OF_YEAR, -mNum);

                return c.getTime();
            }
            case XMONTHS:{
                Date ten_years_ago_day = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar c = Calendar.getInstance();
                c.setTime(ten_years_ago_day);
                // Steps back the full count. Calendar clamps to the last valid day, so 1m taken on
                // 31 March starts on 28 or 29 February.
                c.add(Calendar.MONTH, -mNum);
                return c.getTime();
            }
            case XYEARS:{
                Date ten_years_ago_day = DateUtils.normalizeToDayStart(new Date(TMGSManager.get().getTimestampMillis()));
                Calendar c = Calendar.getInstance();
                c.setTime(ten_years_ago_day);
                c.add(Calendar.YEAR, -mNum);
                return c.getTime();
            }
        }
        return mMinSearchDate;
    }
}
