package ru.jalnezo.simedpatientcommon.core.entities;

import java.util.ArrayList;
import java.util.List;

/** A banner of the promotions strip; contentType 3 opens its story pages (items). */
public class Promotion {
    public int id;
    public String title;
    public int contentType;
    public String link;
    public boolean allowRecord;
    /** PNG bytes, Base64; null until loaded one by one. */
    public String bannerImage;
    public List<Item> items = new ArrayList<>();

    public static class Item {
        public int itemId;
        public boolean hazImage;
        public String header;
        public String text;
    }
}
