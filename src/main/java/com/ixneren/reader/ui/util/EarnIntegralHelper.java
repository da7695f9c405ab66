/*
 * Asks the server for points through RecommendRequest.requestEarnIntegral, but only when the
 * network is available; otherwise it shows the network-error toast at once. Both helpers toast
 * success for result code 0 and a separate message for code 2, and give no feedback for any other
 * code. earnIntegralWithItem also logs a statistics event on code 0. On both codes it sets the
 * item's status, saves the item in EarnIntegralCache and sends message 1287 through MessageCenter.
 */
package com.ixneren.reader.ui.util;

import android.os.Message;

import com.ixneren.reader.index.entity.EarnIntegralItem;
import com.ixneren.reader.util.EarnMoneyUtil.EarnIntegralCache;
import com.ixneren.reader.util.MessageCenter;
import com.ixneren.readerapi.entity.EarnIntegralAddBean;
import com.ixneren.readerapi.network.request.RecommendRequest;
import com.ixneren.readerapi.network.request.RequestDataException;
import com.ixneren.readerapi.network.request.ResponseCallback;
import com.ixneren.readerapi.utils.AppUtils;
import com.ixneren.readerapi.utils.Logger;
import com.mianfeia.book.R;

public class EarnIntegralHelper {

	public static final int CODE_ZERO = 0;

	public static final int CODE_ONE = 1;

	public static final int CODE_TWO = 2;

	public static final int CODE_THREE = 3;
	
	public static final int CODE_FOUR = 4;
	
	public static final int CODE_FIVE = 5;
	
	public static final int CODE_SIX = 6;
	
	public static final int CODE_SEVEN = 7;
	
	public static final int CODE_EIGHT = 8;
	
	public static final int CODE_NINE = 9;
	
	public static final int CODE_TEN = 10;
	
	public static final int CODE_MINUS_ONE = -1;
	
	public static final int MODE_ZERO = 0;

	public static final int MODE_ONE = 1;

	public static final int MODE_TWO = 2;


	/**
	 * Only static helpers; the class is never instantiated.
	 */
	private EarnIntegralHelper() {
	}

	public static void earnIntegral(final int type,final int id, final int mode, final String accessToken) {
		if(AppUtils.isNetworkAvailable()) {
			RecommendRequest.requestEarnIntegral(type, accessToken, id, mode, 
					new ResponseCallback() {
				@Override
				public void onResponse(Object response, RequestDataException ex) {
					// Codes other than 0 and 2, and a null result, end the callback with no toast.
					EarnIntegralAddBean result = (EarnIntegralAddBean) response;
					if (ex == null) {
						if (result != null) {
							if (result.getCode() == 0) {
								ToastUtil.show(R.string.txt_earn_integral_success);
							} else if (result.getCode() == 2) {
								ToastUtil.show(R.string.txt_earn_integral_again);
							} 
						}
					} else {
						ToastUtil.show(R.string.txt_network_exception);
						// Only this helper writes the exception message to the log;
						// earnIntegralWithItem shows the toast alone.
						Logger.error(this, ex.getMessage());
					}
				}
			});
		}else {
			ToastUtil.show(R.string.txt_network_exception);
		}
	}
	
	public static void earnIntegralWithItem(final int type,final int id, final int mode, final String accessToken, final EarnIntegralItem item) {
		if(AppUtils.isNetworkAvailable()) {
			RecommendRequest.requestEarnIntegral(type, accessToken, id, mode, 
					new ResponseCallback() {
						@Override
						public void onResponse(Object response, RequestDataException ex) {
							EarnIntegralAddBean result = (EarnIntegralAddBean) response;
							if (ex == null) {
								if (result != null) {
									if (result.getCode() == 0) {
										// The statistics event is sent only on code 0, never on
										// code 2.
										StatisticsManager.getInstance().logEvent(""+type,"2010","1-6",accessToken);
										if(item!=null){
											// The status rule: id 2 with mode 4 gives "4", id 3
											// with mode 4 gives "2", and any id with mode 10 gives
											// "4"; every other case gives "2".
											if((id == 2 && mode == 4) || mode == 10) {
												item.setStatus("4");
											} else {
												item.setStatus("2");
											}
											EarnIntegralCache.getInstance().save(item);
										}
										ToastUtil.show(R.string.txt_earn_integral_success);
										Message msg = new Message();
										msg.what=1287;
										MessageCenter.send(msg);
									} else if (result.getCode() == 2) {
										// Code 2 applies the same status update and cache save as
										// code 0, so the item is marked either way.
										if(item!=null){
											if((id == 2 && mode == 4) || mode == 10) {
												item.setStatus("4");
											} else {
												item.setStatus("2");
											}
											EarnIntegralCache.getInstance().save(item);
										}
										ToastUtil.show(R.string.txt_earn_integral_again);
										// Message 1287 is sent after both code 0 and code 2, so
										// listeners refresh in either case.
										Message msg = new Message();
										msg.what=1287;
										MessageCenter.send(msg);
									}
								}
							} else {
								ToastUtil.show(R.string.txt_network_exception);
							}
						}
					});
		}else {
			ToastUtil.show(R.string.txt_network_exception);
		}
	}
}
