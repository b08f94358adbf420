/*
 * Holds one product record in which every field, price and date included, is kept as a String, so
 * no value is parsed or validated here. There are two constructors. Only the longer one takes the
 * featured flag and the redeem-points text. Those two fields and the shareable URL have getters
 * but no setters, so nothing after construction changes them.
 */
package com.cynoro.libraries.fusion;

public class contenido_products {
    private String product_name;
    private String link_image;
    private String price;
    private String description;
    private String id;
    private String more_info;
    private String price_type;
    private String date;
    private String status;
    private String shareableUrl;
    private String IsFeature;
    private String RedeemPoints;

    /**
     * Stores IsFeatured and redeemString exactly as given, so a null argument stays null here,
     * unlike in the shorter constructor.
     */
    public contenido_products(String product_name, String link_image, String price, String description, String id, String more_info, String price_type, String date, String status, String shareableUrl, String IsFeatured, String redeemString) {
        this.product_name = product_name;
        this.link_image = link_image;
        this.price = price;
        this.description = description;
        this.id = id;
        this.more_info = more_info;
        this.price_type = price_type;
        this.date = date;
        this.status = status;
        this.shareableUrl = shareableUrl;
        this.IsFeature = IsFeatured;
        this.RedeemPoints = redeemString;
    }

    /**
     * Sets IsFeature and RedeemPoints to the empty string, so getIsFeature and getRedeemPoints
     * return "" rather than null for products built this way.
     */
    public contenido_products(String product_name, String link_image, String price, String description, String id, String more_info, String price_type, String date, String status, String shareableUrl) {
        this.product_name = product_name;
        this.link_image = link_image;
        this.price = price;
        this.description = description;
        this.id = id;
        this.more_info = more_info;
        this.price_type = price_type;
        this.date = date;
        this.status = status;
        this.shareableUrl = shareableUrl;
        this.IsFeature = "";
        this.RedeemPoints="";
    }

    public String getShareableUrl() { return this.shareableUrl; }

    public String getIsFeature() { return this.IsFeature; }

    public String getRedeemPoints() { return this.RedeemPoints;}

    public void set_more_info(String more_info) {
        this.more_info = more_info;
    }

    public void setPriceType(String price_type) {
        this.price_type = price_type;
    }

    /**
     * Writes the date field, which getUpdatedOn returns.
     */
    public void setOnUpdate(String date) {
        this.date = date;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * Pairs with getID_producto; both use the id field.
     */
    public void setID_product(String id) {
        this.id = id;
    }

    public String getID_producto() {
        return this.id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return this.description;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    /**
     * Returns the price text exactly as stored, without number formatting; the price type lives in
     * a separate field that getPriceType reads.
     */
    public String getPrice() {
        return this.price;
    }

    public void setLinkImage(String link_image) {
        this.link_image = link_image;
    }

    public String getLinkImage() {
        return this.link_image;
    }

    public void setProductName(String product_name) {
        this.product_name = product_name;
    }

    public String getProductName() {
        return product_name;
    }

    public String getPriceType() {
        return this.price_type;
    }

    public String getMoreInfo() {
        return this.more_info;
    }

    public String getUpdatedOn() {
        return this.date;
    }

    public String getStatus() {
        return this.status;
    }
}
