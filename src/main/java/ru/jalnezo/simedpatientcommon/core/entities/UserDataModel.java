/*
 * Holds one patient of the account, as UserDataManager lists them, with helpers that derive age,
 * full name and a display birthdate.
 */
package ru.jalnezo.simedpatientcommon.core.entities;

import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;

public class UserDataModel {
    public int PatientId;
    public String Name = "";
    public String Surname = "";
    public String Patronymic = "";
    public String Gender = "";
    public String Phone = "";
    /** yyyy-MM-dd */
    public String Birthdate;
    public Integer Role;
    public boolean IsAuthorized;

    public UserDataModel() {
    }

    /** Full years on today's date; -1 without a birthdate. */
    public int getAge() {
        // Only the first ten characters are parsed, so a value with a time after the date still
        // works; text that is not an ISO date there makes LocalDate.parse throw.
        if (Birthdate == null || Birthdate.length() < 10) return -1;
        return Period.between(LocalDate.parse(Birthdate.substring(0, 10)), LocalDate.now()).getYears();
    }

    public String FIO() {
        // A null Patronymic becomes empty, and trim removes the trailing space this leaves.
        return (Surname + " " + Name + " " + (Patronymic == null ? "" : Patronymic)).trim();
    }

    public String birthdateText() {
        if (Birthdate == null || Birthdate.length() < 10) return "";
        // Same date handling as getAge, formatted as day.month.year; empty text when the birthdate
        // is missing or too short.
        return LocalDate.parse(Birthdate.substring(0, 10)).format(DateTimeFormatter.ofPattern("dd.MM.yyyy"));
    }
}
