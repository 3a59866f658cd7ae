/*
 * Lists orders in a RecyclerView with one home_order_menu_item row per OrderItem. Each row shows
 * an optional image loaded from a file path, plus the order label, amount, item count and payment
 * status. ViewHolder finds the row's views once when the row is created. onBindViewHolder fills
 * them from the item at the position on every bind, and getItemCount limits positions to the list
 * size.
 */
package com.bralatix.app.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.R;
import com.bralatix.app.bean.OrderItem;

import java.io.File;
import java.util.List;

public class HomeOrderAdapter extends RecyclerView.Adapter<HomeOrderAdapter.ViewHolder> {

    /**
     * Backing list, held by reference; it must not shrink below a bound position without notifying
     * the adapter.
     */
    private List<OrderItem> orderItems;
    private Context ct;


    public HomeOrderAdapter(List<OrderItem> orderItems,Context ct) {
        this.orderItems = orderItems;
        this.ct = ct;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.home_order_menu_item, parent, false);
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
                // decodeFile reads and decodes the whole file synchronously on each bind. It
                // returns null for data it cannot decode, which leaves the view blank.
                Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                holder.orderImage.setImageBitmap(myBitmap);
            }
        }
        holder.orderNo.setText(items.getProductOrderIdLbl());
        // String.valueOf uses Java's default text for the amount's type, so a double amount of 250
        // shows as "250.0".
        holder.orderAmount.setText(String.valueOf(items.getProductOrderAmount()));
        // The label is built by concatenation with a fixed suffix, so a count of 3 gives "3
        // Items".
        holder.noOfProduct.setText(items.getNoOfItems()+" Items");
        holder.paymentStatus.setText(items.getOrderPaymentStatus());
    }

    @Override
    public int getItemCount() {
        return orderItems.size();
    }

    /**
     * Only the image, number, date, amount, count and payment views are looked up. order_status,
     * statusImage and orderDetails are never assigned and stay null, so they must be found before
     * any use.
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
        /**
         * The whole row view, kept so listeners can be attached to it.
         */
        View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            orderImage =  (ImageView) itemView.findViewById(R.id.orderImage);
            orderNo =  (TextView) itemView.findViewById(R.id.orderNo);
            orderDate =  (TextView) itemView.findViewById(R.id.orderDate);
            orderAmount =  (TextView) itemView.findViewById(R.id.orderAmount);
            noOfProduct =  (TextView) itemView.findViewById(R.id.noOfProduct);
            paymentStatus =  (TextView) itemView.findViewById(R.id.paymentStatus);
            mView = itemView;
        }
    }
}
