/*
 * Holds one history row as six strings fixed at construction and only hands them back through the
 * getters. ResponseParser.parseRecords builds each record from a row's id, date, mode, amount,
 * mojo_amount and app_name, each an empty string when the row lacks it.
 */
package com.zentetec.earn.utils;

/**
 * One row of the earnings or recharge history, as ResponseParser reads it from the server.
 */
public class PaymentRecord {

    private String date;
    private String mode;
    private String amount;
    private String mojoAmount;
    private String appName;
    private String id;

    public PaymentRecord(String id, String date, String mode, String amount, String mojoAmount, String appName) {
        this.id = id;
        this.date = date;
        this.mode = mode;
        this.amount = amount;
        this.mojoAmount = mojoAmount;
        this.appName = appName;
    }

    public String getDate() {
        return date;
    }

    public String getMode() {
        return mode;
    }

    public String getAmount() {
        return amount;
    }

    public String getMojoAmount() {
        return mojoAmount;
    }

    public String getAppName() {
        return appName;
    }

    public String getId() {
        return id;
    }
}
