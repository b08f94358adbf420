/*
 * Holds one business listing as a mutable record: the constructor fills every field in a single
 * call, and the setters and getters then read or overwrite single fields with no checks,
 * conversion or defaults. Several getter names differ from their field names, so callers have to
 * use the accessor names rather than the field names.
 */
package com.example.business.Comercios;

public class ListCategoria {

    private String id;
    private String imgURL;
    private String name;
    private String desc;
    private String webURL;
    private String phone;
    private String email;
    private String face;
    private String twit;
    private String pinterest;
    private String instagram;
    private String address1;
    private String address2;
    private String city;
    private String state;
    private String country;
    /**
     * Coordinates are kept as the strings they were given; nothing here parses or range-checks
     * them, so any numeric use has to convert them first.
     */
    private String latitude;
    private String longitude;
    private String zip;
    private String status;
    private String AddressDescr;
    private String updatedOn;
    private String pinImageUrl;
    private String Schedule;
    private String HoraIni;
    private String HoraFin;
    /**
     * These two fields have package access, so code in the same package can change them without
     * going through setMiles or setIsCategory.
     */
    Double miles;
    /**
     * Read back through isOrderByCategory() and written through setIsCategory; the class only
     * stores the flag and applies no ordering itself.
     */
    boolean isOrderByCategory;
    private  String CategoryName;
    /**
     * No setter exists for this field, so the value passed to the constructor is the only one it
     * ever holds.
     */
    private  String categoryID;
    private  String shareable;

    /**
     * Arguments are positional and nearly all are strings, so the order must match this list
     * exactly. Note that zip, addressDescr, updatedOn, status and pinimgUrl run in a different
     * order from the field declarations. Any argument may be null, and it is stored as null.
     */
    public ListCategoria(String id, String imgURL, String name, String desc, String webURL, String phone,
                         String email, String face, String twit, String pinterest, String instagram,
                         String address1, String address2, String city, String state, String country,
                         String latitude, String longitude, String zip, String addressDescr, String updatedOn, String status, String pinimgUrl,
                         String Schedule,String HoraIni, String HoraFin,  Double miles,
                         boolean isOrderByCategory, String CategoryName, String categoryID, String shareable) {

        this.id = id;
        this.imgURL = imgURL;
        this.name = name;
        this.desc = desc;
        this.webURL = webURL;
        this.phone = phone;
        this.email = email;
        this.face = face;
        this.twit = twit;
        this.pinterest = pinterest;
        this.instagram = instagram;
        this.address1 = address1;
        this.address2 = address2;
        this.city = city;
        this.state = state;
        this.country = country;
        this.latitude = latitude;
        this.longitude = longitude;
        this.zip = zip;
        this.status= status;
        this.AddressDescr = addressDescr;
        this.updatedOn = updatedOn;
        this.pinImageUrl = pinimgUrl;
        this.Schedule = Schedule;
        this.HoraIni = HoraIni;
        this.HoraFin = HoraFin;
        this.miles = miles;
        this.isOrderByCategory = isOrderByCategory;
        this.CategoryName = CategoryName;
        this.categoryID = categoryID;
        this.shareable = shareable;
    }
    /**
     * The value set here is returned by getSharebleUrl.
     */
    public void setShareable(String shareable) {
        this.shareable = shareable;
    }
    /**
     * Overwrites CategoryName, which getCategoryName returns. It leaves categoryID unchanged, so
     * the two can stop matching.
     */
    public void setcategory(String category) {
        this.CategoryName = category;
    }
    /**
     * Replaces the flag given to the constructor, which isOrderByCategory() then returns.
     */
    public void setIsCategory(boolean isOrderByCategory) {
        this.isOrderByCategory = isOrderByCategory;
    }
    public void setMiles(Double miles) {
        this.miles = miles;
    }
    public void setSchedule(String Schedule) {
        this.Schedule = Schedule;
    }
    public void setHoraInit(String HoraIni) {
        this.HoraIni = HoraIni;
    }
    public void setHoraFin(String HoraFin) {
        this.HoraFin = HoraFin;
    }
    public void setID(String id) {
        this.id = id;
    }
    /**
     * Returns whatever was last stored through the constructor or setID, including null.
     */
    public String getID() {
        return this.id;
    }

    /**
     * Writes updatedOn.
     */
    public void setUpdateTime(String updatedOn) {
        this.updatedOn = updatedOn;
    }

    /**
     * Returns the stored string exactly as it was set; it is not parsed as a time.
     */
    public String getUpdateTime() {
        return this.updatedOn;
    }

    public void setAddressDesc(String addressDesc) {
        this.AddressDescr = addressDesc;
    }

    public String getAddressDesc() {
        return this.AddressDescr;
    }

    public void setZip(String zip) {
        this.zip = zip;
    }

    /**
     * Returns the shareable field.
     */
    public String getSharebleUrl() {
        return this.shareable;
    }

    public String getZip() {
        return this.zip;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getStatus() {
        return this.status;
    }

    /**
     * This value is stored separately from imgURL, and each has its own setter and getter.
     */
    public void setPinImageUrl(String pinimgURL){
        this.pinImageUrl = pinimgURL;
    }
    public String getPinImageUrl(){
        return this.pinImageUrl;
    }

    public void setImgUrl(String imgurl){
        this.imgURL = imgurl;
    }
    public String getImgUrl(){
        return this.imgURL;
    }

    public void setName(String name){
        this.name = name;
    }
    public String getName(){
        return this.name;
    }

    public void setDesc(String desc){
        this.desc = desc;
    }
    public String getDesc(){
        return this.desc;
    }

    public void setWebUrl(String weburl){
        this.webURL = weburl;
    }
    public String getWebUrl(){
        return this.webURL;
    }

    public void setPhone(String phone){
        this.phone = phone;
    }
    public String getPhone(){
        return this.phone;
    }

    public void setEmail(String email){
        this.email = email;
    }
    public String getEmail(){
        return this.email;
    }

    public void setFace(String face){
        this.face = face;
    }
    public String getFace(){
        return this.face;
    }

    public void setTwitter(String twit){
        this.twit = twit;
    }
    public String getTwitter(){
        return this.twit;
    }

    public void setPinterest(String pinterest){
        this.pinterest = pinterest;
    }
    public String getPinterest(){
        return this.pinterest;
    }

    public void setInstagram(String inst){
        this.instagram = inst;
    }
    public String getInstagram(){
        return this.instagram;
    }

    /**
     * The address pair is exposed as setAddress/getAddress for address1 and
     * setAddress2/getAddress2 for address2.
     */
    public void setAddress(String add){
        this.address1 = add;
    }
    public String getAddress(){
        return this.address1;
    }

    public void setAddress2(String add){
        this.address2 = add;
    }
    public String getAddress2(){
        return this.address2;
    }

    public void setCity(String city){
        this.city = city;
    }
    public String getCity(){
        return this.city;
    }

    public void setState(String state){
        this.state = state;
    }
    public String getState(){
        return this.state;
    }

    public void setCountry(String country){
        this.country = country;
    }
    public String getCountry(){
        return this.country;
    }

    /**
     * Setting latitude does not touch miles; the stored distance stays as it was until setMiles is
     * called.
     */
    public void setLatitude(String latitude){
        this.latitude = latitude;
    }
    public String getLatitude(){
        return this.latitude;
    }

    public void setLongitude(String longitude){
        this.longitude = longitude;
    }
    public String getLongitude(){
        return this.longitude;
    }

    public String getSchedule () { return this.Schedule; }
    public String getHoraInit () { return this.HoraIni; }
    public String getHoraFin () { return this.HoraFin; }
    /**
     * Returns the boxed Double as stored, so it is null when the constructor or setMiles was given
     * null.
     */
    public Double getMiles () { return this.miles; }
    /**
     * Boolean accessor for the isOrderByCategory field; a primitive, so it is false unless set
     * otherwise.
     */
    public boolean isOrderByCategory () { return this.isOrderByCategory; }
    public String getCategoryName () { return this.CategoryName; }
    /**
     * Always the value passed to the constructor, since nothing else in this class writes
     * categoryID.
     */
    public String getCategoryID () { return this.categoryID; }
}
