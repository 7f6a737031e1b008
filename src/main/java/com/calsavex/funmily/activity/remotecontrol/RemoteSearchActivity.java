/*
 * Device picker that lists every box the helper knows except the connected one, and shows the
 * connected box's name above the list. Choosing an item asks RemoteContorlHelper to switch to that
 * box, and init then reads the connected device again and rebuilds the list. The listener is
 * registered in onCreate and removed in onDestroy, so updates keep arriving while the screen is
 * stopped.
 */
package com.calsavex.funmily.activity.remotecontrol;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.calsavex.funmily.R;
import com.calsavex.funmily.abs.BaseActivity;
import com.calsavex.funmily.adapter.BoxRecyclerAdapter;
import com.calsavex.funmily.model.box.UdpReceiveModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RemoteSearchActivity extends BaseActivity implements RemoteContorlHelper.OnBoxListChangeListener {

    RecyclerView boxRecyclerView;
    BoxRecyclerAdapter boxRecyclerAdapter;
    TextView tvCurDeviceName, tvLabel;
    /**
     * Shared with the adapter, so it is cleared and refilled in place; the synchronized wrapper
     * covers callbacks that arrive off the UI thread.
     */
    List<UdpReceiveModel> udpReceiveModels = Collections.synchronizedList(new ArrayList<UdpReceiveModel>());


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remote_search);
        hideFloatWindow();
        tvCurDeviceName = (TextView) findViewById(R.id.tvCurDevice);
        boxRecyclerView = (RecyclerView) findViewById(R.id.recycler_box);
        boxRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        boxRecyclerAdapter = new BoxRecyclerAdapter(this, udpReceiveModels);
        tvLabel = (TextView) findViewById(R.id.tv_label_device);
        boxRecyclerAdapter.setOnItemClickListener(new BoxRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int pos) {
                // Ignores taps while the list is empty.
                if (null == udpReceiveModels || udpReceiveModels.isEmpty()) {
                    return;
                }
                //当前要连接的盒子
                UdpReceiveModel udpReceiveModelTemp = udpReceiveModels.get(pos);
                RemoteContorlHelper.getInstance().changeConnectedBox(udpReceiveModelTemp);

                //下一步需要刷新当前视图
                init();

            }
        });
        boxRecyclerView.setAdapter(boxRecyclerAdapter);
        setTitle("设备连接");
        RemoteContorlHelper.getInstance().addOnBoxListChangeListener(this);
        init();
    }

    @Override
    public void onBoxListChanged(List<UdpReceiveModel> udpReceiveModelList) {
        // A null or empty delivery keeps the previous entries. Whenever the stored list is
        // non-empty, changeList is posted, and it rebuilds the list from the helper, overwriting
        // the copy made here.
        if (null != udpReceiveModelList && udpReceiveModelList.size() > 0) {
            if (null == this.udpReceiveModels) {
                this.udpReceiveModels = Collections.synchronizedList(new ArrayList<UdpReceiveModel>());
            }
            this.udpReceiveModels.clear();
            this.udpReceiveModels.addAll(udpReceiveModelList);

        }
        if (null != this.udpReceiveModels && this.udpReceiveModels.size() > 0) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    changeList();
                }
            });
        }

    }

    @Override
    public void onCurConnectedBoxChanged(UdpReceiveModel currentconUdpReceiveModel) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                init();

            }
        });

    }


    public void init() {
        UdpReceiveModel curConnectedDevice = RemoteContorlHelper.getInstance().getCurConnectedDevice();
        // With nothing connected, the name line is hidden and changeList leaves the list
        // untouched.
        if (null == curConnectedDevice) {
            tvCurDeviceName.setVisibility(View.GONE);
        } else {
            tvCurDeviceName.setVisibility(View.VISIBLE);
            tvCurDeviceName.setText(curConnectedDevice.deviceName);
        }
        changeList();


    }

    /**
     * 去掉正在连接的那个设备，填充到适配器
     */
    public void changeList() {
        //当前连接的box
        UdpReceiveModel curConnectedDevice = RemoteContorlHelper.getInstance().getCurConnectedDevice();
        // Without a connected box there is nothing to exclude, so the list and label keep their
        // previous state.
        if (null == curConnectedDevice) {
            //什么都不干
            return;
        }
        int indext = -1;
        //所有的box
        List<UdpReceiveModel> allDeviceList = RemoteContorlHelper.getInstance().getAllDeviceList();
        // Finds the first entry whose deviceId equals the connected one; e.g. devices A, B, C with
        // B connected give index 1, and the list shows A and C.
        for (int i = 0; i < allDeviceList.size(); i++) {
            if (curConnectedDevice.deviceId.equals(allDeviceList.get(i).deviceId)) {
                indext = i;
                break;
            }
        }
        if (indext >= 0) {
            // Removes that entry from the list the helper returned, before the rest is copied into
            // the adapter's list.
            allDeviceList.remove(indext);
        }
        udpReceiveModels.clear();
        udpReceiveModels.addAll(allDeviceList);
        // The label is hidden when the connected box was the only one known.
        if (udpReceiveModels.size() == 0) {
            tvLabel.setVisibility(View.GONE);
        } else {
            tvLabel.setVisibility(View.VISIBLE);
        }
        boxRecyclerAdapter.notifyDataSetChanged();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters only when the activity is destroyed, matching the registration in onCreate.
        RemoteContorlHelper.getInstance().removeListener(this);
    }
}
