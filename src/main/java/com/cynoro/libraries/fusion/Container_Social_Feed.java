/*
 * Mutable holder for one social-feed post: seven String fields and an int type, all filled by the
 * constructor and each replaceable through its own setter. The type number has no meaning defined
 * in this class; callers decide what each value selects.
 */
package com.cynoro.libraries.fusion;

public class Container_Social_Feed {

    String id_post,name_page, url_image_profile, date_post, text, post_media_url,link_post;
    int type;


    public Container_Social_Feed(String id_post ,String name_page, String url_image_profile, String date_post, String text, String post_media_url, String link_post, int type)
    {
        this.id_post = id_post;
        this.name_page = name_page;
        this.url_image_profile = url_image_profile;
        this.date_post = date_post;
        this.text = text;
        this.post_media_url = post_media_url;
        this.link_post = link_post;
        this.type = type;

    }

    /**
     * Setter and getter names do not match pairwise: setID pairs with getIdPost, setName with
     * getName, setTextPost with getText, setPost_media with getPostMediaUrl and setDate with
     * getDate.
     */
    public void setID(String id_post){this.id_post = id_post;}
    public void setName( String name_page){this.name_page = name_page;}
    public void setUrlImageProfile(String url_image_profile){this.url_image_profile = url_image_profile;}
    public void setDate(String date_post){this.date_post = date_post;}
    public void setTextPost(String text){this.text = text;}
    public void setPost_media(String post_media_url){this.post_media_url = post_media_url;}
    public void setLinkPost(String link_post){this.link_post = link_post;}
    public void setType(int type){this.type = type;}

    public String getIdPost(){return this.id_post;}
    public String getName(){return this.name_page;}
    public String getUrlImageProfile(){return this.url_image_profile;}
    public String getDate(){return this.date_post;}
    public String getText(){return this.text;}
    public String getPostMediaUrl(){return this.post_media_url;}
    public String getLinkPost(){return this.link_post;}
    public int getType(){return this.type;}
}
