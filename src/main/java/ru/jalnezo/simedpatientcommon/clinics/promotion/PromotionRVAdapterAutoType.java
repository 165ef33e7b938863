/*
 * Binds a list of possibly null Promotion entries to item_promotion rows. Each bind decodes the
 * entry's base64 banner into a bitmap. The title shows only when there is no bitmap: the entry has
 * no banner or the bytes do not decode. A tap on a non-null entry goes to an
 * AdapterView.OnItemClickListener, with the promotion id passed as the long id argument.
 */
package ru.jalnezo.simedpatientcommon.clinics.promotion;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.jalnezo.simedpatientcommon.R;
import ru.jalnezo.simedpatientcommon.core.entities.Promotion;

/** Banners of the promotions strip: the banner image once loaded, the title until then. */
public class PromotionRVAdapterAutoType extends RecyclerView.Adapter<PromotionRVAdapterAutoType.Holder> {
    /**
     * Kept as the caller's list, not a copy. Changes made to it appear after the caller notifies
     * the adapter.
     */
    private final ArrayList<Promotion> promotions;
    private final Context context;
    private AdapterView.OnItemClickListener listener;

    public PromotionRVAdapterAutoType(ArrayList<Promotion> promotions, Context context) {
        this.promotions = promotions;
        this.context = context;
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_promotion, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        Promotion promotion = promotions.get(position);
        Bitmap banner = null;
        if (promotion != null && promotion.bannerImage != null) {
            // The banner is decoded again on every bind, with no cache. decodeByteArray returns
            // null for bytes it cannot decode, and the title then shows.
            byte[] png = Base64.decode(promotion.bannerImage, Base64.DEFAULT);
            banner = BitmapFactory.decodeByteArray(png, 0, png.length);
        }
        // Setting null on purpose clears a picture left in a recycled holder.
        holder.image.setImageBitmap(banner);
        holder.title.setText(promotion == null ? null : promotion.title);
        holder.title.setVisibility(banner == null ? View.VISIBLE : View.GONE);
        // A null entry has nothing to open.
        holder.itemView.setOnClickListener(v -> {
            // The listener is read at click time, so one set after binding still works. The parent
            // argument is always null.
            if (listener != null && promotion != null)
                listener.onItemClick(null, v, holder.getBindingAdapterPosition(), promotion.id);
        });
    }

    @Override
    public int getItemCount() {
        return promotions.size();
    }

    /**
     * Looks up the two views once per holder instead of on every bind.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView title;

        Holder(View view) {
            super(view);
            image = view.findViewById(R.id.promotion_image);
            title = view.findViewById(R.id.promotion_title);
        }
    }
}
