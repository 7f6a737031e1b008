/*
 * Describes a device announced over UDP, parsed from JSON text, and turns its possibly partial
 * address into a full base URL that ends in a slash.
 */
package com.calsavex.funmily.model.box;

import android.text.TextUtils;

import com.calsavex.funmily.abs.BaseDbModel;
import com.calsavex.funmily.common.Constants;

import org.json.JSONObject;

public class UdpReceiveModel extends BaseDbModel {

    private static final long serialVersionUID = -1945304043563472085L;

    public String address;
    public String deviceId;
    public String qrCode;
    public int port;
    public int chatPort;
    public String deviceName;
    public int type;
    /**
     * hasVersion stays null unless the JSON has an environment key, in which case it is true.
     */
    public Boolean hasVersion;
    public int environment;

    public Long lastModifiedTime = null;
    public long lastAliveTime = 0;

    public UdpReceiveModel() {

    }

    public UdpReceiveModel(String str) {
        // Any parse failure is swallowed, which leaves every field at its default.
        try {
            JSONObject obj = new JSONObject(str);
            this.address = obj.optString("address");
            this.deviceId = obj.optString("deviceId");
            this.qrCode = obj.optString("qrCode");
            // A missing port falls back to Constants.Family_Port, while other missing ints become
            // 0.
            this.port = obj.optInt("port", Constants.Family_Port);
            this.chatPort = obj.optInt("chatPort");
            this.deviceName = obj.optString("deviceName");
            this.type = obj.optInt("type");
            if (obj.has("environment")) {
                this.hasVersion = true;
                this.environment = obj.optInt("environment");
            }
        } catch (Exception e) {

        }
    }

    @Override
    public String getId() {
        return this.deviceId;
    }

    public boolean isFamily() {
        return this.type == 1;
    }

    //address从udp数据中获取，可能不带http://，没有端口时补上port
    public String getAddress() {
        String result = "";
        if (TextUtils.isEmpty(address)) {
            return "";
        }
        // host drops one trailing slash, and result holds the slash to append when the address
        // lacks one.
        String host = address.endsWith("/") ? address.substring(0, address.length() - 1) : address;
        if (address.endsWith("/"))
            result = "";
        else
            result = "/";
        if (this.address.startsWith("http")) {
            // 跳过协议部分的":"再判断是否带端口
            if (!this.address.substring(this.address.indexOf("://") + 3).contains(":")) {
                result = host + ":" + this.port + "/";
            } else {
                result = this.address + result;
            }
        } else {
            if (!address.contains(":")) {
                result = "http://" + host + ":" + port + "/";
            } else {
                result = "http://" + address + result;
            }
        }
        return result;
    }
}
