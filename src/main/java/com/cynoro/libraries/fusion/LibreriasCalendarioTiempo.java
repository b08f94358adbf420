package com.cynoro.libraries.fusion;

import java.util.Calendar;

public class LibreriasCalendarioTiempo {

    /**
     * cal.set changes only year, month and day, so the returned millis keep the current time of
     * day.
     */
    public static long GetFechaActual()
    {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        cal.set(year, month, day);
        return cal.getTimeInMillis();
    }

    /**
     * Calendar.MONTH is zero-based, hence the +1. Parts are not zero-padded, so the fifth of March
     * comes out as year-3-5.
     */
    public static String GetFechaActualC()
    {
        Calendar cal = Calendar.getInstance();
        int day = cal.get(Calendar.DAY_OF_MONTH);
        int month = cal.get(Calendar.MONTH);
        int year = cal.get(Calendar.YEAR);
        int hr = cal.get(Calendar.HOUR_OF_DAY);
        int min = cal.get(Calendar.MINUTE);
        return year + "-" + (month + 1) + "-" + day;
    }

    /**
     * Expects "year-month-day" with three numeric parts, the month counted from 1 as
     * GetFechaActualC writes it. Fewer parts throw
     * ArrayIndexOutOfBoundsException and non-digits throw NumberFormatException. The current time
     * of day is kept.
     */
    public static long GetFechaBD(String FechaCad)
    {
        Calendar cal = Calendar.getInstance();
        String[] Bloques= FechaCad.split("-");
        cal.set(Integer.parseInt(Bloques[0]), Integer.parseInt(Bloques[1]) - 1, Integer.parseInt(Bloques[2]));
        return cal.getTimeInMillis();
    }

}
