/*
 * Holds one phone number together with the contact id and display name found for it, filled
 * through setters and read back through the id and name getters.
 */
package com.melveto.galaxycallrecorder.dao;

/**
 * Contact found for one phone number, kept in Record's contact cache.
 */
public class CachedRecordParts {
    private String phoneNumber;
    private int contactId;
    private String displayName;

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public int getContactId() {
        return contactId;
    }

    public void setContactId(int contactId) {
        this.contactId = contactId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}
