// Stand-in for the platform's sign-in module and licence server: the root of the @PreAuthorize
// expressions, with hasAnyAccess(...) and hasLicenseFeature(...).
package com.galrivio.ap.components.loginmodule.settings.security;

import org.springframework.security.access.expression.SecurityExpressionRoot;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.core.Authentication;

public class ApLoginMethodSecurityExpressionRoot extends SecurityExpressionRoot
		implements MethodSecurityExpressionOperations {

	private Object filterObject;

	private Object returnObject;

	private Object target;

	public ApLoginMethodSecurityExpressionRoot(Authentication authentication) {
		super(authentication);
	}

	/**
	 * @return whether the user holds any of these authorities
	 */
	public boolean hasAnyAccess(String... authorities) {
		return hasAnyAuthority(authorities);
	}

	/**
	 * The licence server can't be had here, so no licence feature is ever granted.
	 *
	 * @return always false
	 */
	public boolean hasLicenseFeature(String feature) {
		return false;
	}

	@Override
	public void setFilterObject(Object filterObject) {
		this.filterObject = filterObject;
	}

	@Override
	public Object getFilterObject() {
		return filterObject;
	}

	@Override
	public void setReturnObject(Object returnObject) {
		this.returnObject = returnObject;
	}

	@Override
	public Object getReturnObject() {
		return returnObject;
	}

	void setThis(Object target) {
		this.target = target;
	}

	@Override
	public Object getThis() {
		return target;
	}
}
