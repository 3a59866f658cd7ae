/*
 * Builds a fixed in-memory list of caller records and looks one up by phone number, without
 * reading any storage. getCallerDetails calls getAllCallerDetails, which creates fresh objects on
 * every call, and scans them in insertion order, so a record returned by one call is never the
 * same object as one returned by a later call.
 */
package com.bralatix.app.dao;

import com.bralatix.app.bean.CallerDetails;

import java.util.ArrayList;

public class CallerDao {
	/**
	 * Insertion order is the list order; the two simulator entries have phone numbers without a
	 * leading "+", unlike the rest.
	 */
	public static ArrayList<CallerDetails> getAllCallerDetails() {
		ArrayList<CallerDetails> detailslist = new ArrayList<CallerDetails>();	

		CallerDetails callerDetails = new CallerDetails();
		callerDetails.setCallerName("Alex Carter");
		callerDetails.setCallerPhoneNo("+915550100001");
		callerDetails.setCallerLocation("India");
		callerDetails.setCallerType("Application Analyst");
		callerDetails.setCallerSubType("Wipro");		
		detailslist.add(callerDetails);
		
		CallerDetails callerDetails2 = new CallerDetails();
		callerDetails2.setCallerName("Jordan Blake");
		callerDetails2.setCallerPhoneNo("+915550100002");
		callerDetails2.setCallerLocation("India");
		callerDetails2.setCallerType("CEO");
		callerDetails2.setCallerSubType("Examplecorp");		
		detailslist.add(callerDetails2);
		
		CallerDetails callerDetails4 = new CallerDetails();
		callerDetails4.setCallerName("Devise 2");
		callerDetails4.setCallerPhoneNo("15555215556");
		callerDetails4.setCallerLocation("India");
		callerDetails4.setCallerType("Simulator");
		callerDetails4.setCallerSubType("Kolkata");		
		detailslist.add(callerDetails4);
		
		CallerDetails callerDetails5 = new CallerDetails();
		callerDetails5.setCallerName("Devise 1");
		callerDetails5.setCallerPhoneNo("15555215554");
		callerDetails5.setCallerLocation("India");
		callerDetails5.setCallerType("Simulator");
		callerDetails5.setCallerSubType("Kolkata");		
		detailslist.add(callerDetails5);
		
		CallerDetails callerDetails3 = new CallerDetails();
		callerDetails3.setCallerName("Chimney Servicing");
		callerDetails3.setCallerPhoneNo("+915550100003");
		callerDetails3.setCallerLocation("Kolkata");
		callerDetails3.setCallerType("Telecaller");
		callerDetails3.setCallerSubType("Chimney Service");		
		detailslist.add(callerDetails3);
		
		return detailslist;
	}

	public static CallerDetails getCallerDetails(String callerPhoneNo) {
		for(CallerDetails cd: getAllCallerDetails()){
			// The match is exact string equality, so "15555215556" finds a record but
			// "+15555215556" does not; a null argument matches nothing.
			if(cd.getCallerPhoneNo().equals(callerPhoneNo)){
				return cd;
			}
		}
		// Reached when no phone number matches, including a null argument.
		return null;
	}
}
