/*
 * Connects a declarator HTTP service with local storage of declaration files. listDeclarations
 * reads saved records through DeclarationInfoService. fetchOperation and fetchTicket parse a
 * declaration ID, build a URI under declarator.url and GET a string from it with the injected
 * RestTemplate. saveDeclaration parses the document name and refuses a duplicate ID or a body that
 * doesn't fit in usable disk space. It then streams the body into the declarations folder under
 * app.home and only after that records the declaration. getDeclarationsDir creates that folder on
 * first use, and both the space check and the file path go through it.
 */
package ru.branora.transport.backbone.service;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import lombok.SneakyThrows;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

import ru.branora.transport.backbone.declarator.DeclarationFileInfo;
import ru.branora.transport.backbone.http.domain.v2.declarator.Declaration;
import ru.branora.transport.backbone.http.domain.v2.declarator.FileInfo;
import ru.branora.transport.backbone.info.CertificateInfo;
import ru.branora.transport.persist.service.DeclarationInfoService;
import ru.branora.transport.util.DataWrapper;

@Component
public class DeclaratorService {

    private static final Logger log = LoggerFactory.getLogger(DeclaratorService.class);

    private final DeclarationInfoService declarationInfoService;
    private final DeclarationFileInfoService declarationFileInfoService;
    private final CertificateInfo certificateInfo;

    @Autowired
    private RestTemplate domesticRestTemplate;
    @Value("${declarator.url}")
    private String declaratorURL;
    @Value("${app.home}")
    private String appHome;

    /**
     * Maps each stored record to a Declaration holding its id, its status text and its save time
     * in epoch milliseconds; offset and limit are passed straight to getAll.
     */
    @SneakyThrows
    public final List<Declaration> listDeclarations(long offset, int limit) {
        return declarationInfoService.getAll(offset, limit).stream()
                .map(declarationInfo -> new Declaration(declarationInfo.getId(),
                        declarationInfo.getStatus().getTextRepresentation(),
                        declarationInfo.getSavedOnDiskTime().getTime()))
                .collect(Collectors.toList());
    }

    /**
     * The ID is parsed first so that buildUri knows whether the declaration is regional and needs
     * a regionCode query parameter.
     */
    public final String fetchOperation(String declarationID) {
        DeclarationFileInfo declarationFileInfo = declarationFileInfoService.parseDeclarationName(declarationID);
        URI uri = buildUri("operation", declarationFileInfo);
        return domesticRestTemplate.getForObject(uri, String.class);
    }

    public final String fetchTicket(String declarationID) {
        DeclarationFileInfo declarationFileInfo = declarationFileInfoService.parseDeclarationName(declarationID);
        URI uri = buildUri("ticket", declarationFileInfo);
        return domesticRestTemplate.getForObject(uri, String.class);
    }

    /**
     * Asks the declarator for file metadata at <declarator.url>/file/<fileName> and returns only
     * the size from the response.
     */
    public final long getFileSize(String fileName) {
        URI uri = UriComponentsBuilder.fromHttpUrl(declaratorURL)
                .path("/file/")
                .path(fileName)
                .build()
                .toUri();
        FileInfo fileInfo = domesticRestTemplate.getForObject(uri, FileInfo.class);
        return fileInfo.getSize();
    }

    /**
     * Builds <declarator.url>/<path>/<declarationId>, so path "ticket" with ID "X" gives
     * .../ticket/X. For regional declarations it appends ?regionCode= with two characters from the
     * certificate.
     */
    private URI buildUri(String path, DeclarationFileInfo declarationFileInfo) {
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromHttpUrl(declaratorURL);
        uriBuilder.pathSegment(path, declarationFileInfo.getDeclarationId());
        if (declarationFileInfo.isRegional())
            uriBuilder.queryParam("regionCode", getRegionCode());
        return uriBuilder.build().toUri();
    }

    /**
     * Adapts a DataWrapper to saveDeclaration, using its doc type as the document name.
     */
    private void saveDataWrapper(DataWrapper dataWrapper) {
        saveDeclaration(dataWrapper.getDocType(), dataWrapper.getLength(), dataWrapper.getStream());
    }

    @SneakyThrows
    public final void saveDeclaration(String documentName, long length, InputStream inputStream) {
        log.info("Получен запрос на отправку декларации");
        DeclarationFileInfo declarationFileInfo = declarationFileInfoService.parseFileName(documentName);
        String declarationFileName = declarationFileInfo.getFileName();
        String declarationID = declarationFileInfo.getDeclarationId();
        // The duplicate check runs before any disk write, so a repeated ID leaves the existing
        // file untouched.
        if (declarationExists(declarationID)) {
            throw new IllegalStateException("Декларация " + declarationID + " уже подана");
        }
        // The comparison is strict: with 1000 usable bytes a length of 1000 is rejected, and only
        // 999 or less goes on.
        if (Files.getFileStore(getDeclarationsDir()).getUsableSpace() <= length) {
            throw new IllegalStateException("Недостаточно места на диске для отправки декларации " + declarationID);
        }
        Path declarationFile = null;
        try {
            // declarationFile is assigned inside the try-with-resources header so the catch block
            // knows which file to delete if the copy fails midway. If resolving the name throws,
            // it stays null and nothing is deleted.
            try (OutputStream fileOutputStream = Files.newOutputStream(declarationFile = resolveDeclarationFile(declarationFileName))) {
                IOUtils.copyLarge(inputStream, fileOutputStream);
            }
            // The database record is created only after the stream is fully written and closed. A
            // failure here also deletes the file, so disk and records stay in step.
            declarationInfoService.createNew(declarationID, false);
            log.info("Декларация " + declarationID + " сохранена на диск");
        } catch (Throwable t) {
            // remove the partially written file
            if (declarationFile != null) {
                FileUtils.deleteQuietly(declarationFile.toFile());
            }
            // Rethrows the original Throwable unchanged; @SneakyThrows lets checked exceptions
            // through without a throws clause.
            throw t;
        }
    }

    @SneakyThrows
    private Path resolveDeclarationFile(String fileName) {
        // Both paths are made absolute and normalized so ".." segments collapse before the prefix
        // test. A name like "../x" ends up outside the folder and is rejected, as is an empty name
        // that resolves to the folder itself.
        Path declarationsDir = getDeclarationsDir().toAbsolutePath().normalize();
        Path declarationFile = declarationsDir.resolve(fileName).normalize();
        if (!declarationFile.startsWith(declarationsDir) || declarationFile.equals(declarationsDir)) {
            throw new IllegalArgumentException("Недопустимое имя файла декларации: " + fileName);
        }
        return declarationFile;
    }

    private boolean declarationExists(String declarationID) {
        return declarationInfoService.exists(declarationID);
    }

    @SneakyThrows
    public final Path getDeclarationsDir() {
        Path appDir = Paths.get(appHome);
        // app.home must already exist as a directory; only the declarations subfolder is created
        // here.
        if (!Files.exists(appDir) || !Files.isDirectory(appDir)) {
            throw new RuntimeException("Can't find root directory");
        }
        Path declarationsDir = appDir.resolve("declarations");
        if (!Files.exists(declarationsDir)) {
            try {
                // createDirectory makes a single level, which is enough because appDir was just
                // checked to exist; any failure is logged and rethrown.
                Files.createDirectory(declarationsDir);
            } catch (Exception e) {
                log.error("Не удалось создать временную папку для деклараций", e);
                throw e;
            }
        } else if (!Files.isDirectory(declarationsDir)) {
            throw new IllegalStateException(declarationsDir.toString() + " не является директорией");
        }
        return declarationsDir;
    }

    // the first two characters of the certificate's organization code
    private String getRegionCode() {
        return certificateInfo.getOrganizationCode().substring(0, 2);
    }

    public DeclaratorService(DeclarationInfoService declarationInfoService, DeclarationFileInfoService declarationFileInfoService, CertificateInfo certificateInfo) {
        this.declarationInfoService = declarationInfoService;
        this.declarationFileInfoService = declarationFileInfoService;
        this.certificateInfo = certificateInfo;
    }

}
