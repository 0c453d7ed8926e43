package ru.branora.transport.backbone.config;

import javax.annotation.PostConstruct;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.security.config.annotation.authentication.builders.AuthenticationManagerBuilder;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.EnableWebSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.stereotype.Component;

@EnableWebSecurity
@Component
public class SecurityConfig extends WebSecurityConfigurerAdapter {
    private final static Logger log = LoggerFactory.getLogger(SecurityConfig.class);
    final AuthenticationManagerBuilder auth;

    @Value("${user.login:}")
    String userLogin;

    @Value("${user.password:}")
    String userPassword;

    @PostConstruct
    private void configureInMemoryUser() throws Exception {
        if (StringUtils.isBlank(userLogin) || StringUtils.isBlank(userPassword))
            return;


        auth.inMemoryAuthentication()
                .withUser(userLogin).password(passwordEncoder().encode(userPassword))
                .roles("USER");
    }

    @Override
    protected void configure(HttpSecurity http) throws Exception {
        if (StringUtils.isBlank(userLogin) || StringUtils.isBlank(userPassword)) {
            http
                    .authorizeRequests()
                    .antMatchers("/favicon.ico")
                    .permitAll()
                    .anyRequest()
                    .permitAll()
                    .and().csrf().disable();

            return;
        }

        http
                .authorizeRequests()
                .antMatchers("/favicon.ico")
                .permitAll()
                .anyRequest()
                .authenticated()
                .and().httpBasic()
                .and().csrf().disable();
    }

    @Bean
    public PasswordEncoder passwordEncoder() {
        return new BCryptPasswordEncoder();
    }

    public SecurityConfig(AuthenticationManagerBuilder auth) {
        this.auth = auth;
    }
}
