/*
 * Holds one logged error as an ORMLite-mapped row and converts it to and from Android
 * ContentValues. A row is built in one of two ways: from a message plus an optional exception,
 * with the stack trace flattened to text, or from a ContentValues map. getContentValues writes the
 * same keys that the ContentValues constructor reads back.
 */
package com.melveto.galaxycallrecorder.dao;

import android.content.ContentValues;

import com.j256.ormlite.field.DatabaseField;

public class ErrorDao {
    /**
     * Generated by the database on insert, so an object built from a message keeps 0 here until it
     * is stored.
     */
    @DatabaseField(allowGeneratedIdInsert = true, generatedId = true, index = true, columnName = "ID")
    private int id;

    @DatabaseField(canBeNull = false, columnName = "ErrorId")
    private int errorId;

    @DatabaseField(canBeNull = false, columnName = "Message")
    private String message;

    @DatabaseField(canBeNull = false, columnName = "ErrorClassName")
    private String errorClassName;

    @DatabaseField(canBeNull = false, columnName = "StackTrace")
    private String stackTrace;

    public ErrorDao() {
    }

    public ErrorDao(String message, Exception ex) {
        // The exception's hash is used when there is one, otherwise the message's hash, so a null
        // exception needs a non-null message.
        setErrorId(ex != null ? ex.hashCode() : message.hashCode());
        setMessage(message != null ? message : "");

        if (ex != null) {
            setErrorClassName(ex.getClass().getName());

            // Only the frames are kept, each on its own line ending in CRLF; the exception's own
            // message and cause are not written.
            StringBuilder sb = new StringBuilder();
            for (StackTraceElement elem : ex.getStackTrace()) {
                sb.append(elem.toString());
                sb.append("\r\n");
            }

            setStackTrace(sb.toString());
        } else {
            // Empty strings rather than null because both columns are declared canBeNull = false.
            setErrorClassName("");
            setStackTrace("");
        }
    }

    public ErrorDao(ContentValues cv) {
        // Id is optional, so a map for a row not yet stored can omit it and id stays 0; the other
        // four keys are read unconditionally.
        if (cv.containsKey("Id")) {
            id = cv.getAsInteger("Id");
        }

        setErrorId(cv.getAsInteger("ErrorId"));
        setMessage(cv.getAsString("Message"));
        setErrorClassName(cv.getAsString("ErrorClassName"));
        setStackTrace(cv.getAsString("StackTrace"));
    }

    public String getErrorClassName() {
        return errorClassName;
    }

    public int getErrorId() {
        return errorId;
    }

    public int getId() {
        return id;
    }

    public String getMessage() {
        return message;
    }

    public String getStackTrace() {
        return stackTrace;
    }

    public void setErrorClassName(String errorClassName) {
        this.errorClassName = errorClassName;
    }

    public void setErrorId(int errorId) {
        this.errorId = errorId;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setStackTrace(String stackTrace) {
        this.stackTrace = stackTrace;
    }

    public ContentValues getContentValues() {
        ContentValues cv = new ContentValues();

        cv.put("Id", getId());
        cv.put("ErrorId", getErrorId());
        cv.put("Message", getMessage());
        cv.put("ErrorClassName", getErrorClassName());
        cv.put("StackTrace", getStackTrace());

        return cv;
    }
}
