/*
 * Keeps coordinates as boxed Double but returns double, so reading a point built with a null
 * coordinate throws NullPointerException.
 */
package com.example.business.mapaNegocio;

/**
 * A named point on the map.
 */
public class DatosPosicion {
    Double lat;
    Double lng;
    String nombre;

    public DatosPosicion(Double lat, Double lng, String nombre)
    {
        this.lat = lat;
        this.lng = lng;
        this.nombre = nombre;
    }

    public double getLat()
    {
        return this.lat;
    }

    public double getLng()
    {
        return this.lng;
    }

    public String getNombre()
    {
        return this.nombre;
    }
}
