/*
 * Lists MeetingItems in a RecyclerView with the card_layout row. Each row shows the item's
 * category name and, when its path names an existing file, an image decoded from that file. The
 * constructor also creates a DatabaseHelper from the given Context. ViewHolder finds the image and
 * name views once. onBindViewHolder fills them from the item at the position each time a row is
 * shown, and getItemCount limits positions to the list size.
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

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.R;
import com.bralatix.app.bean.MeetingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.StorageUtil;

import java.io.File;
import java.util.List;

public class MeetingAdapter extends RecyclerView.Adapter<MeetingAdapter.ViewHolder> {

    /**
     * Backing list, held by reference; it is read by position during binding.
     */
    private List<MeetingItems> categoryItems;
    private Context ct;
    DatabaseHelper databaseHelper;

    public MeetingAdapter(List<MeetingItems> categoryItems,Context ct) {
        this.categoryItems = categoryItems;
        this.ct = ct;
        databaseHelper = new DatabaseHelper(ct);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // A row is the image and name card.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
            final MeetingItems items = categoryItems.get(position);
            // A recycled row shows no earlier item's picture.
            holder.imageView.setImageBitmap(null);
            // Decoding needs both a non-null path and an existing file; otherwise the view stays
            // blank after the reset above.
            if(items.getCategoryImagePath() != null){
                File imageFile = new File(items.getCategoryImagePath());
                if(imageFile.exists()){
                    // The full file is decoded synchronously on every bind, and an undecodable
                    // file yields null, which leaves the view blank.
                    Bitmap myBitmap = BitmapFactory.decodeFile(imageFile.getAbsolutePath());
                    holder.imageView.setImageBitmap(myBitmap);
                }
            }
            holder.nameView.setText(items.getCategoryName());
        // Setting a listener, even one that does nothing, makes the row clickable.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
    }

    /**
     * Builds the child reference "categories/" followed by path from StorageUtil's root reference,
     * so a path of a.png gives categories/a.png.
     */
    public void downloadCategoryImage(final MeetingItems item,String path,final ImageView imageView) {

        StorageUtil.getStorageReference().child("categories/"+path);

    }

    @Override
    public int getItemCount() {
        return categoryItems.size();
    }

    /**
     * Only imageView, nameView and mView are assigned; the CardView and the other text fields stay
     * null.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView;
        private TextView nameView;
        private CardView categoryImageView;
        private TextView productCount;
        private TextView editButton;
        private TextView shareButton;
        View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.myimage);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.mView = itemView;
        }
    }
}
