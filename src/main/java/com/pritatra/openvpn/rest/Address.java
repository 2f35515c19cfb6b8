/*
 * Holds a place from a lookup reply and builds one display label from its city, region and
 * country. The other fields are carried but not used by the label.
 */
package com.pritatra.openvpn.rest;

import android.text.Html;

public class Address {
    public String name;
    public String city;
    public String district;
    public String region;
    public String zip;
    public String countryName;
    public String label;
    public String note;


    public Address() {
        this.name = null;
        this.city = null;
        this.district = null;
        this.region = null;
        this.zip = null;
        this.countryName = null;
        this.label = null;
        this.note = null;
    }


    //City,Region Country
    public void buildLabel() {
        label = null;

        // Empty strings count as missing. City "A", region "B" and country "C" give "A,B C";
        // without a city they give "B C"; with none of them the label is a single space.
        if (city != null && !city.isEmpty()) {
            label = city;
        }

        if (region != null && !region.isEmpty()) {
            if (label != null) {
                label = label + "," + region;
            } else {
                label = region;
            }
        }

        if (countryName != null && !countryName.isEmpty()) {
            if (label != null) {
                label = label + " " + countryName;
            } else {
                label = countryName;
            }
        }

        if (label == null) {
            label = " ";
        }

        // Html.fromHtml turns markup and entities in the parts into plain text, for example
        // "&amp;" into "&".
        label = Html.fromHtml(label).toString();
    }
}
