package com.calsavex.funmily.task.boxAlbum;

import com.calsavex.funmily.abs.LoadMoreRequest;

/**
 *  	根据请求的数量和用户的id获得盒子里面的存储的文件
 *  Request封装
 */
public class GetMediaFileListRequest extends LoadMoreRequest {

    /**
     * Paging cursor; 0 asks for the first page.
     */
    public long lastModified;
    public String userId;//	用户的id	string
    public long count;//	每页数量	int
    public long type;//	类型id	int

}
