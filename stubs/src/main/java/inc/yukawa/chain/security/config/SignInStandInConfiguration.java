// Plain stand-in for the maker's sign-in, which is not rebuilt here: every request needs a signed-in user,
// HTTP Basic against the user in the settings (spring.security.user), CSRF off; the principal is the username.
package inc.yukawa.chain.security.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.security.authentication.UserDetailsRepositoryReactiveAuthenticationManager;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.config.web.server.ServerHttpSecurity;
import org.springframework.security.core.userdetails.ReactiveUserDetailsService;
import org.springframework.security.crypto.factory.PasswordEncoderFactories;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.web.server.SecurityWebFilterChain;

@Configuration
public class SignInStandInConfiguration {

  @Bean
  public SecurityWebFilterChain signInFilterChain(ServerHttpSecurity http, ReactiveUserDetailsService users,
      PasswordEncoder encoder) {
    UserDetailsRepositoryReactiveAuthenticationManager manager =
        new UserDetailsRepositoryReactiveAuthenticationManager(users);
    manager.setPasswordEncoder(encoder);
    return http.authorizeExchange().anyExchange().authenticated()
        .and().httpBasic().authenticationManager(auth -> manager.authenticate(auth)
            .map(a -> new UsernamePasswordAuthenticationToken(a.getName(), null, a.getAuthorities())))
        .and().csrf().disable()
        .build();
  }

  @Bean
  public PasswordEncoder passwordEncoder() {
    return PasswordEncoderFactories.createDelegatingPasswordEncoder();
  }
}
