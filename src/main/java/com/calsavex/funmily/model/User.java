/*
 * Record of the logged-in user, parsed from a JSON object. It holds the account's own profile
 * fields and a second set with the "pe" prefix for role nickname, avatar, gender, birth date, role
 * and remark. Helpers map gender codes to Chinese text, tell whether a phone number is bound, and
 * build a small JSON object with the id, avatar and nickname.
 */
package com.calsavex.funmily.model;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONException;
import org.json.JSONObject;

public class User extends BaseDbModel {

    private static final long serialVersionUID = -1945304043563472085L;
    /**
     * 用户的id
     */
    public String playerId;
    /**
     * 用户登录成功后的校验
     */
    public String token;
    /**
     * 用户登录名字
     */
    public String nickName;
    /**
     * 用户头像 地址
     */
    public String headImgPath;
    /**
     * 用户 昵称
     */
    public String peNickName;
    /**
     * 用户 头像
     */
    public String peHeadImgPath;
    /**
     * 用户 性别  “男”：1 女 2
     */
    public int gender;
    /**
     * 用户 出生日期的 时间戳
     */
    public long bornDate;
    public String magicId;
    public int magicIdFixCount;       //修改Id次数

    /**
     * 角色的备注
     */
    public String peRemark;
    /**
     * 登录用户的 备注 签名
     */
    public String remark;

    /**
     * 用户的 性别
     */
    public int peGender;
    public long peBornDate;
    public int peRole;


    public String accountName;
    public int isFirstLogin;
    public int isPhoneNumberBinded;
    public String msgUserId;

    public String msgToken;//消息的token
    public String rongMsgToken;

    public String province;
    public String city;

    //登录方式
    public int fromtype;
    /**
     * Returns playerId, the id read from the "playerId" key.
     */
    public String getUid() {
        return playerId;
    }

    public boolean getIsPhoneNumberBinded() {
        // Only exactly 1 counts as bound; a missing key gives 0 and so false.
        return isPhoneNumberBinded == 1;
    }

    public User(JSONObject json) {
        // The base class reads its own fields from the same JSON before the fields below are
        // filled.
        super(json);
        nickName = json.optString("nickName");
        headImgPath = json.optString("headImgPath");
        gender = json.optInt("gender");
        token = json.optString("token");
        playerId = json.optString("playerId");
        isFirstLogin = json.optInt("isFirstLogin");
        accountName = json.optString("accountName");
        isPhoneNumberBinded = json.optInt("isPhoneNumberBinded");
        bornDate = json.optLong("bornDate");
        remark = json.optString("remark");
        magicId = json.optString("magicId");
        magicIdFixCount = json.optInt("magicIdFixCount");
        province = json.optString("province");
        city = json.optString("city");
        peHeadImgPath = json.optString("peHeadImgPath");
        peNickName = json.optString("peNickName");
        peBornDate = json.optLong("peBornDate");
        peGender = json.optInt("peGender");
        peRole = json.optInt("peRole");
        // peRemark is read from the "signature" key, not from "peRemark".
        peRemark = json.optString("signature");
        fromtype = json.optInt("fromtype");
    }

    public User() {
        super();
    }

    /**
     * 1 maps to "男" and 2 to "女"; any other value, including 0 from a missing key, gives "".
     */
    public String getGenderStr() {
        if (gender == 1) {
            return "男";
        } else if (gender == 2) {
            return "女";
        } else {
            return "";
        }
    }

    public String getPeGenderStr() {
        if (peGender == 1) {
            return "男";
        } else if (peGender == 2) {
            return "女";
        } else {
            return "";
        }
    }

    /**
     * 获取含playerId、头像和昵称的json
     *
     * @return
     */
    public String getToUserJson() {
        JSONObject jo = new JSONObject();
        try {
            // org.json's put drops a key whose value is null, so a null field is left out of the
            // output.
            jo.put("playerId", playerId);
            jo.put("headImgPath", headImgPath);
            jo.put("nickName", nickName);
        } catch (JSONException e) {
            // On an exception the JSON built so far is still returned.
            e.printStackTrace();
        }
        return jo.toString();
    }

}
