/*
 * Runs on a fixed delay and takes a batch of UNSIGNED declarations. Each unsigned file is streamed
 * through signing, zip packing and encryption into a prepared file, and the record is then marked
 * QUEUE for the send job. An exception affects only its own declaration and leaves that record
 * UNSIGNED, so the next run retries it. When store.declarations is false, the unsigned source file
 * is removed once the record is queued.
 */
package ru.branora.transport.backbone.schedule;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

import ru.branora.transport.backbone.declarator.DeclarationEncryptor;
import ru.branora.transport.backbone.declarator.DeclarationFileInfo;
import ru.branora.transport.backbone.declarator.DeclarationSigner;
import ru.branora.transport.backbone.service.DeclarationFileInfoService;
import ru.branora.transport.backbone.service.DeclaratorService;
import ru.branora.transport.persist.domain.declarator.DeclarationInfo;
import ru.branora.transport.persist.domain.declarator.DeclarationStatus;
import ru.branora.transport.persist.service.DeclarationInfoService;
import ru.branora.transport.util.ZipEntryOutputStream;

/**
 * Периодически берёт неподписанные декларации (не более countBuffer за раз),
 * подписывает, упаковывает и шифрует их файлы, после чего ставит декларациям статус QUEUE.
 */
@Component
@EnableScheduling
public class DeclarationPrepareJob {

	private static final Logger log = LoggerFactory.getLogger(DeclarationPrepareJob.class);

	private final DeclaratorService declaratorService;
	private final DeclarationInfoService declarationInfoService;
	private final DeclarationFileInfoService declarationFileInfoService;
	private final DeclarationSigner declarationSigner;
	private final DeclarationEncryptor declarationEncryptor;
	/**
	 * Maximum number of UNSIGNED records fetched per run; defaults to 5.
	 */
	@Value("${declaration.prepare.buffer:5}")
	private int countBuffer;
	/**
	 * When true, the unsigned source file is kept on disk after preparation.
	 */
	@Value("${store.declarations:false}")
	private boolean storeDeclarations;
	@Value("${declarations.send.disabled:false}")
	boolean declarationsSendDisabled;

	/**
	 * With fixedDelay, the next run starts the given delay (default 120000 ms, two minutes) after
	 * the previous run finishes, so runs do not overlap.
	 */
	@Scheduled(fixedDelayString = "${declaration.prepare.delay.millis:120000}")
	private void runPrepareJob() {
		if (declarationsSendDisabled) {
			log.warn("Отправка деклараций отключена");
			return;
		}
		declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.UNSIGNED)
				.stream()
				.forEach(declarationInfo -> {
					// Catching per item keeps one broken declaration from aborting the rest of the
					// batch.
					try {
						prepareDeclaration(declarationInfo);
					} catch (Exception e) {
						log.error("Декларация " + declarationInfo.getId() + " не подготовлена", e);
					}
				});
	}

	/**
	 * Runs the same batch as runPrepareJob, but without the declarations.send.disabled check.
	 */
	private void prepareAllPending() {
		declarationInfoService.getAllByStatus(0, countBuffer, DeclarationStatus.UNSIGNED)
				.stream()
				.forEach(declarationInfo -> {
					try {
						prepareDeclaration(declarationInfo);
					} catch (Exception e) {
						log.error("Декларация " + declarationInfo.getId() + " не подготовлена", e);
					}
				});
	}

	@SneakyThrows
	private void prepareDeclaration(DeclarationInfo declarationInfo) {
		log.info("Декларация " + declarationInfo.getId() + " подготавливается для отправки");
		DeclarationFileInfo declarationFileInfo = declarationFileInfoService.getDeclarationFileInfo(declarationInfo.getId());
		String unsignedFileName = declarationFileInfo.getUnsignedFileName();
		String signedFileName = declarationFileInfo.getSignedFileName();
		// Both names come from the file info record and resolve against the same declarations
		// directory, so the prepared file sits beside the unsigned one.
		Path unsignedFile = declaratorService.getDeclarationsDir().resolve(unsignedFileName);
		Path preparedFile = declaratorService.getDeclarationsDir().resolve(signedFileName);

		try (InputStream unsignedFileInputStream = Files.newInputStream(unsignedFile);
			 OutputStream fos = Files.newOutputStream(preparedFile)) {
			OutputStream os = openSigningStream(declarationFileInfo, fos);
			IOUtils.copyLarge(unsignedFileInputStream, os);
			// Closing the outermost wrapper inside the try block lets the signer, zip entry and
			// encryptor push their trailing data into fos. Try-with-resources closes fos itself
			// only afterwards; without this call, trailing data may never reach the file.
			os.close();
		}
		// The status changes only after the file is fully written. An exception above leaves the
		// record UNSIGNED.
		declarationInfoService.setStatus(declarationFileInfo.getId(), DeclarationStatus.QUEUE);
		if (!storeDeclarations) {
			// deleteQuietly does not throw if deletion fails, so a leftover file cannot undo the
			// queued status.
			FileUtils.deleteQuietly(unsignedFile.toFile());
		}
		log.info("Декларация " + declarationInfo.getId() + " подготовлена для отправки");
	}

	@SneakyThrows
	private OutputStream openSigningStream(DeclarationFileInfo declarationFileInfo, OutputStream writeTo) {
		OutputStream os = declarationEncryptor.encrypt(writeTo);
		os = new ZipEntryOutputStream(declarationFileInfo.getUnsignedFileName() + ".sig", os);
		os = declarationSigner.sign(declarationFileInfo, os);
		return os;
	}

	public DeclarationPrepareJob(DeclaratorService declaratorService, DeclarationInfoService declarationInfoService, DeclarationFileInfoService declarationFileInfoService, DeclarationSigner declarationSigner, DeclarationEncryptor declarationEncryptor) {
		this.declaratorService = declaratorService;
		this.declarationInfoService = declarationInfoService;
		this.declarationFileInfoService = declarationFileInfoService;
		this.declarationSigner = declarationSigner;
		this.declarationEncryptor = declarationEncryptor;
	}
}
