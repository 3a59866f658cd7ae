/*
 * Lists orders in a RecyclerView with the order_menu_item row. Each OrderItem shows an optional
 * image loaded from its file path, an "Order No : " label, the amount, the item count and the
 * payment status. ViewHolder looks up the row's views once at creation and, on Lollipop and later,
 * sets the image card's elevation to zero. onBindViewHolder then fills the cached views from the
 * item at the position, and getItemCount limits positions to the list size.
 */
package com.bralatix.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.R;
import com.bralatix.app.bean.OrderItem;

import java.io.File;
import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<OrderAdapter.ViewHolder> {

    /**
     * Backing list, held by reference; binding reads it by position, so it must be kept in step
     * with adapter notifications.
     */
    private List<OrderItem> orderItems;
    private Context ct;


    public OrderAdapter(List<OrderItem> orderItems,Context ct) {
        this.orderItems = orderItems;
        this.ct = ct;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.order_menu_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final OrderItem items = orderItems.get(position);
        // The image is set only when the path is non-null and the file exists; otherwise the
        // row, recycled or not, shows none.
        holder.orderImage.setImageBitmap(null);
        if(items.getImagePath() != null){
            File imageFile = new File(items.getImagePath());
            if(imageFile.exists()){
                // decodeFile runs synchronously on each bind and returns null for a file it cannot
                // decode, which leaves the view blank.
                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                holder.orderImage.setImageBitmap(myBitmap);
            }
        }
        // Adds a fixed prefix, so a label of 1024 shows "Order No : 1024".
        holder.orderNo.setText("Order No : "+items.getProductOrderIdLbl());
        // String.valueOf uses Java's default text for the amount's type, so a double of 99 shows
        // as "99.0".
        holder.orderAmount.setText(String.valueOf(items.getProductOrderAmount()));
        // The suffix is fixed text, so a count of 3 gives "3 Items".
        holder.noOfProduct.setText(items.getNoOfItems()+" Items");
        holder.paymentStatus.setText(items.getOrderPaymentStatus());
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    /**
     * The CardView with id orderDetails goes into orderDetailsBack, and the TextView field
     * orderDetails is never assigned. The date, status image and status text views are found but
     * not written during binding.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView orderImage;
        private TextView orderNo;
        private TextView orderDate;
        private TextView orderAmount;
        private TextView noOfProduct;
        private TextView order_status;
        private ImageView statusImage;
        private TextView orderDetails;
        private TextView paymentStatus;
        private CardView orderImageView,orderDetailsBack;
        View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            orderImage =  (ImageView) itemView.findViewById(R.id.orderImage);
            orderImageView =  (CardView) itemView.findViewById(R.id.orderImageView);
            orderDetailsBack =  (CardView) itemView.findViewById(R.id.orderDetails);
            // View.setElevation exists only from API 21, so the call is guarded; on older versions
            // the card keeps its existing elevation.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                orderImageView.setElevation(0);
            }
            orderNo =  (TextView) itemView.findViewById(R.id.orderNo);
            orderDate =  (TextView) itemView.findViewById(R.id.orderDate);
            orderAmount =  (TextView) itemView.findViewById(R.id.orderAmount);
            noOfProduct =  (TextView) itemView.findViewById(R.id.noOfProduct);
            paymentStatus =  (TextView) itemView.findViewById(R.id.paymentStatus);
            statusImage = (ImageView)itemView.findViewById(R.id.statusImage);
            order_status = (TextView) itemView.findViewById(R.id.order_status);
            mView = itemView;
        }
    }
}
