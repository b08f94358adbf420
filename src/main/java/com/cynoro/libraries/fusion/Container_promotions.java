/*
 * Mutable holder for one promotion. Every field except error and millas is a String, including
 * dates, limits and flags such as CanShare and MaxRedem, so callers must parse them. Each field
 * has its own setter and getter, which act independently: nothing keeps related values such as
 * Starts and Ends, or DisplayAfter and DisplayUntil, consistent with each other.
 */
package com.cynoro.libraries.fusion;

public class Container_promotions {

    String id, title,desc, imageUrl, DisplayAfter,DisplayUntil,CouponCode,ShareableCoupon,CanShare,MaxRedem,Starts,Ends,Regions,Stores,Status,updated;
    boolean error;
    /**
     * millas is a boxed Double and may be null, and getMillas returns it as is, so a caller that
     * unboxes it to double throws NullPointerException.
     */
    Double millas;


    /**
     * Arguments are positional and almost all Strings, so swapping two of them, for instance
     * DisplayAfter and Starts, still compiles and silently stores the wrong values; this parameter
     * order is the only guide.
     */
    public Container_promotions(String id, String title, String desc, String imageUrl, String DisplayAfter,String DisplayUntil,String CouponCode,String shareableCoupon,String CanShare,String MaxRedem,String Starts,String Ends,String Regions,String Stores,String Status,String updated, boolean error,Double millas)
    {
        this.id = id;
        this.title = title;
        this.desc = desc;
        this.imageUrl = imageUrl;
        this.DisplayAfter = DisplayAfter;
        this.DisplayUntil = DisplayUntil;
        this.CouponCode = CouponCode;
        this.ShareableCoupon = shareableCoupon;
        this.CanShare = CanShare;
        this.MaxRedem = MaxRedem;
        this.Starts = Starts;
        this.Ends = Ends;
        this.Regions = Regions;
        this.Stores = Stores;
        this.Status = Status;
        this.updated = updated;
        this.error = error;
        this.millas = millas;
    }

    /**
     * Several accessors use names that differ from their fields: setCoupon and getCoupon for
     * CouponCode, setMaxRedemp and getMaxRedemptions for MaxRedem, setDescription and getDesc for
     * desc, and getUpdatedOn for updated.
     */
    public void setMillas(Double mil){this.millas = mil;}
    public Double getMillas(){return this.millas;}
    public void setError(boolean error){this.error = error;}
    public void setID(String id){this.id = id;}
    public void setTitle( String title){this.title = title;}
    public void setDescription(String desc){this.desc = desc;}
    public void setImageUrl(String imageUrl){this.imageUrl = imageUrl;}
    public void setDisplayAfter(String DisplayAfter){this.DisplayAfter = DisplayAfter;}
    public void setDisplayUntil(String DisplayUntil){this.DisplayUntil = DisplayUntil;}
    public void setCoupon(String CouponCode){this.CouponCode = CouponCode;}
    public void setShareableCoupon(String ShareableCoupon){this.ShareableCoupon = ShareableCoupon;}
    public void setCanShare(String CanShare){this.CanShare = CanShare;}
    public void setMaxRedemp(String MaxRedem){this.MaxRedem = MaxRedem;}
    public void setStarts(String Starts){this.Starts = Starts;}
    public void setEnds(String Ends){this.Ends = Ends;}
    public void setRegions(String Regions){this.Regions = Regions;}
    public void setStores(String Stores){this.Stores = Stores;}
    public void setStatus(String Status){this.Status = Status;}
    public void setUpdated(String updated){this.updated = updated;}

    public String getID(){return this.id;}
    public String getTitle(){return this.title;}
    public String getDesc(){return this.desc;}
    public String getImageUrl(){return this.imageUrl;}
    public String getDisplayAfter(){return this.DisplayAfter;}
    public String getDisplayUntil(){return this.DisplayUntil;}
    public String getCoupon(){return this.CouponCode;}
    public String getShareableCoupon(){return this.ShareableCoupon;}
    public String getCanShare(){return this.CanShare;}
    public String getMaxRedemptions(){return this.MaxRedem;}
    public String getStarts(){return this.Starts;}
    public String getEnds(){return this.Ends;}
    public String getRegions(){return this.Regions;}
    public String getStores(){return this.Stores;}
    public String getStatus(){return this.Status;}
    public String getUpdatedOn(){return this.updated;}
    public boolean getError(){return this.error;}

}
