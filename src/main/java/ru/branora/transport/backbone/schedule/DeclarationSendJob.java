/*
 * Uploads prepared declaration files to the declarator server on a fixed delay and resumes partial
 * uploads. Each run first retries records left in SENDING, then takes new QUEUE records.
 * sendDeclaration asks the server how many bytes it already has, marks the record SENDING, then
 * POSTs the whole file or PATCHes the remainder. A record becomes SENT, and its local file is
 * deleted, only when the size the server returns equals the local file size; otherwise it stays
 * SENDING for the next run.
 */
package ru.branora.transport.backbone.schedule;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.InputStreamResource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.declarator.DeclarationFileInfo;
import ru.branora.transport.backbone.http.domain.v2.declarator.FileInfo;
import ru.branora.transport.backbone.service.DeclarationFileInfoService;
import ru.branora.transport.backbone.service.DeclaratorService;
import ru.branora.transport.persist.domain.declarator.DeclarationInfo;
import ru.branora.transport.persist.domain.declarator.DeclarationStatus;
import ru.branora.transport.persist.service.DeclarationInfoService;

/**
 * Периодически отправляет подготовленные декларации (сначала со статусом SENDING, затем QUEUE)
 * на сервер декларатора. Если файл уже частично загружен, выполняется докачка.
 * При совпадении размера на сервере и на диске декларации ставится статус SENT, а локальный файл удаляется.
 */
@Component
@EnableScheduling
public class DeclarationSendJob {

	private static final Logger log = LoggerFactory.getLogger(DeclarationSendJob.class);

	private final DeclaratorService declaratorService;
	private final DeclarationInfoService declarationInfoService;
	private final DeclarationFileInfoService declarationFileInfoService;
	private final RestTemplate noBufferDomesticRestTemplate;
	/**
	 * Limit per status per run. With the default of 5, one run handles up to 5 SENDING and 5 QUEUE
	 * records.
	 */
	@Value("${declaration.send.buffer:5}")
	private int countBuffer;
	@Value("${declarations.send.disabled:false}")
	boolean declarationsSendDisabled;
	/**
	 * Has no default, so the property must be set for this bean to be created.
	 */
	@Value("${declarator.url}")
	private String declaratorURL;

	@Scheduled(fixedDelayString = "${declaration.send.delay.millis:120000}")
	private void runSendJob() {
		if (declarationsSendDisabled) {
			log.warn("Отправка деклараций отключена");
			return;
		}
		// SENDING records come first, so interrupted uploads resume before new ones start.
		for (DeclarationInfo info : declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.SENDING)) {
			try {
				sendDeclaration(info);
			} catch (Exception e) {
				log.error("Во время отправки декларации " + info.getId() + " произошла ошибка", e);
			}
		}
		// Fetched after the first loop. Records handled there are now SENDING or SENT, not QUEUE,
		// so they are not picked up twice.
		for (DeclarationInfo info : declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.QUEUE)) {
			try {
				sendDeclaration(info);
			} catch (Exception e) {
				log.error("Во время отправки декларации " + info.getId() + " произошла ошибка", e);
			}
		}
	}

	/**
	 * Runs the same two-phase pass as runSendJob, but without the declarations.send.disabled
	 * check.
	 */
	private void sendAllPending() {
		for (DeclarationInfo info : declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.SENDING)) {
			try {
				sendDeclaration(info);
			} catch (Exception e) {
				log.error("Во время отправки декларации " + info.getId() + " произошла ошибка", e);
			}
		}
		for (DeclarationInfo info : declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.QUEUE)) {
			try {
				sendDeclaration(info);
			} catch (Exception e) {
				log.error("Во время отправки декларации " + info.getId() + " произошла ошибка", e);
			}
		}
	}

	@SneakyThrows
	private void sendDeclaration(DeclarationInfo info) {
		DeclarationFileInfo declarationFileInfo = declarationFileInfoService.getDeclarationFileInfo(info.getId());
		String declarationId = declarationFileInfo.getId();
		String fileName = declarationFileInfo.getSignedFileName();
		// Server-side size of this file; per the comments below, -1 when the server does not have
		// it.
		long declaratorFileLength = declaratorService.getFileSize(fileName);
		// Setting SENDING before any upload means a failure from here on leaves the record in the
		// resume batch rather than in QUEUE.
		declarationInfoService.setStatus(declarationId, DeclarationStatus.SENDING);
		Path fileLocation = declaratorService.getDeclarationsDir().resolve(fileName);
		long localFileLength = Files.size(fileLocation);
		// The target is declarator.url plus /file/ plus the signed file name; POST and PATCH both
		// use it.
		URI uri = UriComponentsBuilder.fromHttpUrl(declaratorURL)
				.path("/file/")
				.path(fileName)
				.build()
				.toUri();
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_OCTET_STREAM);

		// Полный размер локального файла
		headers.set("File-Length", String.valueOf(localFileLength));

		// Подготавливаем данные запроса
		InputStream fileStream = Files.newInputStream(fileLocation);
		// Если удаленный файл отсутствует, его размер == -1
		// В таком случае загружаем целиком, то есть пропускаем 0 байт
		fileStream.skip(declaratorFileLength <= 0 ? 0 : declaratorFileLength);

		// The stream is passed on positioned after the skipped bytes, so only the remainder is
		// sent.
		InputStreamResource isResource = new InputStreamResource(fileStream);
		HttpEntity<InputStreamResource> httpEntity = new HttpEntity<>(isResource, headers);
		try {
			// Если файл отсутствует на сервере, загружаем заново целиком
			FileInfo response;
			// Only -1 triggers a full POST; a server size of 0 takes the PATCH branch with nothing
			// skipped. Example: local 1000 bytes, server 400, skip 400, PATCH the remaining 600
			// with File-Length 1000, and a reply size of 1000 marks the record SENT.
			if (declaratorFileLength == -1) {
				log.info("Отправка декларации " + declarationId);
				response = noBufferDomesticRestTemplate.postForObject(uri, httpEntity, FileInfo.class);
			} else { // Докачка
				log.info("Докачка декларации " + declarationId);
				response = noBufferDomesticRestTemplate.patchForObject(uri, httpEntity, FileInfo.class);
			}
			// Проверяем что размеры совпадают
			if (response.getSize() == localFileLength) {
				// A size mismatch leaves the record SENDING, so the next run queries the server
				// again and resumes from its new size.
				declarationInfoService.setStatus(declarationId, DeclarationStatus.SENT);
				log.info("Декларация " + declarationId + " успешно отправлена");
				//Файл можно удалить
				try {
					// A failed delete is only logged. The record is already SENT, so the leftover
					// file is not sent again.
					Files.delete(fileLocation);
				} catch (IOException e) {
					log.error("Не удалось удалить временный файл декларации", e);
				}
			}
		} catch (RestClientException e) {
			// REST errors are logged here and not rethrown, so the record stays SENDING for retry.
			// Other exceptions propagate to the caller's loop.
			log.error("Во время отправки декларации " + declarationId + " произошла ошибка", e);
		} finally {
			// Closes the file stream on every exit from the try block.
			fileStream.close();
		}
	}

	public DeclarationSendJob(DeclaratorService declaratorService, DeclarationInfoService declarationInfoService, DeclarationFileInfoService declarationFileInfoService, RestTemplate noBufferDomesticRestTemplate) {
		this.declaratorService = declaratorService;
		this.declarationInfoService = declarationInfoService;
		this.declarationFileInfoService = declarationFileInfoService;
		this.noBufferDomesticRestTemplate = noBufferDomesticRestTemplate;
	}
}
