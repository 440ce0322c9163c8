package com.dravatro.bullbear.model;

/**
 * A banner from the launch data: ad-hoc popups, partners and sponsors.
 */
public class Adv {

    private String imageUrl;
    /**
     * Opened with Uri.parse when the banner is tapped.
     */
    private String link;

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLink() {
        return link;
    }
}
