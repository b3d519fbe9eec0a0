/*
 * Mutable bean for the server's satisfaction survey, filled in through setters and read through
 * getters that only store and return fields. Option is the nested value type for each rating
 * choice: a value id plus its display text.
 */
package com.quavenia.im.chat.common.entity;

import java.util.List;

/**
 * The satisfaction survey the server gives (JXConfigManager.fetchSatisfication): hint, rating options
 * and thanks message, and whether the hint and the thanks are shown.
 */
public class JXSatisfication {
    private String hint;
    private String thanksMsg;
    /**
     * An integer kind code from the server; its values are not defined here.
     */
    private int satisficationType;
    /**
     * Held by reference and null until setOptions is called.
     */
    private List<Option> options;
    private boolean showHint;
    private boolean showThanksMsg;

    /** One rating: value is the option id the rating is submitted with. */
    public static class Option {
        private int value;
        private String text;

        public int getValue() { return value; }
        public void setValue(int value) { this.value = value; }
        public String getText() { return text; }
        public void setText(String text) { this.text = text; }
    }

    public String getHint() { return hint; }
    public void setHint(String hint) { this.hint = hint; }
    public String getThanksMsg() { return thanksMsg; }
    public void setThanksMsg(String thanksMsg) { this.thanksMsg = thanksMsg; }
    public int getSatisficationType() { return satisficationType; }
    public void setSatisficationType(int satisficationType) { this.satisficationType = satisficationType; }
    public List<Option> getOptions() { return options; }
    public void setOptions(List<Option> options) { this.options = options; }
    public boolean isShowHint() { return showHint; }
    public void setShowHint(boolean showHint) { this.showHint = showHint; }
    public boolean isShowThanksMsg() { return showThanksMsg; }
    /**
     * The setter that pairs with isShowThanksMsg; it writes showThanksMsg.
     */
    public void setShowThanksMeg(boolean showThanksMsg) { this.showThanksMsg = showThanksMsg; }
}
