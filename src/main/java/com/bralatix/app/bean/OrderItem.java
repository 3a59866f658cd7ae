/*
 * Holds one order as a mutable bean: its ids and label, amounts, charges, discounts and taxes,
 * payment and refund details, delivery contact fields, sync and mail flags, and the list of
 * OrderDetailsItem lines. Every field has a plain getter and setter, and no method computes or
 * checks anything, so totals, counts and statuses are exactly what the caller stored. The isSynced
 * field is reached through two accessor pairs with different spellings. Only the implicit
 * no-argument constructor exists.
 */
package com.bralatix.app.bean;

import java.util.Date;
import java.util.List;

public class OrderItem {
    /**
     * Fields carry no access modifier, so any class in com.bralatix.app.bean can read or assign
     * them directly, bypassing the accessors.
     */
    long productOrderId;
    String productOrderIdLbl;
    /**
     * Money and tax fields here are primitive float, so an unset field reads as 0.0 rather than
     * null, unlike the Float fields of OrderDetailsItem.
     */
    float productOrderShipingCharges;
    String productOrderPin;
    /**
     * Amount, shipping charges, discounts and total are stored independently; nothing here derives
     * productOrderTotalAmount from the others, so the caller must set it consistently.
     */
    float productOrderAmount;
    float productOrderShipingDiscount;
    String productOrderBillingAddress;
    String productShippingAddress;
    String productOrderPaymentType;
    /**
     * Order status, payment status, gateway and mode are free Strings with no default; any value,
     * including null, is stored.
     */
    String productOrderStatus;
    String orderPaymentStatus;
    String orderPaymentGatway;
    String orderPaymentMode;
    String paymentTxnid;
    String paymentRefundStatus;
    String productSellersId;
    /**
     * Only IGST and SGST exist at order level; OrderDetailsItem also has a CGST field per line.
     */
    float productOrderIgst;
    float productOrderSgst;
    /**
     * The delivery date is a String, while the added and updated times below are Date objects.
     */
    String productOrderDeliveryDate;
    float productOrderDiscount;
    float productOrderTotalAmount;
    String orderAddedBy;
    /**
     * Added and updated times are Date objects kept by reference; getters hand back the stored
     * instance itself.
     */
    Date orderAddedOn;
    String orderUpdatedBy;
    Date orderUpdatedOn;
    /**
     * The mail-sent flag is a String, not a boolean.
     */
    String mailSent;
    /**
     * Server id and sync flag are Strings; no conversion to a number or boolean happens here.
     */
    String serverOrderId;
    /**
     * Read and written by both getIsSynked/setIsSynked and getIsSynced/setIsSynced, so either pair
     * sees a value stored through the other.
     */
    String isSynced;
    /**
     * Delivery name, address lines, pin, mobile number and landmark are separate Strings alongside
     * the single-string billing and shipping addresses above; nothing here keeps them in step.
     */
    String deliveryName;
    String deliveryAddress1;
    String deliveryAddress2;
    String deliveryPin;
    String deliveryMobileNo;
    String deliveryLandmark;
    /**
     * Stored by reference: the getter returns the same List the setter received, so adding or
     * removing lines through it changes this order. It stays null until set.
     */
    List<OrderDetailsItem> orderDetailsItem;
    String paymentRefundId;
    String paymentRefundRefId;
    /**
     * Refund and transaction amounts are Strings, unlike the float amount fields; no parsing
     * happens in this class.
     */
    String paymentRefundAmt;
    String paymentTxnamount;
    /**
     * Set separately from orderDetailsItem and not computed from the list size, so the two can
     * differ, for example 3 here with a list of 2 lines.
     */
    int noOfItems;
    String imagePath;

    public long getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(long productOrderId) {
        this.productOrderId = productOrderId;
    }

    public String getProductOrderIdLbl() {
        return productOrderIdLbl;
    }

    public void setProductOrderIdLbl(String productOrderIdLbl) {
        this.productOrderIdLbl = productOrderIdLbl;
    }

    public float getProductOrderShipingCharges() {
        return productOrderShipingCharges;
    }

    public void setProductOrderShipingCharges(float productOrderShipingCharges) {
        this.productOrderShipingCharges = productOrderShipingCharges;
    }

    public String getProductOrderPin() {
        return productOrderPin;
    }

    public void setProductOrderPin(String productOrderPin) {
        this.productOrderPin = productOrderPin;
    }

    public float getProductOrderAmount() {
        return productOrderAmount;
    }

    public void setProductOrderAmount(float productOrderAmount) {
        this.productOrderAmount = productOrderAmount;
    }

    public float getProductOrderShipingDiscount() {
        return productOrderShipingDiscount;
    }

    public void setProductOrderShipingDiscount(float productOrderShipingDiscount) {
        this.productOrderShipingDiscount = productOrderShipingDiscount;
    }

    public String getProductOrderBillingAddress() {
        return productOrderBillingAddress;
    }

    public void setProductOrderBillingAddress(String productOrderBillingAddress) {
        this.productOrderBillingAddress = productOrderBillingAddress;
    }

    public String getProductShippingAddress() {
        return productShippingAddress;
    }

    public void setProductShippingAddress(String productShippingAddress) {
        this.productShippingAddress = productShippingAddress;
    }

    public String getProductOrderStatus() {
        return productOrderStatus;
    }

    public void setProductOrderStatus(String productOrderStatus) {
        this.productOrderStatus = productOrderStatus;
    }

    public String getOrderPaymentStatus() {
        return orderPaymentStatus;
    }

    public void setOrderPaymentStatus(String orderPaymentStatus) {
        this.orderPaymentStatus = orderPaymentStatus;
    }

    public String getOrderPaymentGatway() {
        return orderPaymentGatway;
    }

    public void setOrderPaymentGatway(String orderPaymentGatway) {
        this.orderPaymentGatway = orderPaymentGatway;
    }

    public String getOrderPaymentMode() {
        return orderPaymentMode;
    }

    public void setOrderPaymentMode(String orderPaymentMode) {
        this.orderPaymentMode = orderPaymentMode;
    }

    public String getPaymentTxnid() {
        return paymentTxnid;
    }

    public void setPaymentTxnid(String paymentTxnid) {
        this.paymentTxnid = paymentTxnid;
    }

    public String getPaymentRefundStatus() {
        return paymentRefundStatus;
    }

    public void setPaymentRefundStatus(String paymentRefundStatus) {
        this.paymentRefundStatus = paymentRefundStatus;
    }

    public String getPaymentRefundId() {
        return paymentRefundId;
    }

    public void setPaymentRefundId(String paymentRefundId) {
        this.paymentRefundId = paymentRefundId;
    }

    public String getPaymentRefundRefId() {
        return paymentRefundRefId;
    }

    public void setPaymentRefundRefId(String paymentRefundRefId) {
        this.paymentRefundRefId = paymentRefundRefId;
    }

    public String getPaymentRefundAmt() {
        return paymentRefundAmt;
    }

    public void setPaymentRefundAmt(String paymentRefundAmt) {
        this.paymentRefundAmt = paymentRefundAmt;
    }

    public String getPaymentTxnamount() {
        return paymentTxnamount;
    }

    public void setPaymentTxnamount(String paymentTxnamount) {
        this.paymentTxnamount = paymentTxnamount;
    }

    public String getProductSellersId() {
        return productSellersId;
    }

    public void setProductSellersId(String productSellersId) {
        this.productSellersId = productSellersId;
    }

    public float getProductOrderIgst() {
        return productOrderIgst;
    }

    public void setProductOrderIgst(float productOrderIgst) {
        this.productOrderIgst = productOrderIgst;
    }

    public float getProductOrderSgst() {
        return productOrderSgst;
    }

    public void setProductOrderSgst(float productOrderSgst) {
        this.productOrderSgst = productOrderSgst;
    }

    public String getProductOrderDeliveryDate() {
        return productOrderDeliveryDate;
    }

    public void setProductOrderDeliveryDate(String productOrderDeliveryDate) {
        this.productOrderDeliveryDate = productOrderDeliveryDate;
    }

    public float getProductOrderDiscount() {
        return productOrderDiscount;
    }

    public void setProductOrderDiscount(float productOrderDiscount) {
        this.productOrderDiscount = productOrderDiscount;
    }

    public float getProductOrderTotalAmount() {
        return productOrderTotalAmount;
    }

    public void setProductOrderTotalAmount(float productOrderTotalAmount) {
        this.productOrderTotalAmount = productOrderTotalAmount;
    }

    public String getProductOrderPaymentType() {
        return productOrderPaymentType;
    }

    public void setProductOrderPaymentType(String productOrderPaymentType) {
        this.productOrderPaymentType = productOrderPaymentType;
    }

    public String getOrderAddedBy() {
        return orderAddedBy;
    }

    public void setOrderAddedBy(String orderAddedBy) {
        this.orderAddedBy = orderAddedBy;
    }

    public Date getOrderAddedOn() {
        return orderAddedOn;
    }

    public void setOrderAddedOn(Date orderAddedOn) {
        this.orderAddedOn = orderAddedOn;
    }

    public String getOrderUpdatedBy() {
        return orderUpdatedBy;
    }

    public void setOrderUpdatedBy(String orderUpdatedBy) {
        this.orderUpdatedBy = orderUpdatedBy;
    }

    public Date getOrderUpdatedOn() {
        return orderUpdatedOn;
    }

    public void setOrderUpdatedOn(Date orderUpdatedOn) {
        this.orderUpdatedOn = orderUpdatedOn;
    }

    public String getMailSent() {
        return mailSent;
    }

    public void setMailSent(String mailSent) {
        this.mailSent = mailSent;
    }

    public String getServerOrderId() {
        return serverOrderId;
    }

    public void setServerOrderId(String serverOrderId) {
        this.serverOrderId = serverOrderId;
    }

    /**
     * Spelled Synked but backed by the same isSynced field as getIsSynced.
     */
    public String getIsSynked() {
        return isSynced;
    }

    /**
     * Writes isSynced, so it overwrites any value stored through setIsSynced.
     */
    public void setIsSynked(String isSynked) {
        this.isSynced = isSynked;
    }

    public int getNoOfItems() {
        return noOfItems;
    }

    public void setNoOfItems(int noOfItems) {
        this.noOfItems = noOfItems;
    }

    public String getIsSynced() {
        return isSynced;
    }

    public void setIsSynced(String isSynced) {
        this.isSynced = isSynced;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public String getDeliveryName() {
        return deliveryName;
    }

    public void setDeliveryName(String deliveryName) {
        this.deliveryName = deliveryName;
    }

    public String getDeliveryAddress1() {
        return deliveryAddress1;
    }

    public void setDeliveryAddress1(String deliveryAddress1) {
        this.deliveryAddress1 = deliveryAddress1;
    }

    public String getDeliveryAddress2() {
        return deliveryAddress2;
    }

    public void setDeliveryAddress2(String deliveryAddress2) {
        this.deliveryAddress2 = deliveryAddress2;
    }

    public String getDeliveryPin() {
        return deliveryPin;
    }

    public void setDeliveryPin(String deliveryPin) {
        this.deliveryPin = deliveryPin;
    }

    public String getDeliveryMobileNo() {
        return deliveryMobileNo;
    }

    public void setDeliveryMobileNo(String deliveryMobileNo) {
        this.deliveryMobileNo = deliveryMobileNo;
    }

    public String getDeliveryLandmark() {
        return deliveryLandmark;
    }

    public void setDeliveryLandmark(String deliveryLandmark) {
        this.deliveryLandmark = deliveryLandmark;
    }

    /**
     * Returns null when no list has been set, so a caller iterating it needs a null check first.
     */
    public List<OrderDetailsItem> getOrderDetailsItem() {
        return orderDetailsItem;
    }

    /**
     * Replaces the whole list and leaves noOfItems unchanged.
     */
    public void setOrderDetailsItem(List<OrderDetailsItem> orderDetailsItem) {
        this.orderDetailsItem = orderDetailsItem;
    }
}
