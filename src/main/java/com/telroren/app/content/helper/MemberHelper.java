/*
 * Decides VIP status by checking whether a "yyyy-MM-dd HH:mm:ss" expiry string lies after the
 * current time.
 */
package com.telroren.app.content.helper;

import com.telroren.app.content.module.Member;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class MemberHelper {
	public ArrayList<Member> mMembers;
	
	public static boolean isVIP( String sVipExpire ){
		
		if( sVipExpire == null || sVipExpire.trim().isEmpty()) return false;
		
		try {
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Formatting and reparsing drops milliseconds, so both times compare to the whole
			// second.
			Date dNow = formatter.parse(formatter.format(new Date()));
			Date dValidDate = formatter.parse( formatter.format( formatter.parse(sVipExpire.trim()) ) );
			if( dNow.before(dValidDate) ){
				return true;
			}
		} catch (ParseException e) {
			// An unparsable expiry counts as not VIP.
			e.printStackTrace();
		}
		return false;
	}
}
