/*
 * Converts time ranges between 24-hour and 12-hour text, using the es-ES locale for the AM/PM
 * markers. De24a12 reads the first and third space-separated tokens of its input. De12a24 splits
 * its input on '-' and returns a two-element array of 24-hour times.
 */
package com.cynoro.libraries.fusion;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Cambiar24a12hrs {
    public static String De24a12(String hora)
    {
        // For "14:30 - 18:00" the tokens are "14:30", "-" and "18:00", and 14:30 becomes 02:30
        // followed by the locale's PM marker. Fewer than three tokens throws
        // ArrayIndexOutOfBoundsException, which the catch below does not handle.
        String[] cadena= hora.split(" ");

        try {

            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", new Locale("es", "ES"));
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
            Date inicio = df.parse(cadena[0]);
            String horaI=sdf.format(inicio);
            Date fin = df.parse(cadena[2]);
            String horaF=sdf.format(fin);
            hora = horaI+" - "+horaF;

        } catch (ParseException ex) {
            // On a parse failure the input is returned unchanged.
            ex.printStackTrace();
        }
        return hora;
    }
    public static String[] De12a24(String hora) {
        String[] array = new String[2];
        // Only the first two pieces are used. Input without '-' has no second piece and throws
        // ArrayIndexOutOfBoundsException outside the ParseException handler.
        String[] separar = hora.split("-");
        try {

            // The a field is matched against the es-ES locale's AM/PM strings, so the input must
            // use that locale's markers.
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm a", new Locale("es", "ES"));
            SimpleDateFormat df = new SimpleDateFormat("HH:mm", new Locale("es", "ES"));
            Date inicio = sdf.parse(separar[0]);
            array[0]= df.format(inicio);
            Date fin = sdf.parse(separar[1]);
            array[1]= df.format(fin);
            System.out.println("hora Convertida : " + inicio.toString() + " " + fin.toString());
        } catch (ParseException ex) {
            // Any parse failure sets both entries to null, so callers always get a two-element
            // array and must check it for null.
            array[0]=null;
            array[1]=null;

        }
        return array;
    }
}
