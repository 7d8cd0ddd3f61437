// Stand-in for the platform's sign-in module: IApLoginCustomUserDetailsService over Spring Security's
// signed-in user and the users of ApLoginSecurityAutoConfiguration.
package com.galrivio.ap.components.loginmodule.settings.security;

import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.security.core.userdetails.UserDetailsService;

public class ApLoginCustomUserDetailsService implements IApLoginCustomUserDetailsService {

	private final UserDetailsService userDetailsService;

	public ApLoginCustomUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}

	@Override
	public String getLoggedInUserName() {
		return SecurityContextHolder.getContext().getAuthentication().getName();
	}

	@Override
	public boolean userHasAuthority(String authority, String userName) {
		return userDetailsService.loadUserByUsername(userName).getAuthorities().stream()
				.anyMatch(granted -> authority.equals(granted.getAuthority()));
	}
}
