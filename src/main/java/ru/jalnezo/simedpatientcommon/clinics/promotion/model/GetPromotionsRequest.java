package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

/** Asks the server for the promotions the user may see in the clinic (medorgId). */
public class GetPromotionsRequest {
    public String barcode;
    public int medorgId;
    public String phone;
    public int promotionType;
    public int location;
}
