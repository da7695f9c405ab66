/*
 * Credits integral when an app is installed. On a package-added broadcast it looks for the package
 * in two `DataCache` lists: a temporary earn-log list stored under a cached key plus "_temp", and
 * a list of clicked earn entries. If either matches and the network is up, it sends an earn
 * request. Code 0 removes the matched temporary log, records the completion, marks the cached item
 * done, shows a toast and posts messages 1027 (with the package) and 1287. Code 2 does similar
 * bookkeeping with an "again" toast. `saveEarnLog` keeps per-date lists keyed by the time the
 * server returns.
 */
package com.ixneren.reader.ui.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;

import com.ixneren.reader.index.entity.EarnIntegralDataInfo;
import com.ixneren.reader.index.entity.EarnIntegralItem;
import com.ixneren.reader.index.entity.EarnLogBean;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralCache;
import com.ixneren.reader.util.EarnMoneyUtil.EarnRecordHelper;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.DataCache;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class InstallorUnstallAppBroadcastReceiver extends BroadcastReceiver{
	
	/**
	 * These fields hold per-broadcast values that the asynchronous callback reads.
	 * `apkPackageName` may be replaced by the clicked entry's package name.
	 */
	private String apkPackageName=null;
	
	private EarnLogBean earnLog=null;
	private int earnId=0;
	
	
	@Override
	public void onReceive(Context context, Intent intent) {
        /**install**/
        if(intent.getAction().equals("android.intent.action.PACKAGE_ADDED")){
        	// The data string has the form "package:<name>", and `substring(8)` removes the
        	// 8-character prefix. For example, "package:com.example.app" becomes
        	// "com.example.app".
        	apkPackageName=intent.getDataString().substring(8);
            Logger.log(this, ">>>>>>>>>>>>>>>>>>>>>>>安装了:" + apkPackageName + "包名的程序");

			DataCache cache=DataCache.get(GlobalApp.getInstance());

			// If no key is stored, string concatenation produces "null_temp" here.
			String tempKey=cache.getAsString("earn_integral_data_key") + "_temp";
			List<EarnLogBean> list =null;
			List<EarnIntegralDataInfo> clickedList=(List) cache.getAsObject("EARN_MONEY_CLICKED_DATA");
			if(!TextUtils.isEmpty(tempKey)){
				list=(List) cache.getAsObject(tempKey);
			}
			// Nothing to credit when both lists are absent or empty.
			if((list==null || list.isEmpty()) && (clickedList==null || clickedList.isEmpty())){
				return;
			}

			// Continues when either the temporary log list or the clicked list holds the package;
			// `index` is -1 when only the clicked list matches.
			final int index=findEarnLogIndex(list,apkPackageName);
			EarnIntegralDataInfo clickedData = EarnRecordHelper.findEarnData(clickedList, apkPackageName);
			if(index<0 && (clickedData == null || TextUtils.isEmpty(clickedData.getPackageName()))){
				return;
			}
			if(list!=null && !list.isEmpty() && index>=0 && index < list.size()){
				earnLog=list.get(index);
			}

			if(AppUtils.isNetworkAvailable()){
				
				earnId=0;
				if(earnLog!=null) earnId=earnLog.getEarnId();

				// A clicked entry with a package name takes precedence over the temporary log for
				// both the id and the package sent.
				if(clickedData != null && !TextUtils.isEmpty(clickedData.getPackageName())){
					earnId = clickedData.getId();
					apkPackageName = clickedData.getPackageName();
				}

				final EarnLogBean selectedLog = earnLog;
				final List<EarnLogBean> tempList = list;

				RecommendRequest.requestEarnIntegral(earnId, apkPackageName, 1, 4, new ResponseCallback() {
					@Override
					public void onResponse(Object object, RequestDataException error) {
						EarnIntegralAddBean result=(EarnIntegralAddBean) object;
						handleResponse(result,error);
					}
					
					protected void handleResponse(EarnIntegralAddBean result, RequestDataException error) {
						if(error==null){
							if(result!=null){
								if(result.getCode()==0){
									// Runs only when a temporary log matched. That log is removed
									// by equality and the shortened list is written back under the
									// same key before the completion is recorded.
									if(tempList!=null && !tempList.isEmpty() && selectedLog!=null){										
										tempList.remove(selectedLog);
										
										cache.put(tempKey, (Serializable) tempList);
										
										//只是保存已完成的APP下载记录(code==0时)
										saveEarnLog(result,apkPackageName,1);
									}
									ToastUtil.show(R.string.txt_earn_integral_success);
									if(clickedData != null && !TextUtils.isEmpty(clickedData.getPackageName())){
										// The cached item is found by the clicked entry's download
										// URL and marked with status "1".
										EarnIntegralItem item = EarnIntegralCache.getInstance().getItem(clickedData.getDownUrl());
										if(item != null){
											item.setStatus("1");
											EarnIntegralCache.getInstance().save(item);
										}
									}
									Message msg=new Message();
									msg.what=1027;
									msg.obj=apkPackageName;
									MessageCenter.send(msg);

									StatisticsManager.getInstance().logEvent(earnId + "", "2010", "1-6", apkPackageName);
									
									Message message=new Message();
									message.what=1287;
									MessageCenter.send(message);
								}else if (result.getCode() == 2) {
									// Saves a log whenever the temporary list is non-empty, even
									// if it held no match. A new cache item is then created from
									// the download URL with type "ZT".
									if(tempList != null && !tempList.isEmpty()){
										saveEarnLog(result,apkPackageName,1);
									}
									if(clickedData != null && !TextUtils.isEmpty(clickedData.getPackageName())){
										EarnIntegralItem item = new EarnIntegralItem();
										item.setPack(clickedData.getDownUrl() + "");
										item.setStatus("1");
										item.setType("ZT");
										EarnIntegralCache.getInstance().save(item);
									}
									ToastUtil.show(R.string.txt_earn_integral_again);

									Message msg=new Message();
									msg.what=1027;
									msg.obj=apkPackageName;
									MessageCenter.send(msg);
									
									Message message=new Message();
									message.what=1287;
									MessageCenter.send(message);
								}
							}
						}else{
							ToastUtil.show(R.string.txt_network_exception);
							Logger.log(this, error.getMessage());
						}
					}
				});
			}
			
        }
    }
	

	/**
	 * Returns the index of the first entry whose earn APK name equals `apkName`, skipping null
	 * entries and empty names. It returns -1 for a null or empty list or when nothing matches.
	 */
	public static int findEarnLogIndex(List<EarnLogBean> list,String apkName){
		if(list!=null && !list.isEmpty()){
			for (int i = 0; i < list.size(); i++) {
				EarnLogBean log=list.get(i);
				if(log!=null && !TextUtils.isEmpty(log.getEarnApkName()) && log.getEarnApkName().equals(apkName)){
					return i;
				}
			}
		}
		return -1;
	}
	
	
	/**
	 * 保存赚积分记录EarnLogBean到数据缓存中(key=网络端返回的数据时间)
	 * @param result EarnIntegralAddBean
	 * @param apkName String
	 * @param etype int
	 */
	public static void saveEarnLog(EarnIntegralAddBean result, String apkName, int etype){
		// Replaces the entry with the same APK name or appends a new one, then writes the list
		// back. With list [a, b], name b replaces index 1 and name c gives [a, b, c]. The new bean
		// carries only the name and type.
		DataCache cache=DataCache.get(GlobalApp.getInstance());
		List<EarnLogBean> list=(List) cache.getAsObject(result.getDataTime());
		
		EarnLogBean logBean=new EarnLogBean();
		logBean.setEarnApkName(apkName);
		logBean.setEtype(etype);
		
		if(list!=null && !list.isEmpty()){
			int index=findEarnLogIndex(list,apkName);
			if(index>=0){
				list.set(index, logBean);
			}else{
				list.add(logBean);
			}
			cache.put(result.getDataTime(), (Serializable)list);
		}else{
			// An absent or empty list is replaced by a new one-element list.
			List<EarnLogBean> newList=new ArrayList<EarnLogBean>();
			newList.add(logBean);
			cache.put(result.getDataTime(), (Serializable) newList);
			// Reads the stored list back and logs its first entry's APK name.
			Logger.debug(">>>>>>>>>>>>>>>>>>>>", ((EarnLogBean)((List)cache.getAsObject(result.getDataTime())).get(0)).getEarnApkName());
		}
	}

}
