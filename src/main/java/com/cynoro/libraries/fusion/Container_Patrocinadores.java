/*
 * Immutable pair of a section label and an image URL string, read back through two getters.
 */
package com.cynoro.libraries.fusion;

public class Container_Patrocinadores {

    String section,imageURL;

    public Container_Patrocinadores(String section, String imageURL) {
        this.section = section;
        this.imageURL = imageURL;
    }

    public String getSection() {
        return section;
    }

    public String getImageURL() {
        return imageURL;
    }
}
