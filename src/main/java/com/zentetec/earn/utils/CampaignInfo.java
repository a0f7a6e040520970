package com.zentetec.earn.utils;

import java.util.ArrayList;

/**
 * One install campaign: a row of the offer list (TaskListAdapter) and the offer shown by
 * OfferDetailFragment. Text fields start empty, never null, because the screens call string
 * methods on them directly.
 */
public class CampaignInfo {
    /**
     * This is filled from the server's campaignKey field.
     */
    public String campaignId = "";
    /** The list row carries only part of the offer; the detail screen fetches the rest by campaignId. */
    public boolean needsDetails;
    public String appName = "";
    public String appDesc = "";
    /** Short text under the name in the list row. */
    public String details = "";
    public String imageUrl = "";
    public String packageName = "";
    /** Reward for the install, a number. */
    public String reward = "";
    /** Reward text of the list row. */
    public String payoutText = "";
    /** Install reward plus every retention reward. */
    public String totalReward = "";
    /** Tracking link with a {click_id} or [click_id] placeholder; empty means the store page. */
    public String clientTrackingUrl = "";
    /** 1 opens the tracking link in an outside app, any other value in the app. */
    public int webLink;
    /**
     * The parser reads this with optInt, so it is 0 when the server leaves it out.
     */
    public int category;
    public int offerType;
    /**
     * This is true only when the server's retention field is the string "1".
     */
    public boolean retention;
    public String retentionText = "";
    public String dialogText = "";
    public String fileSize = "";
    /** "1" when the offer also gives free data of fileSize. */
    public String appInstallData = "";
    public String psUrl = "";
    public String shareText = "";
    public String bonusItem = "";
    public String bonusFlag = "";
    public String taskTitle = "";
    public String taskNote = "";
    public boolean isSpecialCamp;
    /**
     * These stay null after parseCampaign, which fills none of the three lists and does not set
     * needsDetails either.
     */
    public ArrayList<String> steps;
    public ArrayList<String> images;
    public ArrayList<String> terms;
}
