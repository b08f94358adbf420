/*
 * Immutable holder for a member's name, number, email and image URL, all Strings. Two getters
 * rename their fields: numero comes back from getPhone and url_imagen from getImageUrl.
 */
package com.cynoro.libraries.fusion;

public class Members_container {

    String nombre,numero,email,url_imagen;

    public Members_container(String nombre, String numero, String email, String url_imagen) {
        this.nombre = nombre;
        this.numero = numero;
        this.email = email;
        this.url_imagen = url_imagen;
    }

    public String getName()
    {
        return nombre;
    }

    public String getPhone()
    {
        return numero;
    }

    public String getEmail()
    {
        return email;
    }

    public String getImageUrl()
    {
        return url_imagen;
    }

}
