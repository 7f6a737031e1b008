/*
 * Shows discovered devices as a list of name rows and forwards row taps to an optional listener as
 * the row position. The constructor keeps the given list reference itself. Later changes to that
 * list therefore show up once the adapter is notified.
 */
package com.calsavex.funmily.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.model.box.UdpReceiveModel;

import java.util.List;

public class BoxRecyclerAdapter extends RecyclerView.Adapter {
    Context context;
    LayoutInflater inflater;
    List<UdpReceiveModel> udpReceiveModels;

    public BoxRecyclerAdapter(Context context, List<UdpReceiveModel> udpReceiveModels) {
        this.context = context;
        this.udpReceiveModels = udpReceiveModels;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_remote_device, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Only deviceName is shown. The click listener is set again on every bind so that a
        // recycled row reports the position it now holds.
        UdpReceiveModel model = udpReceiveModels.get(position);
        ((ViewHolder) holder).tvBoxName.setText(model.deviceName);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before setOnItemClickListener is called, or after the listener is set to
                // null, is ignored.
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view shows no rows.
        return udpReceiveModels == null ? 0 : udpReceiveModels.size();
    }

    /**
     * view holder
     */
    static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView tvBoxName;

        public ViewHolder(View itemView) {
            super(itemView);
            tvBoxName = (TextView) itemView.findViewById(R.id.tv_device_name);
        }
    }

    /**
     * listener
     */
    private OnItemClickListener listener;
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public interface OnItemClickListener {
        void onItemClick(int position);
    }
}
