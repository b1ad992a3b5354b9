/*
 * Shows a list of car records as RecyclerView rows inflated from block_menu_car, one row per
 * element of the list given to the constructor. onCreateViewHolder inflates a row and
 * CarViewHolder looks up its image, name and delete button once; onBindViewHolder then fills them
 * from the record at that position, loading the picture with Glide either from a web URL or from
 * Base64 bytes. Taps on a row or on its delete button are passed, as the row's current adapter
 * position, to the OnCarActionListener given through setListener.
 */
package com.elsalia.tpms.app.carlist;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.saicmotor.tpms.app.R;
import com.elsalia.tpms.app.GlideViewHelper;
import com.elsalia.tpms.utility.WebServiceDO;

import java.util.List;

public class CarListAdapter extends RecyclerView.Adapter<CarListAdapter.CarViewHolder> {

    private OnCarActionListener listener;
    /**
     * Held by reference and read on every bind and item count, so changes made to it show only
     * after the RecyclerView is notified.
     */
    private List<WebServiceDO.CarElementDO> cars;

    public CarListAdapter(List<WebServiceDO.CarElementDO> cars) {
        this.cars = cars;
    }

    @NonNull
    @Override
    public CarListAdapter.CarViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        LayoutInflater inflater = LayoutInflater.from(context);
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View carInfoView = inflater.inflate(R.layout.block_menu_car, parent, false);
        return new CarViewHolder(carInfoView);
    }

    @Override
    public void onBindViewHolder(@NonNull CarListAdapter.CarViewHolder holder, int position) {

        String carPicture = cars.get(position).Picture;
        if (cars.get(position) == null || TextUtils.isEmpty(carPicture)) {
            // Clearing the drawable keeps a recycled row from still showing the previous car's
            // picture.
            holder.getCarImage().setImageDrawable(null);
        } else {
            // The picture is either a URL or Base64-encoded image data
            if (Patterns.WEB_URL.matcher(carPicture).matches()) {
                // Caches the downloaded data on disk, crops it to a circle at 160 by 160 pixels
                // and falls back to the default car icon if loading fails.
                GlideViewHelper
                        .withView(holder.getCarImage())
                        .load(carPicture)
                        .diskCacheStrategy(DiskCacheStrategy.DATA)
                        .error(R.drawable.iv_car_setting)
                        .circleCrop()
                        .override(160)
                        .into(holder.getCarImage());
            } else {
                byte[] decodedBytes = Base64.decode(carPicture, Base64.DEFAULT);
                GlideViewHelper
                        .withView(holder.getCarImage())
                        .load(decodedBytes)
                        .error(R.drawable.iv_car_setting)
                        .circleCrop()
                        .override(160)
                        .into(holder.getCarImage());
            }
        }

        holder.getCarName().setText(cars.get(position).DeviceId);

        holder.getRootView().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The position is read at click time, so a row that moved after binding reports
                // its current index rather than the one it was bound with.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });

        holder.getDeleteButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                listener.onDeleteClick(holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return cars.size();
    }

    public void setListener(OnCarActionListener listener) {
        this.listener = listener;
    }

    static class CarViewHolder extends RecyclerView.ViewHolder {

        View rootView;
        ImageView carImage;
        TextView carName;
        ImageButton deleteButton;

        CarViewHolder(View itemView) {
            super(itemView);
            this.rootView = itemView;
            carImage = itemView.findViewById(R.id.ivCarImage);
            carName = itemView.findViewById(R.id.tvCarName);
            deleteButton = itemView.findViewById(R.id.btnDelete);
        }

        ImageButton getDeleteButton() {
            return deleteButton;
        }

        ImageView getCarImage() {
            return carImage;
        }

        View getRootView() {
            return rootView;
        }

        TextView getCarName() {
            return carName;
        }
    }

    /**
     * Both callbacks receive the adapter position of the tapped row, which indexes the list given
     * to the adapter's constructor.
     */
    public interface OnCarActionListener {

        void onDeleteClick(int position);

        void onItemClick(int position);
    }
}
