/*
 * Shows media thumbnails in a RecyclerView with one media_list row per MediaDetails, and hands a
 * tapped item back to an EditMediaMessages object. onBindViewHolder sets the thumbnail bitmap and
 * installs a click listener. That listener reports the item and its bind-time position through
 * setMedia. getItemCount limits positions to the list size.
 */
package com.bralatix.app.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.R;
import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.editor.EditMediaMessages;

import java.util.List;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.MyViewHolder> {

    private List<MediaDetails> mediaList;
    /**
     * Receiver of taps; setMedia is the only call the adapter makes on it.
     */
    private EditMediaMessages editMediaMessages;

    public MediaAdapter(List<MediaDetails> mediaList, EditMediaMessages editMediaMessages) {
        this.mediaList = mediaList;
        this.editMediaMessages = editMediaMessages;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent,
                                                   int viewType) {
        View v =
                LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.media_list, parent, false);

        return new MyViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final MediaDetails media = mediaList.get(position);

        // getThumbnailImage supplies a ready bitmap, so no decoding happens here, and a null
        // bitmap clears the view.
        holder.listImage.setImageBitmap(media.getThumbnailImage());

        // Each bind replaces the previous listener, so a recycled row reports its current item
        // rather than an earlier one.
        holder.mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // media and position are both captured at bind time, so the pair sent is whatever
                // the row showed when it was last bound.
                editMediaMessages.setMedia(media, position);
            }
        });
    }

    // Return the size of your dataset (invoked by the layout
    // manager)
    @Override
    public int getItemCount() {
        return mediaList.size();
    }

    // Holds the thumbnail view of one media item
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView listImage;
        View mView;

        MyViewHolder(View itemView) {
            super(itemView);
            this.listImage = (ImageView) itemView.findViewById(R.id.listImage);

            this.mView = itemView;
        }
    }
}
