package kd.bos.servicehelper.inte;

/** Host stand-in (Kingdee Cosmic platform): the user's regional settings (every user: yyyy-MM-dd). */
public class InteServiceHelper {
    public static String getDateFormat(long userId) {
        return "yyyy-MM-dd";
    }
}
