/*
 * Holder for one redeem card. Every value, amounts and dates included, is a String kept as given,
 * so callers must parse them; only amountUsed can change after construction.
 */
package com.cynoro.libraries.fusion;

public class RedeemCards_Container {

    String code,scanCode, type,amountTotal, amountUsed,shareableUrl,expiresOn,createdOn,updatedOn,status;

    public RedeemCards_Container(String code, String scanCode,String type ,String amountTotal, String amountUsed,String shareableUrl, String expiresOn, String createdOn, String updatedOn,String status)
    {
        this.code = code;
        this.scanCode = scanCode;
        this.type = type;
        this.amountTotal = amountTotal;
        this.amountUsed = amountUsed;
        this.shareableUrl = shareableUrl;
        this.expiresOn = expiresOn;
        this.createdOn = createdOn;
        this.updatedOn = updatedOn;
        this.status = status;
    }

    public String getStatus(){return  this.status;}
    public String getCode(){return  this.code;}
    public String getScanCode(){return this.scanCode;}
    public String getType(){return this.type;}
    public String getAmountTotal(){return this.amountTotal;}
    public String getAmountUsed(){return this.amountUsed;}
    public String getShareableUrl(){return this.shareableUrl;}
    public String getExpiresOn(){return this.expiresOn;}
    public String getCreatedOn(){return this.createdOn;}
    /**
     * Returns updatedOn despite the shorter name.
     */
    public String getUpdated(){return this.updatedOn;}

    /**
     * There is no separate balance field: setBalance overwrites amountUsed, so the value passed
     * here is what getAmountUsed returns afterwards.
     */
    public void setBalance(String balance){this.amountUsed = balance;}
}
