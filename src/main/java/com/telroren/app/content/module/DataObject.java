/*
 * Holds the paging and loading state of one list: rows, page and retry counters, request and
 * last-page flags, and a reload time.
 */
package com.telroren.app.content.module;

import java.util.ArrayList;

public class DataObject {
	public ArrayList mListingData;
	public String mFirstShowTime;
	public boolean mIsRequesting;
	public boolean mIsLastPage;
	public String mTotal;
	public String mMessage;
	public int mCurrentPage;
	public long mReloadTime;
	public boolean mIsUsing;
	public int mAction;
	public boolean mIsLoaded;
	public int mTotalNoticeNum;
	public long mFirstLoadDate;
	public String mBrowseRecordResultCode;
	public int mRetryCount;
	public String mListingType;
	public boolean mIsEmptyList;
	public boolean mDisableReload;
	public String mTips;
	
	public DataObject() {
		mListingData = new ArrayList();
		mFirstShowTime = "";
		mIsRequesting = false;
		mIsLastPage = false;
		mTotal = "0";
		mCurrentPage = 0;
		mReloadTime = -1;
		mIsUsing = false;
		mAction = 0;
		mIsLoaded = false;
		mTotalNoticeNum = 0;
		mFirstLoadDate = -1;
		mBrowseRecordResultCode = "0";
		mRetryCount = 0;
		mMessage = "";
		mListingType = "";
		mIsEmptyList = false;
		mTips = "";
	}
	
	/**
	 * Treats mReloadTime as epoch milliseconds and is true once more than interval seconds have
	 * passed. A reload 90,000 ms ago with interval 60 gives -90 < -60, so true, while 60,500 ms
	 * truncates to -60 and gives false. A reload time of 0 or -1, or mDisableReload, gives false.
	 */
	public boolean isExpireWithInterval(long interval) {
		if (mReloadTime > 0 && !mDisableReload) {
			long timeStamp = (mReloadTime - System.currentTimeMillis()) / 1000;
			if (timeStamp < -interval) {
				return true;
			}
		}
		
		return false;
	}
}
