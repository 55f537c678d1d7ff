/*
 * Converts between Date and fixed text patterns. Each method builds a new SimpleDateFormat per
 * call in the device's default time zone, except getTimestamp, which reads a UTC calendar and pads
 * fields by hand. The parsers catch every exception, print it and return null, so callers must
 * check the result for null rather than catch.
 */
package br.dorsavan.dorsavan.utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DateUtils {

    /**
     * Formato do Sistema de definir o UTC
     *
     * @return A data com o formato de UTC
     */
    public static String getTimestamp() {
        // Calendar.MONTH counts from zero, hence the +1; each field under 10 gets a leading "0",
        // so month 3 becomes "03" and second 7 becomes "07", while the year is used unpadded.
        String fs = "0";
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));

        String mes = String.valueOf((cal.get(Calendar.MONTH) + 1));
        String dia = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        String hora = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        String min = String.valueOf(cal.get(Calendar.MINUTE));
        String seg = String.valueOf(cal.get(Calendar.SECOND));

        if (mes.length() == 1) {
            mes = fs + mes;
        }
        if (dia.length() == 1) {
            dia = fs + dia;
        }
        if (hora.length() == 1) {
            hora = fs + hora;
        }
        if (min.length() == 1) {
            min = fs + min;
        }
        if (seg.length() == 1) {
            seg = fs + seg;
        }

        String date = cal.get(Calendar.YEAR) + "-" + mes + "-" + dia + "T"
                + hora + ":" + min + ":" + seg + "Z";

        return date;
    }

    /**
     * Converte string em data
     */
    public static Date dateFromString(String dateString) {
        // Null or empty input returns null without attempting a parse.
        if (dateString != null && dateString.length() != 0) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            // The full date-time pattern is tried first; a date-only yyyy-MM-dd string fails it
            // and is parsed by the fallback, giving midnight of that day.
            try {
                Date date = sdf.parse(dateString);
                return date;
            } catch (Exception e) {
                // tenta novamente apenas com a data
                try {
                    sdf = new SimpleDateFormat("yyyy-MM-dd");
                    return sdf.parse(dateString);
                } catch (Exception dd) {
                    dd.printStackTrace();
                    return null;
                }
            }

        } else {
            return null;
        }
    }

    /**
     * Same two-step fallback with day-first, slash-separated patterns, but without the null or
     * empty guard; any exception from either attempt still ends in null.
     */
    public static Date dateFromStringOK(String dateString) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

        try {
            Date date = sdf.parse(dateString);
            return date;
        } catch (Exception e) {
            // tenta novamente apenas com a data
            try {
                sdf = new SimpleDateFormat("dd/MM/yyyy");
                return sdf.parse(dateString);
            } catch (Exception dd) {
                dd.printStackTrace();
                return null;
            }
        }
    }

    /**
     * Only time fields are parsed, so the date part of the result is the formatter's default epoch
     * day, not today.
     */
    public static Date dateFromHourString(String hourString) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        try {
            Date date = sdf.parse(hourString);
            return date;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Recebe uma data e converte em uma sting com o formato dd/MM/yyyy
     */
    public static String stringFromDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        return sdf.format(date);

    }

    /**
     * Recebe uma data e converte em uma sting com o formato dd/MM
     */
    public static String stringFromGameDate(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM");

        return sdf.format(date);

    }

    /**
     * Recebe uma data e converte em uma sting com o formato dd/MM/yyyy 'às' HH:mm
     */
    public static String stringFromDateWithHour(Date date) {
        // The quoted 'às' is literal text rather than pattern letters, giving dd/MM/yyyy às HH:mm.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy 'às' HH:mm");

        return sdf.format(date);
    }

    public static String stringFromHour(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");

        return sdf.format(date);
    }

    public static String stringFromDateWithHourNormal(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");

        return sdf.format(date);
    }

    public static String dateForMixPanel(Date date) {
        // No zone suffix: the result is local time, unlike the UTC string from getTimestamp.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        return sdf.format(date);
    }


    public static String fullStringFromDate(Date date) {
        // Same pattern as the first attempt in dateFromString, so its output parses back through
        // that method.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        return sdf.format(date);
    }


}
