/*
 * Plain holder for server address strings, such as media, image, audio, lyric, upload, live-stream
 * and share URLs, together with the domain and system version. The class has no constructor or
 * parsing of its own, so every field stays null until it is assigned directly. The field names are
 * the only keys, and no value is checked or normalized here.
 */
package com.calsavex.funmily.model;

import com.obtazo.library.abs.AbsModel;

public class ServerUrlModel extends AbsModel {

    public String familyCncImageURL;
    public String familyCncAudioURL;
    public String chongedu;
    public String familyCommonsCncVideoURL;
    public String familyCommonsCncImageURL;
    public String familyMiniCncVideoURL;
    public String familyMiniCncImageURL;
    public String liveShareUrl;
    public String livePushSDKUrl;
    public String livePullSDKUrl;
    public String livePullHLSUrl;
    public String shareInviteClassroom;
    public String systemVersion;
    public String shareLinkForRecommended;

    public String media;
    public String myAlbumServerUrl;                             //相册
    public String myalbumPhotoPreUrl;
    public String register;                                     //用户注册接口
    public String domain;                                       //域名
    public String songsDomain;                                  //乐库地址
    public String htmlparser;
    public String shareUser;
    public String mp3Url;
    public String lrcUrl;
    public String shareEnApp;
    public String cncUploadUrl;                                 //文件上传地址
    public String shareCourseware;

    public String shareVideo;
}
