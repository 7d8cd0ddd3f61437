/*
 * Works out the logged-in user's Node red access by asking the login user-details service about
 * authorities. It returns a JSON object with user_access and user_name, or null when no checked
 * authority matches.
 */
package com.galrivio.bip.components.nodered.services;

import com.galrivio.ap.components.loginmodule.settings.security.IApLoginCustomUserDetailsService;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class NodeRedService implements INodeRedService {

	@Autowired
	private IApLoginCustomUserDetailsService apLoginCustomUserDetailsService;

	/**
	 * FULL_ACCESS serves both as an authority name to check and as the reported access value.
	 */
	public static String FULL_ACCESS = "FULL_ACCESS";
	public static String READ_ONLY = "READ_ONLY";

	public static String USER_ACCESS = "user_access";
	public static String USER_NAME = "user_name";

	public static String EDIT_NR = "EDIT_NR";
	public static String VIEW_NR = "VIEW_NR";

	@Override
	public JSONObject retrieveUserAccess() {
		JSONObject userJsonObject = null;

		// Edit-level authorities are tested first, so a user holding both EDIT_NR and VIEW_NR is
		// reported as FULL_ACCESS.
		if (apLoginCustomUserDetailsService.userHasAuthority(EDIT_NR,
				apLoginCustomUserDetailsService.getLoggedInUserName())
				|| apLoginCustomUserDetailsService.userHasAuthority(FULL_ACCESS,
						apLoginCustomUserDetailsService.getLoggedInUserName())) {
			userJsonObject = new JSONObject();
			userJsonObject.put(USER_ACCESS, FULL_ACCESS);
			userJsonObject.put(USER_NAME, apLoginCustomUserDetailsService.getLoggedInUserName());
			return userJsonObject;
		}

		if (apLoginCustomUserDetailsService.userHasAuthority(VIEW_NR,
				apLoginCustomUserDetailsService.getLoggedInUserName())) {
			userJsonObject = new JSONObject();
			userJsonObject.put(USER_ACCESS, READ_ONLY);
			userJsonObject.put(USER_NAME, apLoginCustomUserDetailsService.getLoggedInUserName());
			return userJsonObject;
		}
		// Still null here, which the controller turns into a 400 response.
		return userJsonObject;
	}
}
