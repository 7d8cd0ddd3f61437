package com.galrivio.bip.components.nodered.dto;

import com.fasterxml.jackson.databind.JsonNode;

/**
 * Body of the Node-RED calls: the status code as text, a message and the data object.
 */
public class NodeRedResponseDTO {

	/**
	 * Kept as text, so the JSON carries the status as a string: the tests expect "200", not 200.
	 */
	private String code;

	private String message;

	private JsonNode data;

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public JsonNode getData() {
		return data;
	}

	public void setData(JsonNode data) {
		this.data = data;
	}
}
