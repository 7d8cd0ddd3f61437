/*
 * Serves two GET endpoints under /api/v1: one tells the caller whether the logged-in user may edit
 * or only view the Node red UI, the other tells the caller where Node red is reachable. The first
 * delegates the decision to INodeRedService and answers 400 when it gets back nothing. The second
 * builds the address from configured values. Both turn an org.json object into a Jackson tree by
 * serializing it to text and parsing it again, so the DTO's data field is emitted as a nested JSON
 * object.
 */
package com.galrivio.bip.components.nodered.controller;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galrivio.bip.components.nodered.dto.NodeRedResponseDTO;
import com.galrivio.bip.components.nodered.services.INodeRedService;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import javax.management.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.access.prepost.PreAuthorize;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@Api(tags = "Node red based flow controller")
@RestController
@RequestMapping("/api/v1")
public class NodeRedContoller {

	/**
	 * Supplies the access record. The controller only reads its user_access key and passes the
	 * whole record through as data.
	 */
	@Autowired
	INodeRedService nrService;

	/**
	 * Defaults to the loopback address, which nodeRedUrl treats as a signal to report the
	 * request's host instead.
	 */
	@Value("${nodered.ip:127.0.0.1}")
	private String ipAddress;

	/**
	 * Kept as a String, so the port is written as a quoted JSON value such as "1880".
	 */
	@Value("${nodered.port:1880}")
	private String port;

	/**
	 * SpEL binds AND tighter than OR, so this reads as (license feature NR and VIEW_NR) or
	 * EDIT_NR.
	 */
	@ApiOperation(value = "If the user is authorized to edit Node red UI or view Node red UI, requires VIEW_NR or EDIT_NR privilage.", tags = "NR based flow controller")
	@RequestMapping(value = "/nr", method = RequestMethod.GET, produces = "application/json")
	@PreAuthorize("hasLicenseFeature('NR') AND hasAnyAccess('VIEW_NR') OR hasAnyAccess('EDIT_NR')")
	public ResponseEntity<NodeRedResponseDTO> authorizedToEditAccessNodeRed(
			@RequestHeader(value = "Authorization", required = true) String authorization)
			throws InvalidAttributeValueException, JsonMappingException, JsonProcessingException {
		NodeRedResponseDTO response = null;
		// Returns null when the user holds neither an edit-level nor a view authority.
		JSONObject retriveUserAccess = nrService.retrieveUserAccess();

		// Covers both null and an object with no keys. Either way the caller gets code "400",
		// message "Bad Request" and no data.
		if (retriveUserAccess == null || retriveUserAccess.isEmpty()) {
			response = new NodeRedResponseDTO();
			response.setCode(String.valueOf(HttpStatus.BAD_REQUEST.value()));
			response.setMessage(HttpStatus.BAD_REQUEST.getReasonPhrase());
			return new ResponseEntity<>(response, HttpStatus.BAD_REQUEST);
		}
		response = new NodeRedResponseDTO();
		response.setCode(String.valueOf(HttpStatus.OK.value()));
		// The value is FULL_ACCESS or READ_ONLY, giving for example "Authorized to READ_ONLY".
		// getString would throw if the key were absent.
		response.setMessage("Authorized to " + retriveUserAccess.getString("user_access"));

		ObjectMapper objectMapper = new ObjectMapper();
		// Round-trips through a string because the DTO holds a Jackson node, not an org.json
		// object.
		response.setData(objectMapper.readTree(retriveUserAccess.toString()));

		return new ResponseEntity<>(response, HttpStatus.OK);
	}

	@ApiOperation(value = "API to get node red ip and port", tags = "NR based flow controller")
	@RequestMapping(value = "/nr/url", method = RequestMethod.GET, produces = "application/json")
	@PreAuthorize("hasLicenseFeature('NR') AND hasAnyAccess('VIEW_NR') OR hasAnyAccess('EDIT_NR')")
	public ResponseEntity<NodeRedResponseDTO> nodeRedUrl(
			@RequestHeader(value = "Authorization", required = true) String authorization, HttpServletRequest request) throws InvalidAttributeValueException, JsonMappingException, JsonProcessingException {
		NodeRedResponseDTO response = new NodeRedResponseDTO();
		JSONObject nodeRedAddress = new JSONObject();
		// a loopback setting is replaced by the host name the client used
		if(ipAddress.equals("127.0.0.1")){
			// getServerName comes from the request's Host header without the port, so a browser
			// that reached this API by hostname is pointed to the same host.
			nodeRedAddress.put("ipaddress",request.getServerName());
		}else{
			nodeRedAddress.put("ipaddress", ipAddress);
		}
		nodeRedAddress.put("port", port);
		// No message is set on this response, only code "200" and the address data.
		response.setCode(String.valueOf(HttpStatus.OK.value()));

		ObjectMapper objectMapper = new ObjectMapper();
		response.setData(objectMapper.readTree(nodeRedAddress.toString()));

		return new ResponseEntity<>(response, HttpStatus.OK);
	}
}
