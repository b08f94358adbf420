package com.cynoro.libraries.fusion;

/**
 * One phone contact: its display name and one phone number.
 */
public class ContactsList {
    String contactName;
    String phoneNumber;

    public ContactsList(String name, String phone)
    {
        this.contactName = name;
        this.phoneNumber = phone;
    }

    public String getContactName()
    {
        return this.contactName;
    }

    public String getPhoneNumber()
    {
        return this.phoneNumber;
    }
}
