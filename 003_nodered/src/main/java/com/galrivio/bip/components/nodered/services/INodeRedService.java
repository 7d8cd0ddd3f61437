/*
 * Contract for reporting the logged-in user's Node red access as JSON.
 */
package com.galrivio.bip.components.nodered.services;

import org.json.JSONObject;

public interface INodeRedService {

	public JSONObject retrieveUserAccess();
}
