package ru.branora.transport.backbone;

import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.domain.EntityScan;
import org.springframework.cache.CacheManager;
import org.springframework.cache.annotation.EnableCaching;
import org.springframework.cache.concurrent.ConcurrentMapCacheManager;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.scheduling.annotation.EnableScheduling;

/**
 * Универсальный транспортный модуль: точка входа.
 */
@SpringBootApplication(scanBasePackages = "ru.branora.transport")
@EnableJpaRepositories("ru.branora.transport.persist.repository")
@EntityScan("ru.branora.transport.persist.domain")
@EnableScheduling
@EnableCaching
public class TransportApplication {

    public static void main(String[] args) {
        SpringApplication.run(TransportApplication.class, args);
    }

    @Bean
    public BouncyCastleProvider bouncyCastleProvider() {
        BouncyCastleProvider provider = new BouncyCastleProvider();
        if (Security.getProvider(provider.getName()) == null)
            Security.addProvider(provider);
        return (BouncyCastleProvider) Security.getProvider(provider.getName());
    }

    @Bean
    public CacheManager nsiCacheManager() {
        return new ConcurrentMapCacheManager("nsiOrganizationsByCode", "nsiOrganizationsByFilter",
                "nsiProductionsByCode", "nsiProductionsByFilter", "nsiClassifiers");
    }
}
