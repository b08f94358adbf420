/*
 * Pairs a title string with a link string; the constructor sets both, each has its own setter, and
 * the link's format is not checked.
 */
package com.cynoro.libraries.fusion;

public class contenido_urls {
    private String Titulo;
    private String Link;

    public contenido_urls(String Titulo, String Link) {
        this.Titulo = Titulo;
        this.Link = Link;
    }

    public void setTitulo(String Titulo) {
        this.Titulo = Titulo;
    }

    public String getTitulo() {
        return this.Titulo;
    }

    public void setLink(String Link) {
        this.Link = Link;
    }

    public String getLink() {
        return this.Link;
    }
}
