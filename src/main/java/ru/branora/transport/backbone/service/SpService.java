/*
 * Reapplies runtime configuration: applyConfiguration loads a Properties set through
 * PropertiesLoader and hands it to the Documents component. Any of the declared checked exceptions
 * from loading or applying escape to the caller.
 */
package ru.branora.transport.backbone.service;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.NoSuchPaddingException;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.extern.slf4j.Slf4j;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.config.PropertiesLoader;
import ru.branora.transport.validate.Documents;

@AllArgsConstructor
@Data
@Component
@Slf4j
public class SpService {
	/**
	 * Receives the loaded properties and is injected through the Lombok-generated constructor.
	 */
	final Documents documents;

	public final void applyConfiguration() throws InvalidKeyException, NoSuchAlgorithmException,
			KeyStoreException, NoSuchPaddingException, IOException, NoSuchFieldException {
		Properties propData = PropertiesLoader.load();
		documents.applyProperties(propData);
		// Names the endpoint-address and offline-period keys touched by a reconfiguration. The
		// offline period appears in both lists.
		String[] updatedKeys = new String[]{
				"api.services.url",
				"filter.acquire.address",
				"rsa.microservice.url",
				"spa.updater.address",
				"update.service.address",
				"processing.address.check.utm.incoming",
				"processing.barcodes.address",
				"processing.barcodes.history.address",
				"offline.mode.period.seconds"};

		String[] offlineKeys = new String[]{"offline.mode.period.seconds"};
	}

}
