package ru.jalnezo.simedpatientcommon.clinics.promotion.model;

import java.util.List;

import ru.jalnezo.simedpatientcommon.core.entities.Promotion;

/** The promotions list, without banner images. */
public class GetPromotionsRequestResponse {
    public List<Promotion> promotions;
}
