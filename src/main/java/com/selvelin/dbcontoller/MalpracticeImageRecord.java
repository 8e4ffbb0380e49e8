/*
 * Serializable record of one malpractice image file: its own Id, the MalpracticeId it belongs to,
 * the file name, and its sync status and sync date. It holds a file name rather than image data,
 * unlike MalpracticeImageModel. SynchStatus is an int and SynchDate plain text, and neither is
 * checked here.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class MalpracticeImageRecord implements Serializable
{
    private int MalpracticeId;
    private String Filename;
    private int SynchStatus;
    private String SynchDate;


    public int getId() {
        return Id;
    }

    public void setId(int id) {
        Id = id;
    }

    private int Id;

    public int getMalpracticeId() {
        return MalpracticeId;
    }

    public void setMalpracticeId(int malpracticeId) {
        MalpracticeId = malpracticeId;
    }

    public String getFilename() {
        return Filename;
    }

    public void setFilename(String filename) {
        Filename = filename;
    }

    public int getSynchStatus() {
        return SynchStatus;
    }

    public void setSynchStatus(int synchStatus) {
        SynchStatus = synchStatus;
    }

    public String getSynchDate() {
        return SynchDate;
    }

    public void setSynchDate(String synchDate) {
        SynchDate = synchDate;
    }
}
