/*
 * Immutable holder for one envoy invite, set once through the constructor and read through
 * getters, with no setters. Every value is kept as a String, including the counts invitesTotal and
 * invitesUsed and the dates expiresOn and updatedOn, so callers must parse them before comparing
 * or doing arithmetic. The error flag is stored and returned unchanged for callers to test.
 */
package com.cynoro.libraries.fusion;

public class Container_EnvoyInvites {

    String id, title, description, imageUrl, qrImageUrl, expiresOn, invitesTotal, invitesUsed, shareableUrl, envoyFullName, updatedOn;
    boolean error;


    public Container_EnvoyInvites(String id, String title, String description, String imageUrl, String qrImageUrl, String expiresOn, String invitesTotal, String invitesUsed, String shareableUrl, String envoyFullName, String updatedOn, boolean error) {
        this.id = id;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.qrImageUrl = qrImageUrl;
        this.expiresOn = expiresOn;
        this.invitesTotal = invitesTotal;
        this.invitesUsed = invitesUsed;
        this.shareableUrl = shareableUrl;
        this.envoyFullName = envoyFullName;
        this.updatedOn = updatedOn;
        this.error = error;
    }

    public boolean getError(){return this.error;};
    public String getID(){return this.id;};
    public String getTitle(){return this.title;};
    public String getDescription(){return this.description;};
    /**
     * getImage and getQRImage return the address strings imageUrl and qrImageUrl, not loaded
     * images, and getID returns id.
     */
    public String getImage(){return this.imageUrl;};
    public String getQRImage(){return this.qrImageUrl;};

    public String getExpiresOn(){return this.expiresOn;};
    public String getInvitesTotal() {return this.invitesTotal; }
    public String getInvitesUsed() {return this.invitesUsed; }
    public String getShareableUrl() {return this.shareableUrl; }
    public String getEnvoyFullName() {return this.envoyFullName; }
    public String getUpdatedOn() {return this.updatedOn; }
}
