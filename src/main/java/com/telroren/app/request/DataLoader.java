package com.telroren.app.request;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;

import com.telroren.app.R;
import com.telroren.app.content.MyApplication;
import com.telroren.app.content.activity.main.SplashActivity;
import com.telroren.app.content.global.AppBuildInType;
import com.telroren.app.content.global.AppGlobal;
import com.telroren.app.content.helper.BadgeReloadHelper;
import com.telroren.app.content.helper.YesNoHelper;
import com.telroren.app.content.module.Blog;
import com.telroren.app.content.module.Chat;
import com.telroren.app.content.module.DataObject;
import com.telroren.app.content.module.Member;
import com.telroren.app.content.module.Notice;
import com.telroren.app.framework.connection.ETConnection;
import com.telroren.app.framework.connection.authorization.TokenHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Process-wide cache of paged listings. Each listing lives under a string key in three maps: the
 * current page data, the request object that fills it, and an optional backup kept for failed
 * reloads. Every registered delegate hears about every key, so callbacks must check which key they
 * got.
 */
public class DataLoader implements MemberRequest.Delegate,
BookMarkRequest.Delegate,
BlogRequest.Delegate,
NoticeRequest.Delegate,
YesNoRequest.Delegate,
ChatRequest.Delegate,
BadgeReloadHelper.BadgeReloadHelperDelegate,
ContactInfoRequest.Delegate{
	/**
	 * Starts true and is never set back to true in this class. Any request error turns it off, and
	 * so does checkReloadData once nothing is left to preload.
	 */
	private boolean mIsAutoLoad = true;
	
	static public final String kType_MemberListing_Hotmember = "kType_MemberListing_Hotmember";
	static public final String kType_MemberListing_ActiveMember = "kType_MemberListing_ActiveMember";
	static public final String kType_MemberListing_BrowseRecord = "kType_MemberListing_BrowseRecord";
	static public final String kType_MemberListing_Favourite = "kType_MemberListing_Favourite";
	static public final String ListingType_Grid = "grid";
	static public final String ListingType_List = "list";
	static public final String kType_ContactInfoListing = "kType_ContactInfoListing";
	
	/**
	 * -1 means "follow the listing type the server sent". Any other value overrides it for every
	 * listing: 0 is list, 1 is grid (see getListingType).
	 */
	public static int sOverrideListingType = -1;
	
	// Blog
	static public final String kType_BlogListing_AllMember = "kType_BlogListing_AllMember";
	static public final String kType_BlogListing_MySelf = "kType_BlogListing_MySelf";
	// Blog (Notice)
	static public final String kType_BlogListing_Notice = "kType_BlogListing_Notice";
	
	//YesNoType
	
	static public final String kType_YesNoListing_Default = "kType_YesNoListing_Default";
	
	// Chat
	static public final String kType_ChatListing_AllMember = "kType_ChatListing_AllMember";
	static public final String kType_ChatListing_MatchedMember = "kType_ChatListing_MatchedMember";
	static public final String kType_ChatListing_FavouriteMember = "kType_ChatListing_FavouriteMember";
	
	static public final String kType_BlogListing_Member = "kType_BlogListing_Member";
	
	//--------------------------------- variables --------------------------------------
	private Context mContext;
	/**
	 * Created on the first SharedLoader call and then reused for the life of the process.
	 */
	private static DataLoader sDataLoader;
	private ArrayList<DataLoaderDelegate> mDelegates;
	/**All Request */
	private Map<String, Object> mRequest = new HashMap<String, Object>();
	/**All Listing Data (Current) */
	private Map<String, DataObject> mData = new HashMap<String, DataObject>();
	/**All Listing Data (After retry), Retry fails then restore to original content */
	private Map<String, DataObject> mOldData = new HashMap<String, DataObject>();
	
	/**
	 * Delegates get the key only. They read the result with getDataWithKey(key).
	 */
	public interface DataLoaderDelegate{
		void didDataLoadFininsh(String key);
		void didDataLoadFail(String key);
		void didDataLoadRefresh(String key);
	}
	
	public void init(){
		
	}
	
	// Remove delegates
	public void clearAllDelegate() {
		// Lazily creates the list so that clearing before any delegate was added does not throw.
		if (mDelegates == null) {
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		mDelegates.clear();
	}
	
	// Clear all listing data
	public void clearAllData() {
		if (mData == null) {
			mData = new HashMap<String, DataObject>();
		}
		mData.clear();
	}
	
	// Add delegate (If it's already in, will NOT add)
	public void addDelegate(DataLoaderDelegate delegate){
		if(mDelegates == null){
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		
		// Each delegate is added once. Notifications go out in the order delegates were added.
		if(!mDelegates.contains(delegate)){
			mDelegates.add(delegate);
		}
	}
	
	// Remove delegate
	public void removeDelegate(DataLoaderDelegate delegate){
		if(mDelegates == null){
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		
		// Removing a delegate that is not registered is a no-op.
		if(mDelegates.contains(delegate)){
			mDelegates.remove(delegate);
		}
	}
	
	// ----------------------------------Data Object----------------------------------
	// Create Data object
	public DataObject newListingData(){
		DataObject p_DataObject = new DataObject();
		return p_DataObject;
	}
	
	// ----------------------------------Request Service--------------------------------
	// Create request object
	public MemberRequest newMemberRequest(Context p_context){
		MemberRequest p_MemberRequest = new MemberRequest(p_context);
		
		// set this to receive delegate
		p_MemberRequest.mDelegate = this;
		return p_MemberRequest;
	}
	
	// Create request object
	public BookMarkRequest newBookmarkRequest(Context p_context){
		BookMarkRequest p_BookMarkRequest = new BookMarkRequest(p_context);
		
		// set this to receive delegate
		p_BookMarkRequest.mDelegate = this;
		
		return p_BookMarkRequest;
	}
	
	// Create request object
	public BlogRequest newBlogRequest(Context p_context){
		BlogRequest p_BlogRequest = new BlogRequest(p_context);
		
		// set this to receive delegate
		p_BlogRequest.mDelegate = this;
		
		return p_BlogRequest;
	}
	
	public YesNoRequest newYesNoRequest(Context p_context){
		YesNoRequest p_YesNoRequest = new YesNoRequest(p_context);
		p_YesNoRequest.mDelegate = this;
		return p_YesNoRequest;
	}
	
	public ChatRequest newChatRequest(Context p_context){
		ChatRequest p_ChatRequest = new ChatRequest(p_context);
		p_ChatRequest.mDelegate = this;
		return p_ChatRequest;
	}
	
	// request notice
	public NoticeRequest newNoticeRequest(Context p_context){
		NoticeRequest p_NoticeRequest = new NoticeRequest(p_context);
		
		p_NoticeRequest.mDelegate = this;
		
		return p_NoticeRequest;
	}
	
	// request contact
	public ContactInfoRequest newContactInfoRequest(Context p_context){
		ContactInfoRequest p_ContactRequest = new ContactInfoRequest(p_context);
		
		p_ContactRequest.mDelegate = this;
		
		return p_ContactRequest;
	}
	
	// Cancel all connection
	public void cancelAllConnection() {
		// Each entry is removed from the map before it is detached. When the detached request
		// later answers, getKeyFromRequest returns null and the answer is dropped.
		String p_Key = "";
		// iterate over a copy of the keys, the map is modified inside the loop
		for (Iterator<String> iterator = new ArrayList<String>(mRequest.keySet()).iterator(); iterator.hasNext();) {
			p_Key = iterator.next();
			
			Object p_Object = mRequest.remove(p_Key);
			
			cancelConnectionWithObject(p_Object);
		}
	}
	
	/**
	 * Detach this loader from the request object so its result is ignored.
	 * @param p_Object
	 * */
	public void cancelConnectionWithObject(Object p_Object){
		
		// Matching uses the exact class, so an instance of a subclass is left attached. Only the
		// four request types listed are detached. A null argument throws on getClass.
		if(p_Object.getClass().equals(MemberRequest.class)){
			((MemberRequest) p_Object).mDelegate = null;
		}else
			if(p_Object.getClass().equals(BlogRequest.class)){
				((BlogRequest) p_Object).mDelegate = null;
		}else
			if(p_Object.getClass().equals(YesNoRequest.class)){	
				((YesNoRequest) p_Object).mDelegate = null;
		}else
			if(p_Object.getClass().equals(ChatRequest.class)){
				((ChatRequest) p_Object).mDelegate = null;
		}
	}

	// Get the key of the request object
	public String getKeyFromRequest(Object p_Object){
		if(mRequest.containsValue(p_Object)){
			for(String p_Key : mRequest.keySet()){
				if(p_Object.equals(mRequest.get(p_Key))){
					return p_Key;
				}
			}
		}
		return null;
	}
	
	// Get the key of the data object
	public String getKeyFromData(Object p_Object){
		if(mData.containsValue(p_Object)){
			for(String p_Key : mData.keySet()){
				if(p_Object.equals(mData.get(p_Key))){
					return p_Key;
				}
			}
		}
		return null;
	}
	
	/**
	 * Registers for badge updates once, when the shared instance is built. didReceiveNewMessage
	 * then clears the affected listings.
	 */
	public DataLoader(Context p_context){
		// add these notification listeners
		BadgeReloadHelper.SharedHelper(p_context).addDelegate(this);
	}
	
	// Shared instance
	public static DataLoader SharedLoader(Context p_context){
		if(sDataLoader == null){
			sDataLoader = new DataLoader(p_context);
		}
		sDataLoader.mContext = p_context;
		
		return sDataLoader;
	}
	
	/**
	 * Whether the listing data of the key is old enough to be refreshed manually
	 * @param p_Key
	 * */
	public boolean canRefresh(String p_Key){
		DataObject data = getDataWithKey(p_Key);
		boolean isExpire = data.isExpireWithInterval(
        		AppBuildInType.SharedBuildType().getIntegerValue("refreshListingDataManually", 120));
		return isExpire;
	}

	//--------------Badge-----------------
	// Received new message
	@Override
	public void didReceiveNewMessage(int p_MessageType){
		// Message type 3 resets both chat listings, 2 resets the yes/no listing, and 1 resets the
		// browse record. Any other type is ignored. Each reset drops the running request and tells
		// delegates to refresh.
		if(p_MessageType == 3){
			// Clear chat data
			clearDataWithKey(kType_ChatListing_MatchedMember);
			clearDataWithKey(kType_ChatListing_AllMember);
			
			// Set the message
			callBackRefresh(kType_ChatListing_MatchedMember);
			callBackRefresh(kType_ChatListing_AllMember);
		}else if(p_MessageType == 2){
			// Clear yes/no data
			clearDataWithKey(kType_YesNoListing_Default);
			
			// Set the message
			callBackRefresh(kType_YesNoListing_Default);
		}else if(p_MessageType == 1){
			// Clear browse record data
			clearDataWithKey(kType_MemberListing_BrowseRecord);
			
			// Set the message
			callBackRefresh(kType_MemberListing_BrowseRecord);
		}
	}
	// Clear data with key
	public void clearDataWithKey(String p_Key) {
		// Cancel request
		if(mRequest.containsKey(p_Key)){
			// Detach before dropping, so a reply already on its way cannot write into the fresh
			// object.
			cancelConnectionWithObject(mRequest.remove(p_Key));
		}
		
		mData.put(p_Key, newListingData());
	}
	
	// Get data with key, old data takes priority, create it if missing
	public DataObject getDataWithKey(String p_Key){
		
		if(mData == null){
			mData = new HashMap<String, DataObject>();
		}
		
		if(hasOldData(p_Key)){
			mData.put(p_Key, mOldData.get(p_Key));
		}else{
			if(!mData.containsKey(p_Key)){
				mData.put(p_Key, new DataObject());
			}
		}
		return mData.get(p_Key);
	}
	
	// reload data
	public void reloadDataWithKey(Context p_Context, String p_Key){
		Log.d("Dana", "----------- reloadDataWithKey -------------");
		// clearDataWithKey already installs a fresh object. The next line replaces it with another
		// fresh one, so the result is the same empty entry.
		clearDataWithKey(p_Key);
		mData.put(p_Key, newListingData());
		
		if(p_Key.equalsIgnoreCase(kType_MemberListing_ActiveMember)){
			// The new request replaces any stored one before the request method runs. The request
			// method then finds it in the map and reuses it.
			mRequest.put(p_Key, newMemberRequest(p_Context));
			requestMemberListingWithKey(p_Key);
		}else
			if(p_Key.equalsIgnoreCase(kType_MemberListing_Hotmember)){
				mRequest.put(p_Key, newMemberRequest(p_Context));
				requestMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_MemberListing_BrowseRecord)){
				mRequest.put(p_Key, newMemberRequest(p_Context));
				requestMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_MemberListing_Favourite)){	
				mRequest.put(p_Key, newBookmarkRequest(p_Context));
				requestBookmarkListingWithKey(p_Key);
			}
			else if(p_Key.equalsIgnoreCase(kType_YesNoListing_Default)){
				mRequest.put(p_Key, newYesNoRequest(p_Context));
				requestYesNoListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_ChatListing_AllMember)){
				mRequest.put(p_Key, newChatRequest(p_Context));
				requestChatListing(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_ChatListing_MatchedMember)){
				mRequest.put(p_Key, newChatRequest(p_Context));
				requestChatListing(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_ChatListing_FavouriteMember)){	
				mRequest.put(p_Key, newChatRequest(p_Context));
				requestChatListing(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_BlogListing_AllMember)){	
				mRequest.put(p_Key, newBlogRequest(p_Context));
				requestBlogMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_BlogListing_MySelf)){
				mRequest.put(p_Key, newBlogRequest(p_Context));
				requestBlogMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_BlogListing_Notice)){	
				mRequest.put(p_Key, newNoticeRequest(p_Context));
				requestNoticeMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_BlogListing_Member)){
				mRequest.put(p_Key, newBlogRequest(p_Context));
				requestBlogMemberListingWithKey(p_Key);
			}else if(p_Key.equalsIgnoreCase(kType_ContactInfoListing)){
				mRequest.put(p_Key, newContactInfoRequest(p_Context));
				requestContactInfoListingWithKey(p_Key);
			}
	}
	
	// clear the expired data by an interval
	public void checkAndClearExpiredData(){
		// Browse record, favourite, per-member blog and contact listings are not on this list, so
		// they never expire through this method.
		final String[] p_Keys = {
				kType_MemberListing_Hotmember,
				kType_MemberListing_ActiveMember,
				kType_BlogListing_AllMember,
				kType_BlogListing_Notice,
				kType_BlogListing_MySelf,
				kType_ChatListing_AllMember,
				kType_ChatListing_MatchedMember,
				kType_ChatListing_FavouriteMember,
				kType_YesNoListing_Default
			};
		checkAndClearExpriedData(p_Keys);
		
	}
	
	
	/**
	 * Clear the listing data of the key if it is expired and not requesting
	 * @param p_Key
	 * */
	public void checkAndClearExpriedData(String p_Key){
		String[] p_Keys = {p_Key};
		checkAndClearExpriedData(p_Keys);
	}
	
	/**
	 * Clear the listing data of the keys if it is expired and not requesting
	 * @param p_Keys
	 * */
	public void checkAndClearExpriedData(String[] p_Keys){
		// Keys with no data yet are skipped rather than created.
		for(String p_Key : p_Keys){
			if(mData.containsKey(p_Key)){
				DataObject data = mData.get(p_Key);
				// A listing with a request in flight is never cleared. Clearing it would detach
				// the request and lose the page being loaded.
				if(!data.mIsRequesting){
					boolean isExpire = data.isExpireWithInterval(
			        		AppBuildInType.SharedBuildType().getIntegerValue("refreshListingData", 900));
					if(isExpire){
						clearDataWithKey(p_Key);
					}
				}
			}
		}
	}
	
	// Callback method to call delegates (Failed)
	public void callBackFail(String p_Key){
		if(mDelegates == null){
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		for(DataLoaderDelegate delegate : mDelegates){
			delegate.didDataLoadFail(p_Key);
		}
	}
	
	// Callback method to call delegates (Refresh UI)
	public void callBackRefresh(String p_Key){
		if(mDelegates == null){
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		for(DataLoaderDelegate delegate : mDelegates){
			delegate.didDataLoadRefresh(p_Key);
		}
	}
	
	// Callback method to call delegates (Successful)
	public void callBackFinished(String p_Key){
		if(mDelegates == null){
			mDelegates = new ArrayList<DataLoader.DataLoaderDelegate>();
		}
		for(DataLoaderDelegate delegate : mDelegates){
			delegate.didDataLoadFininsh(p_Key);
		}
	}
	
	//----------------------------------Old Data--------------------------------------------
	// If the data is failed, it will restore to old data
	// Add old data (backup)
	public void keepOldDataForErrorUse(String p_Key){
		if(mOldData == null){
			mOldData = new HashMap<String, DataObject>();
		}
		
		mOldData.put(p_Key, mData.get(p_Key));
	}
	
	// Remove old data and restore to main data object
	public void restoreOldData(String p_Key){
		if(mOldData == null){
			mOldData = new HashMap<String, DataObject>();
		}
		if(mOldData.containsKey(p_Key)){
			mData.put(p_Key, mOldData.remove(p_Key));
		}
	}
	
	// Remove old data
	public void clearOldData(String p_Key){
		if(mOldData == null){
			mOldData = new HashMap<String, DataObject>();
		}
		
		if(mOldData.containsKey(p_Key)){
			mOldData.remove(p_Key);
		}
	}
	
	// Check whether old data exists
	public boolean hasOldData(String p_Key){
		if(mOldData == null){
			mOldData = new HashMap<String, DataObject>();
		}
		
		return mOldData.containsKey(p_Key);
	}

	//----------------------------------Member (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestMemberListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_MemberListing_Hotmember,
				kType_MemberListing_ActiveMember,
				kType_MemberListing_BrowseRecord
				);
		// Unsupported keys are reported to every delegate as a failure, and no data or request
		// entry is created for them.
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "MemberListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_MemberRequest = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_MemberRequest = mRequest.get(p_Key);
		}else{
			// A request created here uses the context from the last SharedLoader call, not a
			// caller-supplied one.
			mRequest.put(p_Key, newMemberRequest(mContext));
			p_MemberRequest = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		// This one guard stops both duplicate requests and paging past the end. The flag is
		// cleared only by a result handler or an error handler, so a request that never answers
		// blocks this key until it is cleared.
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestMemberListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			// contains is enough here because the key already passed the exact-match check above.
			if(p_Key.contains(kType_MemberListing_Hotmember)){
				((MemberRequest)p_MemberRequest).getMemberList("outstanding");	
			}else if(p_Key.contains(kType_MemberListing_ActiveMember)){
				((MemberRequest)p_MemberRequest).getMemberList("online");
			}else if(p_Key.contains(kType_MemberListing_BrowseRecord)){
				((MemberRequest)p_MemberRequest).getBrowseRecordList(p_DataObject.mFirstShowTime, Integer.toString(p_DataObject.mCurrentPage));
			}
		}
	}
	
	
	//----------------------------------Bookmark (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestBookmarkListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_MemberListing_Favourite
				);
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "BookMarkListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newBookmarkRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestBookMarkListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			if(p_Key.contains(kType_MemberListing_Favourite)){
				((BookMarkRequest)p_Request).getBookMarkList(p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage));	
			}
		}
	}
	
	//----------------------------------YesNo (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestYesNoListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_YesNoListing_Default
				);
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "YesNoListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newYesNoRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestYesNoListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			if(p_Key.contains(kType_YesNoListing_Default)){
				((YesNoRequest)p_Request).GetList();	
			}
		}
	}
	
	//-----------------------------Blog Member (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestBlogMemberListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_BlogListing_AllMember,
				kType_BlogListing_MySelf,
				kType_BlogListing_Member
				);
		// startsWith lets per-member keys ("kType_BlogListing_Member__" plus a pkey) through, even
		// though the list below holds only the bare prefix.
		if(!p_Key.startsWith(kType_BlogListing_Member) && !supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "BlogMemberListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newBlogRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestBlogMemberListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			// The order of these checks matters. "kType_BlogListing_Member__x" contains only the
			// member prefix, so it falls through to the last branch, and the other two keys never
			// contain it.
			if(p_Key.contains(kType_BlogListing_AllMember)){
				((BlogRequest)p_Request).getList(p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage), "");	
			}else if(p_Key.contains(kType_BlogListing_MySelf)){
				((BlogRequest)p_Request).getList(p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage), AppGlobal.mMember().mPkey);
			}else if(p_Key.contains(kType_BlogListing_Member)){
				// the member pkey follows "__" in the key
				String p_ArrayKey[] = p_Key.split("__");
				// The bare key without a suffix gives one element and sends no request. The page
				// counter and the requesting flag have already been raised at this point.
				if(p_ArrayKey.length > 1){
					((BlogRequest)p_Request).getList(p_DataObject.mFirstShowTime,
							Integer.toString(p_DataObject.mCurrentPage), p_ArrayKey[1]);
				}else{
					Log.e("DataLoader", "requestBlogMemberListingWithKey:Pkey Not Found)");
				}
			}
		}
	}
	
	//----------------------------------Notice Member (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestNoticeMemberListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_BlogListing_Notice
				);
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "NoticeMemberListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newNoticeRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestNoticeMemberListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			if(p_Key.contains(kType_BlogListing_Notice)){
				((NoticeRequest)p_Request).getList(p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage));	
			}
		}
	}
	
	//-----------------------------Contact (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestContactInfoListingWithKey(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_ContactInfoListing
				);
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "ContactInfoListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newContactInfoRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestContactInfoListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			if(p_Key.contains(kType_ContactInfoListing)){
				((ContactInfoRequest)p_Request).getList(p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage));	
			}
		}
	}
	
	/**
	 * Get blog listing key with the pkey of the member
	 * */
	static public String getBlogMemberListingKeyWithMemberPkey(String pkey){
		return kType_BlogListing_Member + "__" + pkey;
	}
	
	//----------------------------------Chat (Request)-------------------------------------
	/**
	 * Request the next page of listing data, the result is delivered by didDataLoadFininsh
	 * 
	 * Nothing is requested while a request is running or the last page is loaded
	 * 
	 * @param  p_Key : Key from list data
	 * */
	public void requestChatListing(String p_Key){
		// check supported list
		List<String> supportKeyList = Arrays.asList(
				kType_ChatListing_AllMember,
				kType_ChatListing_MatchedMember,
				kType_ChatListing_FavouriteMember
				);
		if(!supportKeyList.contains(p_Key)){
			Log.e("DataLoader", "ChatListing Not Support Key:" + p_Key);
			callBackFail(p_Key);
			return ;
		}
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}else{
			mData.put(p_Key, newListingData());
			p_DataObject = mData.get(p_Key);
		}
		
		// check request first
		Object p_Request = null;

		// use for direct update the request
		if(mRequest.containsKey(p_Key)){
			p_Request = mRequest.get(p_Key);
		}else{
			mRequest.put(p_Key, newChatRequest(mContext));
			p_Request = mRequest.get(p_Key);
		} 
		
		boolean isRequesting = p_DataObject.mIsRequesting;
		// Don't request if it's last page
		boolean isLastPage = p_DataObject.mIsLastPage;
		
		if(isRequesting || isLastPage){
			// Do nothing until the request is finished
		}else{
			Log.e("DataLoader","requestChatListingWithKey:"+p_Key);
			p_DataObject.mIsRequesting = true;
			p_DataObject.mCurrentPage++;
			
			// chat listing type: 3 all, 4 matched, 5 favourite
			if(p_Key.contains(kType_ChatListing_AllMember)){
				((ChatRequest)p_Request).getChatList(
						"3",p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage));
			}else
				if(p_Key.contains(kType_ChatListing_MatchedMember)){
					((ChatRequest)p_Request).getChatList(
							"4",p_DataObject.mFirstShowTime,
							Integer.toString(p_DataObject.mCurrentPage));
			}else
				if(p_Key.contains(kType_ChatListing_FavouriteMember)){
					((ChatRequest)p_Request).getChatList(
							"5",p_DataObject.mFirstShowTime,
						Integer.toString(p_DataObject.mCurrentPage));	
				}
		}
	}
	
	//----------------------------------Delegates---------------------------------------
	@Override
	public void didMemberRequest_GetMemberListFinished(MemberRequest p_Request, 
			ArrayList<Member> memberList, String firstshowtime, String total,
			boolean is_last_page, String message, String brwResultCode, String strListingType, boolean isEmptyList) {
		
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didMemberRequest_GetMemberListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;

		// Page 1 replaces the list, and later pages append to it. mFirstLoadDate records when the
		// current page-1 load arrived.
		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstshowtime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = is_last_page;
		p_DataObject.mTotal = total;
		p_DataObject.mBrowseRecordResultCode = brwResultCode;
		p_DataObject.mRetryCount = 0;
		p_DataObject.mMessage = message;
		p_DataObject.mListingType = strListingType;
		p_DataObject.mIsEmptyList = isEmptyList;
		
		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		// Stamped on every page, and used with mFirstLoadDate as the listing's timestamps.
		p_DataObject.mReloadTime = System.currentTimeMillis();

		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}	
	
	@Override
	public void didMemberRequest_Error(MemberRequest p_Request, int reqType, 
			String message, ETConnection.ConnectionErrorType type, int statusCode) {
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didMemberRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// After checking logout
		// if token is nil, then logout. Because of service request running background, if the request failed, we should logout.
		if(TokenHelper.Selected_TokenInfo == null){
			
			// Check if this activity existed or not, because after logout, the activity is stopped.
			if(MyApplication.getApplication().mCurrentActivity == null){
				try {
					System.exit(0);
				} catch (Exception e) {
				}
			}else{
				Intent p_Intent = new Intent(MyApplication.getApplication(), SplashActivity.class);
				p_Intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
				p_Intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				p_Intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
				MyApplication.getApplication().startActivity(p_Intent);
			}
			
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestMemberListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			// After silent retries run out, the user chooses between the two buttons below. Only
			// the member listing has this alert and the logout check above. The other error
			// handlers stop after their silent retries.
			String p_ShowMessage = AppGlobal.showErrorMeesageWithType(mContext, message,
					type, this, p_Request, reqType, statusCode);
			if(type == ETConnection.ConnectionErrorType.NoNetwork){
				// Replaces the computed message with the no-network string, in the language of the
				// context the alert is shown in.
				p_ShowMessage = mContext.getResources().getString(R.string.NoNetwork_Error);
			}
			

			final DataObject p_FinalData = p_DataObject;
			AppGlobal.showAlertConfirmAndRetry(mContext, p_ShowMessage, new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// go to the home screen and quit
					try{
						Intent intent = new Intent();
						intent.setAction("android.intent.action.MAIN");
						intent.addCategory("android.intent.category.HOME");
						MyApplication.getApplication().mCurrentActivity.startActivity(intent);
						System.exit(0);
					}catch(Exception ex){
						System.exit(0);
					}
				}
			},
			new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Resets the count so the listing gets its full set of silent retries again
					// after this manual retry. The default delay of 5 seconds becomes 5000 ms.
					p_FinalData.mRetryCount = 0;
						
			        // Retry after the interval set in the build type
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							DataLoader.this.requestMemberListingWithKey(p_Key);
							
						}}, AppBuildInType.SharedBuildType().getIntegerValue(
								"retryGetDataFailRetryInterval", 5)*1000);	

				}
			});
		}
	}

	@Override
	public void didBookMarkRequest_GetListFinished(BookMarkRequest p_Request, 
			ArrayList<Member> memberList, String firstshowtime, boolean is_last_page,
			String strListingType) {
		
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didBookMarkRequest_GetListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestBookmarkListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		
		// The bookmark reply carries no total or message, so only the listing type is copied here,
		// next to the paging fields.
		p_DataObject.mListingType = strListingType;
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;
		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstshowtime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = is_last_page;

		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();
		
		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}

	@Override
	public void didBookMarkRequest_Error(BookMarkRequest p_Request, int connectType,
			String errorMessage, ETConnection.ConnectionErrorType type, int responseCode) {
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didBookMarkRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestBookmarkListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestBookmarkListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			callBackFail(p_Key);
		}
	}
	@Override
	public void didBlogRequest_GetListFinished(BlogRequest p_Request, 
			ArrayList<Blog> memberList, String firstshowtime, boolean is_last_page) {
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didBlogRequest_GetListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestBlogMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}

		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;
		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstshowtime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = is_last_page;

		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();
		
		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}
	
	@Override
	public void didBlogRequest_Error(BlogRequest p_Request, int connectType,
			String errorMessage, int redirectActionType, int actionType,
			ETConnection.ConnectionErrorType type, int responseCode) {
		
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didBlogRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestBlogMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestBlogMemberListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			callBackFail(p_Key);
		}
	}
	
	@Override
	public void didYesNoRequest_GetListFinished(YesNoRequest p_Request,
			ArrayList<Member> memberList) {
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didYesNoRequest_GetListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestYesNoListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}

		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;
		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// remove already added members from the received list
		ArrayList<Member> removedMembers = new ArrayList<Member>();
		ArrayList<String> addedMemberPkeys = YesNoHelper.getSharedHelper(mContext).getAddedMemberPkeys();
		
		Member tmpMember = null;
		for (Iterator<Member> iterator = memberList.iterator(); iterator
				.hasNext();) {
			tmpMember = iterator.next();
			
			// Matches are collected first and removed in a second pass. Removing while walking
			// memberList with its own iterator would throw ConcurrentModificationException.
			if(addedMemberPkeys.contains(tmpMember.mPkey)){
				removedMembers.add(tmpMember);
			}
		}
		
		for (Iterator<Member> iterator = removedMembers.iterator(); iterator
				.hasNext();) {
			tmpMember = iterator.next();
			
			memberList.remove(tmpMember);
		}
		
		// Appended after the filter above, so only the remaining members are kept.
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();

		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}

	@Override
	public void didYesNoRequest_Error(YesNoRequest p_Request,
			int requestType, String message, int redirectActionType,
			int showPopUpType, ETConnection.ConnectionErrorType type, int responseCode) {
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didYesNoRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestYesNoListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestYesNoListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			callBackFail(p_Key);
		}
	}

	@Override
	public void didChatRequest_GetMemberListFinished(ChatRequest p_Request, 
			ArrayList<Member> memberList,
			String firstshowtime, boolean islastpage, String message, boolean isEmptyList) {
		
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didChatRequest_GetMemberListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestChatListing(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;

		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstshowtime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = islastpage;
		
		p_DataObject.mIsEmptyList = isEmptyList;
		p_DataObject.mMessage = message;

		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();

		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}

	@Override
	public void didChatRequest_Error(ChatRequest p_Request, ETConnection p_Connection,
			int requestType, String message, int redirectActionType, int showPopUpType,
			ETConnection.ConnectionErrorType type, int responseCode) {
		// try to retrieve key from the data
				final String p_Key = getKeyFromRequest(p_Request);
				
				// if cannot find the key of request, no way to update data
				if(p_Key == null){
					Log.e("DataLoader", "didChatRequest_Error: No Key Find");
					return ;
				}
				
				// Get original data
				DataObject p_DataObject = null;

				// check data first
				if(mData.containsKey(p_Key)){
					p_DataObject = mData.get(p_Key);
				}
				
				// if the data has been removed, then reload the request
				if(p_DataObject == null){
					
					mData.put(p_Key, new DataObject());
					// reload the request
					this.requestChatListing(p_Key);
					Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
					return;
				}
				
				// setup is requesting flag
				p_DataObject.mIsRequesting = false;

				//One of request failed, then turn off the auto load
				mIsAutoLoad = false;
				
				// Because of the fail, restore current page to last page
				p_DataObject.mCurrentPage--;
				
				// restore the old data
				if(hasOldData(p_Key)){
					this.restoreOldData(p_Key);
					
					// call delegates
					callBackFinished(p_Key);
					return ;
				}
				
				// Retry up to maxRetryCount times.
				if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
					p_DataObject.mRetryCount++;
					
					// request again after the interval set in the build type
					new Handler().postDelayed(new Runnable(){

						@Override
						public void run() {
							// reload the request
							DataLoader.this.requestChatListing(p_Key);
						}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

				}else{
					callBackFail(p_Key);
				}
	}
	
	@Override
	public void didNoticeRequest_GetListFinished(NoticeRequest p_Request, 
			ArrayList<Notice> memberList, String firstshowtime, boolean islastpage) {
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didNoticeRequest_GetListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestNoticeMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}

		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;
		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstshowtime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = islastpage;

		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();
		
		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}
	
	@Override
	public void didNoticeRequest_Error(NoticeRequest p_Request, int connectionType,
			String sResultMessage, ETConnection.ConnectionErrorType type, int responseCode) {
		
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didNoticeRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestNoticeMemberListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestNoticeMemberListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			callBackFail(p_Key);
		}
	}
	
	@Override
	public void didContactInfoRequest_GetListFinished(ContactInfoRequest p_Request,
			ArrayList<Member> memberList, String message, String firstShowTime,
			boolean isLastPage, String tip) {
		// try to retrieve key from the data
		String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didContactInfoRequest_GetListFinished: No Key Find");
			return ;
		}
		
		// loaded data, then backup data is useless
		clearOldData(p_Key);
		
		DataObject p_DataObject = null;
		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestContactInfoListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// mark as loaded, checkReloadData skips it
		p_DataObject.mAction = 1;
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;
		p_DataObject.mIsLoaded = true;
		p_DataObject.mRetryCount = 0;

		if(p_DataObject.mCurrentPage == 1){
			//Page 1: Clear the data
			
			// Reset the data (clear data)
			p_DataObject.mListingData.clear();
			
			p_DataObject.mFirstLoadDate = System.currentTimeMillis();
		}
		
		// set data page
		p_DataObject.mFirstShowTime = firstShowTime;
		
		// set whether is last page;
		p_DataObject.mIsLastPage = isLastPage;
		p_DataObject.mMessage = message;
		p_DataObject.mTips = tip;

		// combine the items
		p_DataObject.mListingData.addAll(memberList);
		
		p_DataObject.mReloadTime = System.currentTimeMillis();
		
		// call delegates
		callBackFinished(p_Key);
		
		// continue to load all page to the last page if mIsAutoLoad be true
		checkReloadData();
	}

	@Override
	public void didContactInfoRequest_Error(ContactInfoRequest p_Request, 
			int requestType, String message, ETConnection.ConnectionErrorType type,
			int responseCode, int redirectActionType, String contactType, int indexPosition, int isAnswerYes,
			String apiKeyCountryCode, boolean apiKeyCanChangeCountryCode) {
		// try to retrieve key from the data
		final String p_Key = getKeyFromRequest(p_Request);
		
		// if cannot find the key of request, no way to update data
		if(p_Key == null){
			Log.e("DataLoader", "didContactInfoRequest_Error: No Key Find");
			return ;
		}
		
		// Get original data
		DataObject p_DataObject = null;

		// check data first
		if(mData.containsKey(p_Key)){
			p_DataObject = mData.get(p_Key);
		}
		
		// if the data has been removed, then reload the request
		if(p_DataObject == null){
			
			mData.put(p_Key, new DataObject());
			// reload the request
			this.requestContactInfoListingWithKey(p_Key);
			Log.e("DataLoader", "Data was conflict:"+p_Key+" (Reload the request)");
			return;
		}
		
		// setup is requesting flag
		p_DataObject.mIsRequesting = false;

		//One of request failed, then turn off the auto load
		mIsAutoLoad = false;
		
		// Because of the fail, restore current page to last page
		p_DataObject.mCurrentPage--;
		
		// restore the old data
		if(hasOldData(p_Key)){
			this.restoreOldData(p_Key);
			
			// call delegates
			callBackFinished(p_Key);
			return ;
		}
		
		// Retry up to maxRetryCount times.
		if(p_DataObject.mRetryCount < AppBuildInType.SharedBuildType().getIntegerValue("maxRetryCount", 1)){
			p_DataObject.mRetryCount++;
			
			// request again after the interval set in the build type
			new Handler().postDelayed(new Runnable(){

				@Override
				public void run() {
					// reload the request
					DataLoader.this.requestContactInfoListingWithKey(p_Key);
				}}, AppBuildInType.SharedBuildType().getIntegerValue("getDataFailRetryInterval", 3)*1000);

		}else{
			callBackFail(p_Key);
		}
	}
	
	// Load the pages listed in "appPreLoadPage" one after another while auto load is on
    public void checkReloadData()
    {
        if (!mIsAutoLoad) return ;
        
        // "appPreLoadPage" is a comma list of key names without the "kType_" prefix. For example,
        // "MemberListing_Hotmember,ChatListing_AllMember" preloads the hot member list and then
        // the chat list. An empty setting gives one name "", so the key "kType_" is created and
        // matches no request branch.
        String[] LoadPageArray = AppBuildInType.SharedBuildType().getStringValue(
        		"appPreLoadPage", "").split(Pattern.quote(","));
        
        String reloadKey = null;
        boolean isRequesting = false;
        for(String pKey : LoadPageArray){
        	// getDataWithKey creates missing entries, so every configured key gets a DataObject
        	// just by being checked.
        	DataObject pData = getDataWithKey("kType_"+pKey);
            if(pData.mIsRequesting){
                isRequesting = true;
            }else if(!pData.mIsLastPage && !(pData.mAction == 1) && (reloadKey == null)){
            	reloadKey = "kType_" + pKey;
            }
        }

        // Waits while any preload listing is still running. Its reply calls this method again.
        if(!isRequesting){
            if(reloadKey != null){
                //re-request the list
                this.reloadDataWithKey(mContext, reloadKey);
            }else{
            	// Disable for autoload
                mIsAutoLoad = false;
            }
        }
    }
    static public void clearListingType(){
    	sOverrideListingType = -1;
    }
    
    /**
     * Returns the override when one is set. Otherwise "list" (any case) gives 0, and anything
     * else, including null, gives 1 (grid).
     */
    static public int getListingType(String p_strListingType){
    	if(sOverrideListingType == -1){
    		if(p_strListingType != null && p_strListingType.equalsIgnoreCase(ListingType_List)){
        		// list
        		return 0;
        	}else{
        		// default is grid
        		return 1;
        	}	
    	}else{
    		return sOverrideListingType;
    	}
    }
    
    static public int getListingType(DataObject p_DataObject){
    	if(p_DataObject != null){
    		return getListingType(p_DataObject.mListingType);
    	}else{
    		// A null DataObject falls back to the default, which is grid unless an override is
    		// set.
    		return getListingType("");
    	}
    }
    
    /**
     * @param p_ListingType : View Mode
     * */
    public void updateListingType(int p_ListingType){
    	sOverrideListingType = p_ListingType;
    	MemberRequest p_MemberRequest = new MemberRequest(mContext);
    	p_MemberRequest.mDelegate = this;
    	p_MemberRequest.updateListingType((p_ListingType == 1)?ListingType_Grid:ListingType_List);
    }
    
    @Override
	public void didMemberRequest_UpdateListingTypeFinished(
			MemberRequest request) {
		
	}

	//---------------------------- UnUse ----------------------------
	// Un use
	@Override
	public void didBlogRequest_AddBlogFinished(String photoId) {
		
	}

	// Un use
	@Override
	public void didBlogRequest_CheckRight(boolean hasRight) {
		
	}

	// Un use
 	@Override
	public void didBlogRequest_GetLatestBlogFinished(Blog b) {
 		
	}
 	
	// Un use
 	@Override
	public void didChatRequest_AddMsgFinished(boolean isSuccess,
			boolean isShowPhoto, String first_show_time) {
 		
	}

	// Un use
	@Override
	public void didChatRequest_AddPhotoFinished(String photoId, String photoUrl) {
		
	}

	// Un use
	@Override
	public void didChatRequest_CheckUploadRight(ChatRequest request, int count,
			int rightCode, String message, int quota) {
		
	}
	
	// Un use
	@Override
	public void didChatRequest_UnreadCountFinished(int unreadCount) {
		
	}
	// Un use
	@Override
	public void didChatRequest_RemoveConversationFinished(String memberId) {
		
	}
	// Un use
	@Override
	public void didChatRequest_GetDetailConversationFinished(
			ArrayList<Chat> chatList, boolean blocked, String thumbImg,
			boolean isPnsMode, boolean isPnsAvailable, boolean total,
			String mTips, String mMessage, String str) {
		
	}
	// Un use
	@Override
	public void didChatRequest_GetPreviousConversationFinished(
			ArrayList<Chat> chatList, boolean isShowPhoto) {
		
	}
	// Un use
	@Override
	public void didMemberRequest_GetMemberDetailFinished(Member member,
			int userOnlineStatus) {
		
	}
	// Un use
	@Override
	public void didBlogRequest_RemoveBlogFinished(String blogId) {
		
	}
	// Un use
	@Override
	public void didMemberRequest_ShowDailyPromoteFinished(int result,
			ArrayList<Member> promotedMember) {
		
	}

	@Override
	public void didMemberRequest_BrowseRecordUnreadCountFinished(int unread) {
		
	}

	@Override
	public void didMemberRequest_BrowseRecordUpdateUnreadFinished(String memberId){
		
	}

	@Override
	public void didYesNoRequest_UnreadCountFinished(int count,
			int yesQuota, int noQuota, int unreadLikeYouMemberCount) {
		
	}

	@Override
	public void didYesNoRequest_CheckYesNoRight(int count, int rightCode,
			String message, int quota) {
		
	}

	@Override
	public void didYesNoRequest_ClickYesNoFinished(boolean isSuccess,
			int yesOrNo, int likeCount, ArrayList<Member> mMatchedMembers, boolean mRematchable) {
		
	}
	
	@Override
	public void didYesNoRequest_ClickYesNoListFinished(boolean isSuccess,
			int yesOrNo, int remainingCount, ArrayList<Member> memberList, boolean hasLike) {
		
	}

	@Override
	public void didYesNoRequest_GetUnreadMatchedUserListFinished(
			int count, ArrayList<Member> dmemberList, boolean hasLike) {
		
	}
	
	@Override
	public void didBadgeReloaded(int badge_number) {
		
	}

	@Override
	public void didNoticeRequest_UpdateUnreadFinished(String memberId) {
		
	}
}
