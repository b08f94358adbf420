/*
 * Holds one map location as plain strings: a title, latitude, longitude, an app title and a pin
 * URL. Coordinates are stored as text and are not parsed here, so callers convert them before
 * using them as numbers.
 */
package com.cynoro.libraries.fusion;

public class container_locations {
    private String Titulo;
    private String latitude;
    private String longitude;
    private String TitleApp;
    private String pinUrl;

    /**
     * The last parameter, pin, is stored in pinUrl, and getPinUrl later returns it.
     */
    public container_locations(String Titulo, String latitude, String longitude, String TitleApp, String pin) {
        this.Titulo = Titulo;
        this.latitude = latitude;
        this.longitude = longitude;
        this.TitleApp = TitleApp;
        this.pinUrl = pin;
    }

    public void setPin(String pinUrl) {
        this.pinUrl = pinUrl;
    }

    public void setTitleApp(String TitleApp) {
        this.TitleApp = TitleApp;
    }

    public String getTitleApp() {
        return TitleApp;
    }

    public void setLong(String longitude) {
        this.longitude = longitude;
    }

    public void setLat(String latitude) {
        this.latitude = latitude;
    }

    public String getLong() {
        return this.longitude;
    }

    public String getLat() {
        return this.latitude;
    }

    public void setTitulo(String Titulo) {
        this.Titulo = Titulo;
    }

    /**
     * Returns the value stored in Titulo.
     */
    public String getText() {
        return this.Titulo;
    }

    public String getPinUrl() {
        return this.pinUrl;
    }
}
