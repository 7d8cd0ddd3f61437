/*
 * Calls retrieveUserAccess directly, with no HTTP, for users defined by signin.users, after
 * putting each name into the security context. The token holds no roles, so the expected answers
 * rest on the service finding a user's roles from the name alone.
 */
package com.galrivio.bip.components.nodered.services;

import static org.assertj.core.api.Assertions.assertThat;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.security.authentication.TestingAuthenticationToken;
import org.springframework.security.core.context.SecurityContextHolder;

import com.galrivio.bip.components.BipComponentsApplication;

/**
 * The access rules of NodeRedService over the sign-in module's users.
 */
@SpringBootTest(classes = BipComponentsApplication.class, properties = {
		"signin.users.t-edit={noop}p,EDIT_NR", "signin.users.t-view={noop}p,VIEW_NR",
		"signin.users.t-none={noop}p", "signin.users.t-full={noop}p,FULL_ACCESS",
		"signin.users.t-both={noop}p,VIEW_NR,EDIT_NR" })
class NodeRedServiceTest {

	@Autowired
	INodeRedService nrService;

	@AfterEach
	void signOut() {
		// Clears the user so it does not carry into the next test on this thread.
		SecurityContextHolder.clearContext();
	}

	String accessOf(String user) {
		SecurityContextHolder.getContext().setAuthentication(new TestingAuthenticationToken(user, null));
		JSONObject access = nrService.retrieveUserAccess();
		// Joins the access level and the name so one assertion checks both; the result is null
		// when the service gives no access object.
		return access == null ? null : access.getString("user_access") + " " + access.getString("user_name");
	}

	@Test
	void accessRules() {
		assertThat(accessOf("t-edit")).isEqualTo("FULL_ACCESS t-edit");
		assertThat(accessOf("t-full")).isEqualTo("FULL_ACCESS t-full");
		assertThat(accessOf("t-both")).isEqualTo("FULL_ACCESS t-both");
		assertThat(accessOf("t-view")).isEqualTo("READ_ONLY t-view");
		assertThat(accessOf("t-none")).isNull();
	}
}
