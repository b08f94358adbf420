package com.cynoro.libraries.fusion;

/**
 * Plain holder for one region of the settings list. error marks the single placeholder row that
 * shows the error text instead of a switch.
 */
public class Container_Regions {
    String id;
    String name;
    String status;
    boolean error;

    public Container_Regions(String id, String name, String status, boolean error)
    {
        this.id = id;
        this.name = name;
        this.status = status;
        this.error = error;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }

    public boolean getError()
    {
        return this.error;
    }
}
