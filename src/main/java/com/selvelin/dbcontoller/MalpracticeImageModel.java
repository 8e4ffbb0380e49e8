/*
 * Serializable carrier for one malpractice image as a Base64 string, linked to its case by
 * MalpracticeId. Id is a separate field, and the class does no encoding or decoding.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;

public class MalpracticeImageModel implements Serializable
{
    private int MalpracticeId;
    private String Base64Images;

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

    public String getBase64Images(){return Base64Images;}
    public void setBase64Images(String base64ImageString){Base64Images=base64ImageString;}
}
