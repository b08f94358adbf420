package com.cynoro.libraries.fusion;

/**
 * Stand-in for the feeds of outside social networks (Twitter, Facebook, Instagram), which cannot
 * be reached here. Every feed answers empty, in the JSON shape Social parses: a JSON array for
 * Twitter and an object with an empty "data" array for Facebook and Instagram.
 */
public class SocialResponses {

    public SocialResponses()
    {
    }

    public String getTwitterStream()
    {
        return "[]";
    }

    public String getFacebookFeed()
    {
        return "{\"data\":[]}";
    }

    public String getInstagramFeed()
    {
        return "{\"data\":[]}";
    }

    /**
     * No picture can be looked up, so the answer is always "".
     */
    public String getUrlImagenFacebook(String token, String objectId)
    {
        return "";
    }
}
