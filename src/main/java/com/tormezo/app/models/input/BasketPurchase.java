/*
 * Mutable bean describing one purchase: identifiers, status values, organizer data, payment sums,
 * a discount and a selected name/cost pair. Each private field has a plain getter and setter with
 * no validation or derived values. Defaults are zero or the empty string, so an unfilled instance
 * is usable without null checks.
 */
package com.tormezo.app.models.input;

public class BasketPurchase {
    /**
     * All fields start at 0 or "" so a getter never returns null unless a setter was given null.
     */
    private int purch_id_ = 0;
    private int purch_countOrders_ = 0;
    private String purchase_name = "";
    private int purchase_status_t = 0;
    private String purchase_status_day = "";
    private String purchase_payment_info = "";
    private int org_id = 0;
    private String org_name = "";
    /**
     * The sums and the discount are floats. This class never combines them, so any total or
     * discount must be computed by callers.
     */
    private float purch_pay_sum = 0;
    private float needPaySum = 0;
    private int purch_UserStatus = 0;
    private float oplata_ORG = 0;
    /**
     * purchInOffice, hasNewOrdersComments and canSendToArchive are ints rather than booleans, and
     * this class gives no meaning to their values.
     */
    private int purchInOffice = 0;
    private int hasNewOrdersComments = 0;
    private int canSendToArchive = 0;
    private float purchDiscount = 0;
    /**
     * selectedCRName and selectedCRCost are set separately, and nothing keeps them consistent with
     * each other.
     */
    private String selectedCRName = "";
    private float selectedCRCost = 0;



    /**
     * Setters store exactly what they receive, with no range, sign or null checks.
     */
    public void setPurch_id_(int purch_id_) {
        this.purch_id_ = purch_id_;
    }
    public void setPurch_countOrders_(int purch_countOrders_) {
        this.purch_countOrders_ = purch_countOrders_;
    }
    public void setPurchase_name(String purchase_name) {
        this.purchase_name = purchase_name;
    }
    public void setPurchase_status_t(int purchase_status_t) {
        this.purchase_status_t = purchase_status_t;
    }
    public void setPurchase_status_day(String purchase_status_day) {
        this.purchase_status_day = purchase_status_day;
    }
    public void setPurchase_payment_info(String purchase_payment_info) {
        this.purchase_payment_info = purchase_payment_info;
    }
    public void setOrg_id(int org_id) {
        this.org_id = org_id;
    }
    public void setOrg_name(String org_name) {
        this.org_name = org_name;
    }
    public void setPurch_pay_sum(float purch_pay_sum) {this.purch_pay_sum = purch_pay_sum;}
    public void setPurch_UserStatus(int purch_UserStatus) {
        this.purch_UserStatus = purch_UserStatus;
    }
    public void setOplata_ORG(float oplata_ORG) {
        this.oplata_ORG = oplata_ORG;
    }
    public void setPurchInOffice(int purchInOffice) {
        this.purchInOffice = purchInOffice;
    }
    public void setHasNewOrdersComments(int hasNewOrdersComments) {
        this.hasNewOrdersComments = hasNewOrdersComments;
    }
    public void setCanSendToArchive(int canSendToArchive) { this.canSendToArchive = canSendToArchive; }
    public void setPurchDiscount(float purchDiscount) { this.purchDiscount = purchDiscount; }
    public void setSelectedCRName(String selectedCRName) { this.selectedCRName = selectedCRName; }
    public void setSelectedCRCost(float selectedCRCost) { this.selectedCRCost = selectedCRCost; }

    public int getPurch_id_() {
        return purch_id_;
    }
    public int getPurch_countOrders_() {
        return purch_countOrders_;
    }
    public String getPurchase_name() {
        return purchase_name;
    }
    public int getPurchase_status_t() {
        return purchase_status_t;
    }
    public String getPurchase_status_day() {
        return purchase_status_day;
    }
    public String getPurchase_payment_info() {
        return purchase_payment_info;
    }
    public int getOrg_id() {
        return org_id;
    }
    public String getOrg_name() {
        return org_name;
    }
    public float getPurch_pay_sum() {return purch_pay_sum;}
    public int getPurch_UserStatus() {
        return purch_UserStatus;
    }
    public float getOplata_ORG() {
        return oplata_ORG;
    }
    public int getPurchInOffice() {
        return purchInOffice;
    }
    public int getHasNewOrdersComments() {
        return hasNewOrdersComments;
    }
    public int getCanSendToArchive() { return canSendToArchive; }
    public float getPurchDiscount() { return purchDiscount; }
    public String getSelectedCRName() { return selectedCRName; }
    public float getSelectedCRCost() { return selectedCRCost; }

    /**
     * needPaySum is stored on its own and is not derived from purch_pay_sum, oplata_ORG or
     * purchDiscount.
     */
    public float getNeedPaySum() { return needPaySum; }
    public void setNeedPaySum(float needPaySum) { this.needPaySum = needPaySum; }
}
