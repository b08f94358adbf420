package com.cynoro.libraries.fusion;

/**
 * Plain holder for one store category: its id (TablaDatosCategory.ID) and its name.
 */
public class Container_category_store {
    String id;
    String name;

    public Container_category_store(String id, String name)
    {
        this.id = id;
        this.name = name;
    }

    public String getId()
    {
        return this.id;
    }

    public String getName()
    {
        return this.name;
    }
}
