// Stand-in for the platform's sign-in module: HTTP Basic users from the settings
// (signin.users.<name>=<password>[,<authority>...]), the IApLoginCustomUserDetailsService bean, and
// method security whose expressions have hasAnyAccess(...) and hasLicenseFeature(...).
package com.galrivio.ap.components.loginmodule.settings.security;

import java.util.Arrays;
import java.util.Map;

import org.aopalliance.intercept.MethodInvocation;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.SecurityAutoConfiguration;
import org.springframework.boot.autoconfigure.security.servlet.UserDetailsServiceAutoConfiguration;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.security.access.expression.method.DefaultMethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionHandler;
import org.springframework.security.access.expression.method.MethodSecurityExpressionOperations;
import org.springframework.security.authentication.AuthenticationTrustResolverImpl;
import org.springframework.security.config.annotation.method.configuration.EnableGlobalMethodSecurity;
import org.springframework.security.config.annotation.method.configuration.GlobalMethodSecurityConfiguration;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.User;
import org.springframework.security.provisioning.InMemoryUserDetailsManager;
import org.springframework.security.web.SecurityFilterChain;

@AutoConfiguration(before = { SecurityAutoConfiguration.class, UserDetailsServiceAutoConfiguration.class })
@EnableWebSecurity
public class ApLoginSecurityAutoConfiguration {

	/**
	 * Each setting signin.users.&lt;name&gt; holds the password (in Spring Security's {id} form, e.g.
	 * {noop}secret) followed by the user's authorities, separated by commas.
	 */
	@Bean
	public InMemoryUserDetailsManager apLoginUsers(Environment environment) {
		InMemoryUserDetailsManager users = new InMemoryUserDetailsManager();
		Binder.get(environment).bind("signin.users", Bindable.mapOf(String.class, String.class))
				.orElse(Map.of()).forEach((name, value) -> {
					String[] fields = value.split(",");
					users.createUser(User.withUsername(name).password(fields[0])
							.authorities(Arrays.copyOfRange(fields, 1, fields.length)).build());
				});
		return users;
	}

	@Bean
	public IApLoginCustomUserDetailsService apLoginCustomUserDetailsService(InMemoryUserDetailsManager users) {
		return new ApLoginCustomUserDetailsService(users);
	}

	@Bean
	public SecurityFilterChain apLoginSecurityFilterChain(HttpSecurity http) throws Exception {
		http.authorizeRequests().anyRequest().authenticated().and().httpBasic();
		return http.build();
	}

	@Configuration(proxyBeanMethods = false)
	@EnableGlobalMethodSecurity(prePostEnabled = true)
	static class ApLoginMethodSecurity extends GlobalMethodSecurityConfiguration {

		@Override
		protected MethodSecurityExpressionHandler createExpressionHandler() {
			return new DefaultMethodSecurityExpressionHandler() {

				@Override
				protected MethodSecurityExpressionOperations createSecurityExpressionRoot(
						Authentication authentication, MethodInvocation invocation) {
					ApLoginMethodSecurityExpressionRoot root = new ApLoginMethodSecurityExpressionRoot(authentication);
					root.setThis(invocation.getThis());
					root.setTrustResolver(new AuthenticationTrustResolverImpl());
					return root;
				}
			};
		}
	}
}
