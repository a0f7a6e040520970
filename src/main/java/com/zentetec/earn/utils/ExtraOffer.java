package com.zentetec.earn.utils;

/**
 * A row of the social page (type 18) of the offer list: one social network whose tasks
 * SocialLoginFragment lists.
 */
public class ExtraOffer {
    public String title = "";
    public String iconUrl = "";
    /** 1 facebook, 2 twitter, 3 google plus, 4 share. */
    public int socialType;
}
