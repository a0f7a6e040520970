/*
 * A simple holder for a page's type, label, title and subtitle, with getters for type and title.
 */
package com.zentetec.earn.utils;

public class PageInfo {
    /**
     * type and title are package-private, so only code in this package can set them. Their
     * defaults are 0 and "".
     */
    int type = 0;
    public String label = "";
    String title = "";
    public String subtitle = "";

    public String getTitle(){
        return title;
    }

    public int getType(){
        return type;
    }
}
