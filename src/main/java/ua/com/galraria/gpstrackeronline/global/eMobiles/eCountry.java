/*
 * Holds one dialing-country record and a fixed, ordered list of such records. The country picker
 * reports a selection as an index into this list, so reordering the entries changes which country
 * a position means.
 */
package ua.com.galraria.gpstrackeronline.global.eMobiles;

import java.util.ArrayList;

class eCountry {
    public String code, shortName, imageStr, name, pattern;
    /**
     * In every entry, len equals the digit count of code plus the X placeholders in pattern. For
     * example, Ukraine has the 3 digits of 380 plus the 9 X's of XX XXX-XX-XX, which gives 12.
     */
    public Integer len;


    //Information about the country
    public eCountry (String shortName, String code, Integer len, String imageStr, String name, String pattern) {
        this.imageStr = imageStr;
        this.code = code;
        this.shortName = shortName;
        this.len = len;
        this.name = name;
        this.pattern = pattern;
    };


    //Array of countries
    public static ArrayList<eCountry>getArr() {
        // Builds a new list on each call, so each caller gets its own set of entry objects.
        ArrayList<eCountry> dataList = new ArrayList<>();

        dataList.add(new eCountry("ua", "380", 12, "ua_flag", "Ukraine (Україна)", "XX XXX-XX-XX"));
        dataList.add(new eCountry("bl", "375", 12, "bl_flag", "Belarus (Беларусь)", "XX XXX-XX-XX"));
        dataList.add(new eCountry("ee", "372", 10, "ee_flag", "Estonia (Eesti)", "XXX-XX-XX"));
        dataList.add(new eCountry("int","88239", 15, "int_flag", "International Networks", "XXX XXX-XX-XX"));
        dataList.add(new eCountry("il", "972", 12, "il_flag", "Israel (\u202b\u05d9\u05e9\u05e8\u05d0\u05dc\u202c\u200e)", "XX XXX-XXXX"));
        dataList.add(new eCountry("pl", "48", 11, "pl_flag", "Poland (Polska)", "XX XXX-XX-XX"));
        dataList.add(new eCountry("ru", "7", 11, "ru_flag", "Russia (Россия)", "XXX XXX-XX-XX"));
        dataList.add(new eCountry("tr", "90", 12, "tr_flag", "Turkey (Türkiye)", "XXX XXX-XX-XX"));

        return dataList;
    }
}
