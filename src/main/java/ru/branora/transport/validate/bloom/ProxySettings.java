package ru.branora.transport.validate.bloom;

import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.impl.client.BasicCredentialsProvider;

/**
 * Настройки прокси-сервера (proxy.host, proxy.port, proxy.user, proxy.password).
 */
public class ProxySettings {

    private final String host;
    private final String port;
    private final String user;
    private final String password;

    public ProxySettings(String host, String port, String user, String password) {
        this.host = StringUtils.trimToEmpty(host);
        this.port = StringUtils.trimToEmpty(port);
        this.user = StringUtils.trimToEmpty(user);
        this.password = password == null ? "" : password;
    }

    public boolean isConfigured() {
        return !host.isEmpty() && StringUtils.isNumeric(port);
    }

    public boolean hasCredentials() {
        return !user.isEmpty();
    }

    public HttpHost getHttpHost() {
        return new HttpHost(host, Integer.parseInt(port));
    }

    public CredentialsProvider getCredentialsProvider() {
        CredentialsProvider provider = new BasicCredentialsProvider();
        provider.setCredentials(new AuthScope(host, Integer.parseInt(port)), new UsernamePasswordCredentials(user, password));
        return provider;
    }
}
