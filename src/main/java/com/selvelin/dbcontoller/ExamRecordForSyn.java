/*
 * Serializable container that carries malpractice requests together with their image models in one
 * object; both lists are stored by reference and are null until their setters run.
 */
package com.selvelin.dbcontoller;

import com.renladex.MalpracticeApiRequest;

import java.io.Serializable;
import java.util.List;

public class ExamRecordForSyn implements Serializable {

    private List<MalpracticeApiRequest> Malpractices;
    private List<MalpracticeImageModel>MalpracticeImages;

    public List<MalpracticeApiRequest> getMalpractices() {
        return Malpractices;
    }

    public void setMalpractices(List<MalpracticeApiRequest> malpractices) {
        Malpractices = malpractices;
    }

    public List<MalpracticeImageModel> getMalpracticeImages(){return MalpracticeImages;}
    public void setMalpracticeImages(List<MalpracticeImageModel>malpracticeImageModel){MalpracticeImages=malpracticeImageModel;}

}
