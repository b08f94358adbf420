/*
 * Wraps one Context passed in at construction and hands it back unchanged from getContexto.
 */
package com.cynoro.libraries.fusion;

import android.content.Context;

public class MiContexto {

    private Context context;

    public MiContexto(Context context)
    {
        this.context = context;
    }

    public  Context getContexto()
    {
        return context;
    }
}
