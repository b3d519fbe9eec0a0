/*
 * A singleton with three mutable switches, all on until set otherwise. isDisplayReceiptEnabled
 * mirrors allowSendDisplay alone, so turning displayRequired off does not stop this client from
 * sending display receipts.
 */
package com.quavenia.im.chat.common.config;

/**
 * Receipt settings: whether sent messages ask for delivery / display receipts, and whether this
 * client sends display receipts for what it has read.
 */
public class ReceiptConfig {
    private static final ReceiptConfig instance = new ReceiptConfig();

    /**
     * The first two switches govern what outgoing messages ask for; all three default to true.
     */
    private boolean deliveryRequired = true;
    private boolean displayRequired = true;
    private boolean allowSendDisplay = true;

    private ReceiptConfig() {
    }

    public static ReceiptConfig getInstance() {
        return instance;
    }

    public boolean isDeliveryRequired() {
        return deliveryRequired;
    }

    public void setDeliveryRequired(boolean deliveryRequired) {
        this.deliveryRequired = deliveryRequired;
    }

    public boolean isDisplayRequired() {
        return displayRequired;
    }

    public void setDisplayRequired(boolean displayRequired) {
        this.displayRequired = displayRequired;
    }

    public boolean isAllowSendDisplay() {
        return allowSendDisplay;
    }

    public void setAllowSendDisplay(boolean allowSendDisplay) {
        this.allowSendDisplay = allowSendDisplay;
    }

    /** Display receipts go out only while the app allows sending them. */
    public boolean isDisplayReceiptEnabled() {
        return allowSendDisplay;
    }
}
