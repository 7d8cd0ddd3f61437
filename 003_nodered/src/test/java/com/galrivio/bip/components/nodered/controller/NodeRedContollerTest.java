/*
 * Sends the two Node-RED GETs through MockMvc as users defined by the signin.users properties, all
 * with password p, who differ only in role: EDIT_NR, VIEW_NR or none. Each test checks the answer
 * status and the JSON code, message and data fields. The outer tests run on the default Node-RED
 * address, where the URL answer is expected to carry the request's Host name and port 1880. The
 * nested class sets nodered.ip and nodered.port and expects them back unchanged.
 */
package com.galrivio.bip.components.nodered.controller;

import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpHeaders;
import org.springframework.test.context.TestPropertySource;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;

import com.galrivio.bip.components.BipComponentsApplication;

/**
 * The two calls through the program's security, controller and service, with the licence refused.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = {
		"signin.users.t-edit={noop}p,EDIT_NR", "signin.users.t-view={noop}p,VIEW_NR",
		"signin.users.t-none={noop}p" })
@AutoConfigureMockMvc
class NodeRedContollerTest {

	@Autowired
	MockMvc mvc;

	static MockHttpServletRequestBuilder call(String path, String user) {
		HttpHeaders headers = new HttpHeaders();
		headers.setBasicAuth(user, "p");
		// A fixed Host header gives the loopback test a known name to expect in ipaddress.
		return get("/api/v1" + path).headers(headers).header(HttpHeaders.HOST, "nr-host.local");
	}

	@Test
	void editorGetsFullAccess() throws Exception {
		mvc.perform(call("/nr", "t-edit")).andExpect(status().isOk())
				.andExpect(jsonPath("$.code").value("200"))
				.andExpect(jsonPath("$.message").value("Authorized to FULL_ACCESS"))
				.andExpect(jsonPath("$.data.user_access").value("FULL_ACCESS"))
				.andExpect(jsonPath("$.data.user_name").value("t-edit"));
	}

	@Test
	void othersAreRefused() throws Exception {
		// without the licence feature only EDIT_NR passes the expression
		mvc.perform(call("/nr", "t-view")).andExpect(status().isForbidden());
		mvc.perform(call("/nr/url", "t-view")).andExpect(status().isForbidden());
		mvc.perform(call("/nr", "t-none")).andExpect(status().isForbidden());
		// A request with no Authorization header at all gets 401, unlike the signed-in users
		// above, who get 403.
		mvc.perform(get("/api/v1/nr")).andExpect(status().isUnauthorized());
	}

	@Test
	void loopbackUrlGivesTheClientsHostName() throws Exception {
		mvc.perform(call("/nr/url", "t-edit")).andExpect(status().isOk())
				.andExpect(jsonPath("$.data.ipaddress").value("nr-host.local"))
				.andExpect(jsonPath("$.data.port").value("1880"));
	}

	// The extra properties change the context configuration, so Spring builds a second context for
	// this class and setMvc comes from it, not from the outer one.
	@Nested
	@TestPropertySource(properties = { "nodered.ip=127.0.0.2", "nodered.port=1990" })
	class SetAddress {

		@Autowired
		MockMvc setMvc;

		@Test
		void setUrlIsGivenAsIs() throws Exception {
			setMvc.perform(call("/nr/url", "t-edit")).andExpect(status().isOk())
					.andExpect(jsonPath("$.data.ipaddress").value("127.0.0.2"))
					.andExpect(jsonPath("$.data.port").value("1990"));
		}
	}
}
