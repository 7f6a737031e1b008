/*
 * Parses an interaction flag and device details from one JSON message.
 */
package com.calsavex.funmily.model.box;

import com.calsavex.funmily.abs.BaseDbModel;

import org.json.JSONObject;

public class BoxInteractionStatus extends BaseDbModel {
	public boolean IsInteraction;
	public UdpReceiveModel receiveModel;
	public BoxInteractionStatus(){
		
	}
	public BoxInteractionStatus(JSONObject obj){
		if(obj.has("type")){
			// The flag is true only when type is 1, and a type inside info overwrites this value.
			this.IsInteraction = obj.optInt("type")==1;
		}
		JSONObject infoObj=obj.optJSONObject("info");
		//有info时从info中取type并解析info为UdpReceiveModel，否则就解析整个对象为UdpReceiveModel
		if(infoObj!=null){
			if(infoObj.has("type")){
				this.IsInteraction = infoObj.optInt("type")==1;//为1时为true
			}
			// UdpReceiveModel parses a string, so the object is turned back into JSON text first.
			this.receiveModel=new UdpReceiveModel(infoObj.toString());
		}else{
			this.receiveModel=new UdpReceiveModel(obj.toString());
		}
	}
}
