/*
 * Plain mutable bean of customer details, in which every getter and setter only stores or returns
 * its field, with no checks, defaults or copying. An app fills in what it has and leaves the rest
 * null. Callers reading it must therefore expect any field, cid included, to be absent.
 */
package com.quavenia.im.chat.common.entity;

import java.util.Map;

/**
 * Customer data an app hands to customer service (JXImManager.Config.setCustomerConfig); cid
 * identifies the customer, extendFields carries the app's own fields.
 */
public class JXCustomerConfig {
    /**
     * Null until the app sets it; nothing here checks that it is present or well formed.
     */
    private String cid;
    private String name;
    private String sex;
    private String address;
    private String city;
    private String company;
    private String country;
    private String email;
    private String mobile;
    private String phone;
    private String province;
    private String remark;
    private String qq;
    /**
     * Kept by reference: setExtendFields stores the caller's map itself, so later changes to that
     * map show through getExtendFields.
     */
    private Map<String, String> extendFields;

    public String getCid() { return cid; }
    public void setCid(String cid) { this.cid = cid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getSex() { return sex; }
    public void setSex(String sex) { this.sex = sex; }
    public String getAddress() { return address; }
    public void setAddress(String address) { this.address = address; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCompany() { return company; }
    public void setCompany(String company) { this.company = company; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public String getEmail() { return email; }
    public void setEmail(String email) { this.email = email; }
    public String getMobile() { return mobile; }
    public void setMobile(String mobile) { this.mobile = mobile; }
    public String getPhone() { return phone; }
    public void setPhone(String phone) { this.phone = phone; }
    public String getProvince() { return province; }
    public void setProvince(String province) { this.province = province; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getQq() { return qq; }
    public void setQq(String qq) { this.qq = qq; }
    /**
     * Returns the stored map itself, or null when none was set.
     */
    public Map<String, String> getExtendFields() { return extendFields; }
    public void setExtendFields(Map<String, String> extendFields) { this.extendFields = extendFields; }
}
