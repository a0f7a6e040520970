package com.zentetec.earn.utils;

/**
 * One social task of a network, as the backend lists it: what its row shows and what is shared.
 */
public class SocialTask {
    public int id;
    /**
     * Text fields start empty rather than null, until the backend fills them.
     */
    public String name = "";
    public String details = "";
    public String reward = "";
    public String iconUrl = "";
    public String shareTitle = "";
    public String shareUrl = "";
}
