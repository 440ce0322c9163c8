package com.dravatro.bullbear.model;

/**
 * One entry of country/getCountryList; countryFlag is the URL of the flag image.
 */
public class Country {
    private int countryId;
    private String countryName;
    private String countryFlag;

    public int getCountryId() {
        return countryId;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getCountryFlag() {
        return countryFlag;
    }
}
