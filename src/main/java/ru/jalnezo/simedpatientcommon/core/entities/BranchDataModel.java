/*
 * Plain mutable holder of one clinic branch, as DBHelper writes and reads it.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

public class BranchDataModel {
    public int branchId;
    public int medorgId;
    public String name;
    public String address;
    public String phone;
    public String working_period;
    public String description;
    public String email;
    public double latitude;
    public double longitude;
}
