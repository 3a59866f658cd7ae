/*
 * Holds one line of an order as a mutable bean: identifiers, batch and date details, price and tax
 * figures, quantities, status strings, and an On/By pair for each step the line can pass through.
 * It has no logic of its own. Each field is set and read through a plain setter and getter. Only
 * the implicit no-argument constructor exists. Unset long and int fields read as 0, while unset
 * Float, Date, String and object fields read as null. OrderItem keeps a list of these objects.
 */
package com.bralatix.app.bean;

import java.util.Date;

public class OrderDetailsItem {
    /**
     * Plain long ids default to 0, so a getter returns 0 when its setter was never called; the
     * bean cannot tell a 0 set on purpose from an unset id.
     */
    private long productId;
    private long productStockId;
    private long productSellerId;
    private long productOrderProductId;
    /**
     * A second order-product id kept beside productOrderProductId; the two are independent fields
     * and nothing here copies one into the other.
     */
    private long productServerOrderProductId;
    /**
     * A String here, while OrderItem keeps productOrderId as a long; neither class converts
     * between the two.
     */
    private String productOrderId;
    private String productOrderIdLbl;
    private String productOrderBatch;
    /**
     * Mfd and Exp are java.util.Date values stored by reference, so a caller that changes the Date
     * it passed in, or the one a getter returns, changes what this bean holds.
     */
    private Date productOrderMfd;
    private Date productOrderExp;
    /**
     * Prices and the three tax fields are boxed Float, so they stay null until set; unboxing an
     * unset getter result into a float throws NullPointerException.
     */
    private Float productOrderMrp;
    private Float productOrderPrice;
    /**
     * Stock quantity and order quantity are separate ints; no check here keeps the order quantity
     * within the stock quantity, and zero or negative values are stored as given.
     */
    private int productStockQty;
    private Float productOrderCgst;
    private Float productOrderSgst;
    private Float productOrderIgst;
    private int productOrderQty;  // qty of product to be ordered
    /**
     * The active flag and product status are Strings rather than booleans or enums; this class
     * sets no default and accepts any value, including null.
     */
    private String productOrderIsActive; //active flag
    private String productOrderProductStatus; // status of product in the order
    /**
     * Added and updated audit fields belong to this line; OrderItem has fields of the same names
     * for the whole order, and the two sets are not kept in step here.
     */
    private String orderAddedBy;
    private Date orderAddedOn;
    private String orderUpdatedBy;
    private Date orderUpdatedOn;
    /**
     * From here on each step is an On date and a By string set independently, so a date can be
     * present while its actor is null, or the reverse.
     */
    private Date productOrderApprovedOn;
    private String productOrderApprovedBy;
    private Date productOrderPackedOn;
    private String productOrderPackedBy;
    private Date productOrderShipedOn;
    private String productOrderShipedBy;
    private Date productOrderDeliveredOn;
    private String productOrderDeliveredBy;
    private Date productOrderCancledOn;
    private String productOrderCancledBy;
    private Date productOrderRefundedOn;
    private String productOrderRefundedBy;
    /**
     * Paid has only a date; there is no matching By field.
     */
    private Date productOrderPaidOn;
    private Date productOrderRejectedOn;
    private String productOrderRejectedBy;
    /**
     * Has no access modifier, so other classes in com.bralatix.app.bean can read and assign it
     * directly without using the accessors below.
     */
    MessagesItem productItem;



    public long getProductOrderProductId() {
        return productOrderProductId;
    }

    public void setProductOrderProductId(long productOrderProductId) {
        this.productOrderProductId = productOrderProductId;
    }




    public String getProductOrderId() {
        return productOrderId;
    }

    public void setProductOrderId(String productOrderId) {
        this.productOrderId = productOrderId;
    }

    public long getProductId() {
        return productId;
    }

    public void setProductId(long productId) {
        this.productId = productId;
    }

    public long getProductStockId() {
        return productStockId;
    }

    public void setProductStockId(long productStockId) {
        this.productStockId = productStockId;
    }

    public long getProductSellerId() {
        return productSellerId;
    }

    public void setProductSellerId(long productSellerId) {
        this.productSellerId = productSellerId;
    }



    public String getProductOrderIdLbl() {
        return productOrderIdLbl;
    }

    public void setProductOrderIdLbl(String productOrderIdLbl) {
        this.productOrderIdLbl = productOrderIdLbl;
    }

    public String getProductOrderBatch() {
        return productOrderBatch;
    }

    public void setProductOrderBatch(String productOrderBatch) {
        this.productOrderBatch = productOrderBatch;
    }

    /**
     * Returns the stored Date object itself, not a copy, so changes made through it show in later
     * reads.
     */
    public Date getProductOrderMfd() {
        return productOrderMfd;
    }

    public void setProductOrderMfd(Date productOrderMfd) {
        this.productOrderMfd = productOrderMfd;
    }

    public Date getProductOrderExp() {
        return productOrderExp;
    }

    public void setProductOrderExp(Date productOrderExp) {
        this.productOrderExp = productOrderExp;
    }

    public Float getProductOrderMrp() {
        return productOrderMrp;
    }

    public void setProductOrderMrp(Float productOrderMrp) {
        this.productOrderMrp = productOrderMrp;
    }

    public Float getProductOrderPrice() {
        return productOrderPrice;
    }

    public void setProductOrderPrice(Float productOrderPrice) {
        this.productOrderPrice = productOrderPrice;
    }

    public int getProductStockQty() {
        return productStockQty;
    }

    public void setProductStockQty(int productStockQty) {
        this.productStockQty = productStockQty;
    }

    public Float getProductOrderCgst() {
        return productOrderCgst;
    }

    public void setProductOrderCgst(Float productOrderCgst) {
        this.productOrderCgst = productOrderCgst;
    }

    public Float getProductOrderSgst() {
        return productOrderSgst;
    }

    public void setProductOrderSgst(Float productOrderSgst) {
        this.productOrderSgst = productOrderSgst;
    }

    public Float getProductOrderIgst() {
        return productOrderIgst;
    }

    public void setProductOrderIgst(Float productOrderIgst) {
        this.productOrderIgst = productOrderIgst;
    }

    public int getProductOrderQty() {
        return productOrderQty;
    }

    public void setProductOrderQty(int productOrderQty) {
        this.productOrderQty = productOrderQty;
    }

    public String getProductOrderIsActive() {
        return productOrderIsActive;
    }

    public void setProductOrderIsActive(String productOrderIsActive) {
        this.productOrderIsActive = productOrderIsActive;
    }

    public String getProductOrderProductStatus() {
        return productOrderProductStatus;
    }

    public void setProductOrderProductStatus(String productOrderProductStatus) {
        this.productOrderProductStatus = productOrderProductStatus;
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

    public Date getProductOrderApprovedOn() {
        return productOrderApprovedOn;
    }

    public void setProductOrderApprovedOn(Date productOrderApprovedOn) {
        this.productOrderApprovedOn = productOrderApprovedOn;
    }

    public String getProductOrderApprovedBy() {
        return productOrderApprovedBy;
    }

    public void setProductOrderApprovedBy(String productOrderApprovedBy) {
        this.productOrderApprovedBy = productOrderApprovedBy;
    }

    public Date getProductOrderPackedOn() {
        return productOrderPackedOn;
    }

    public void setProductOrderPackedOn(Date productOrderPackedOn) {
        this.productOrderPackedOn = productOrderPackedOn;
    }

    public String getProductOrderPackedBy() {
        return productOrderPackedBy;
    }

    public void setProductOrderPackedBy(String productOrderPackedBy) {
        this.productOrderPackedBy = productOrderPackedBy;
    }

    public Date getProductOrderShipedOn() {
        return productOrderShipedOn;
    }

    public void setProductOrderShipedOn(Date productOrderShipedOn) {
        this.productOrderShipedOn = productOrderShipedOn;
    }

    public String getProductOrderShipedBy() {
        return productOrderShipedBy;
    }

    public void setProductOrderShipedBy(String productOrderShipedBy) {
        this.productOrderShipedBy = productOrderShipedBy;
    }

    public Date getProductOrderDeliveredOn() {
        return productOrderDeliveredOn;
    }

    public void setProductOrderDeliveredOn(Date productOrderDeliveredOn) {
        this.productOrderDeliveredOn = productOrderDeliveredOn;
    }

    public String getProductOrderDeliveredBy() {
        return productOrderDeliveredBy;
    }

    public void setProductOrderDeliveredBy(String productOrderDeliveredBy) {
        this.productOrderDeliveredBy = productOrderDeliveredBy;
    }

    public Date getProductOrderCancledOn() {
        return productOrderCancledOn;
    }

    public void setProductOrderCancledOn(Date productOrderCancledOn) {
        this.productOrderCancledOn = productOrderCancledOn;
    }

    public String getProductOrderCancledBy() {
        return productOrderCancledBy;
    }

    public void setProductOrderCancledBy(String productOrderCancledBy) {
        this.productOrderCancledBy = productOrderCancledBy;
    }

    public Date getProductOrderRefundedOn() {
        return productOrderRefundedOn;
    }

    public void setProductOrderRefundedOn(Date productOrderRefundedOn) {
        this.productOrderRefundedOn = productOrderRefundedOn;
    }

    public String getProductOrderRefundedBy() {
        return productOrderRefundedBy;
    }

    public void setProductOrderRefundedBy(String productOrderRefundedBy) {
        this.productOrderRefundedBy = productOrderRefundedBy;
    }

    public Date getProductOrderPaidOn() {
        return productOrderPaidOn;
    }

    public void setProductOrderPaidOn(Date productOrderPaidOn) {
        this.productOrderPaidOn = productOrderPaidOn;
    }

    public Date getProductOrderRejectedOn() {
        return productOrderRejectedOn;
    }

    public void setProductOrderRejectedOn(Date productOrderRejectedOn) {
        this.productOrderRejectedOn = productOrderRejectedOn;
    }

    public String getProductOrderRejectedBy() {
        return productOrderRejectedBy;
    }

    public void setProductOrderRejectedBy(String productOrderRejectedBy) {
        this.productOrderRejectedBy = productOrderRejectedBy;
    }


    /**
     * Returns 0 until set, the same value an unset productOrderProductId reports.
     */
    public long getProductServerOrderProductId() {
        return productServerOrderProductId;
    }

    public void setProductServerOrderProductId(long productServerOrderProductId) {
        this.productServerOrderProductId = productServerOrderProductId;
    }

    /**
     * Returns the same reference that was stored, or null if nothing was ever assigned.
     */
    public MessagesItem getProductItem() {
        return productItem;
    }

    public void setProductItem(MessagesItem productItem) {
        this.productItem = productItem;
    }
}
