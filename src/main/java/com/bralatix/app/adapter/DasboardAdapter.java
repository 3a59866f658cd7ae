/*
 * Feeds a RecyclerView from a list of DashboardItems, with one card_layout row per item showing a
 * picture, a count and a name. onCreateViewHolder inflates a row and caches its views in
 * ViewHolder. onBindViewHolder reads the item at the given position and writes into those cached
 * views, and getItemCount reports the list size so positions stay inside the list. The picture
 * comes from the item's byte array when there is one, and otherwise from a drawable resource id on
 * the item.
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
import com.bralatix.app.bean.DashboardItems;

import java.util.List;

public class DasboardAdapter extends RecyclerView.Adapter<DasboardAdapter.ViewHolder> {

    /**
     * The list is held by reference rather than copied, so the owner must notify the adapter after
     * changing it.
     */
    private List<DashboardItems> dashboardItems;
    /**
     * Used only to resolve the fallback drawable resource in onBindViewHolder.
     */
    private Context ct;

    public DasboardAdapter(List<DashboardItems> dashboardItems,Context ct) {
        this.dashboardItems = dashboardItems;
        this.ct =ct;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.card_layout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final DasboardAdapter.ViewHolder holder, final int position) {
            final DashboardItems items = dashboardItems.get(position);
            // A non-null byte array takes priority over the resource id, even when decoding fails:
            // decodeByteArray then returns null and the view is cleared instead of falling back.
            if(items.getVideo() != null) {
                try {
                    Bitmap bitmapImage = BitmapFactory.decodeByteArray(items.getVideo(),0, items.getVideo().length);
                    holder.imageView.setImageBitmap(bitmapImage);
                } catch (Exception e) {

                }
            }else{
                // getImage must be a valid drawable resource id here, because getDrawable throws
                // for an unknown id.
                holder.imageView.setImageDrawable(ct.getResources().getDrawable(items.getImage()));
            }
            holder.countView.setText(items.getCount());
            holder.nameView.setText(items.getName());

        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                TextView nameView = (TextView) v.findViewById(R.id.name);
            }
        });
    }

    @Override
    public int getItemCount() {
        return dashboardItems.size();
    }

    /**
     * Looks up the row's views once at creation so that each bind only writes into them. mView is
     * the whole row and takes the click listener.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {


        private ImageView imageView;
        private TextView countView;
        private TextView nameView;
        View mView;

        public ViewHolder(View itemView) {
            super(itemView);
            this.imageView = (ImageView) itemView.findViewById(R.id.myimage);
            this.countView = (TextView) itemView.findViewById(R.id.count);
            this.nameView = (TextView) itemView.findViewById(R.id.name);
            this.mView = itemView;


        }
    }

}
