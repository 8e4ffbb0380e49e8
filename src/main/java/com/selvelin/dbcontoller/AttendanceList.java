/*
 * Serializable wrapper around a list of AttendanceRecord entries; the setter keeps the given list
 * reference and the getter returns it, null until set.
 */
package com.selvelin.dbcontoller;

import java.io.Serializable;
import java.util.List;

public class AttendanceList implements Serializable
{

    private List<AttendanceRecord> Attendances;

    public List<AttendanceRecord> getAttendances() {
        return Attendances;
    }

    public void setAttendances(List<AttendanceRecord> attendances) {
        Attendances = attendances;
    }
}
