// Stand-in for the regulator's SOAP upload service (IUploadService): chunked, resumable upload of signed documents and
// chunked download of the replies queued by ExchangeState.
package ru.branora.stub.regulator;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jws.WebService;

import org.datacontract.schemas._2004._07.dataexchange.ArrayOfFileInfo;
import org.datacontract.schemas._2004._07.dataexchange.FileInfo;
import org.datacontract.schemas._2004._07.dataexchange.ObjectFactory;

import ru.fsrar.services.dataexchange._2014._03.IUploadService;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceAppendChunkSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage;
import ru.fsrar.services.dataexchange._2014._03.IUploadServiceRegisterFileSqlExceptionFaultFaultMessage;

@WebService(endpointInterface = "ru.fsrar.services.dataexchange._2014._03.IUploadService",
        targetNamespace = IUploadService.NS, serviceName = "UploadService", portName = "BasicHttpBinding_IUploadService")
public class UploadServiceStandIn implements IUploadService {

    /** An upload in progress or completed */
    static class Upload {
        final String docType;
        final long size;
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        boolean completed;

        Upload(String docType, long size) {
            this.docType = docType;
            this.size = size;
        }
    }

    private static final ObjectFactory FACTORY = new ObjectFactory();

    private final ExchangeState state;
    final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    UploadServiceStandIn(ExchangeState state) {
        this.state = state;
    }

    @Override
    public void registerFile(String fileId, String docType, long size)
            throws IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage {
        if (fileId == null || docType == null) {
            throw new IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage("fileId/docType", "fileId/docType");
        }
        uploads.computeIfAbsent(fileId, id -> new Upload(docType, size));
    }

    @Override
    public long getFileLastPosition(String fileId) throws IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage,
            IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage {
        if (fileId == null) {
            throw new IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage("fileId", "fileId");
        }
        Upload upload = uploads.get(fileId);
        if (upload == null) {
            throw new IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage("Unknown file " + fileId, fileId);
        }
        synchronized (upload) {
            return upload.bytes.size();
        }
    }

    @Override
    public void appendChunk(String fileId, byte[] chunk) throws IUploadServiceAppendChunkSqlExceptionFaultFaultMessage,
            IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage {
        if (fileId == null || chunk == null) {
            throw new IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage("fileId/chunk", "fileId/chunk");
        }
        Upload upload = uploads.get(fileId);
        if (upload == null || upload.completed) {
            throw new IUploadServiceAppendChunkSqlExceptionFaultFaultMessage("Unknown or completed file " + fileId, fileId);
        }
        synchronized (upload) {
            upload.bytes.write(chunk, 0, chunk.length);
        }
    }

    @Override
    public void markAsCompleted(String fileId) throws IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage,
            IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage {
        if (fileId == null) {
            throw new IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage("fileId", "fileId");
        }
        Upload upload = uploads.get(fileId);
        if (upload == null) {
            throw new IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage("Unknown file " + fileId, fileId);
        }
        synchronized (upload) {
            if (upload.completed) {
                return;
            }
            if (upload.bytes.size() != upload.size) {
                throw new IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage(
                        "Size mismatch: " + upload.bytes.size() + " of " + upload.size, fileId);
            }
            try {
                ExchangeState.Reply reply = state.accept(fileId, upload.docType, ExchangeState.openEnvelope(upload.bytes.toByteArray()));
                state.outbox.put(reply.fileId, reply);
            } catch (IOException e) {
                throw new IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage("Storage failure: " + e.getMessage(), fileId);
            }
            upload.completed = true;
        }
    }

    @Override
    public ArrayOfFileInfo getFilesToDownload() {
        ArrayOfFileInfo files = FACTORY.createArrayOfFileInfo();
        for (ExchangeState.Reply reply : state.waiting()) {
            FileInfo info = FACTORY.createFileInfo();
            info.setFileId(FACTORY.createFileInfoFileId(reply.fileId));
            info.setFileSize(reply.content.length);
            info.setReplyDocType(FACTORY.createFileInfoReplyDocType(reply.docType));
            info.setReplyId(FACTORY.createFileInfoReplyId(reply.replyId));
            info.setSenderId(FACTORY.createFileInfoSenderId(ExchangeState.SENDER_ID));
            files.getFileInfo().add(info);
        }
        return files;
    }

    @Override
    public byte[] getFileChunk(String fileId, int position, int size) throws IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage,
            IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage, IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage {
        if (fileId == null) {
            throw new IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage("fileId", "fileId");
        }
        ExchangeState.Reply reply = state.outbox.get(fileId);
        if (reply == null) {
            throw new IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage("Unknown file " + fileId, fileId);
        }
        if (position < 0 || size <= 0 || position > reply.content.length) {
            throw new IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage("position " + position, fileId);
        }
        return Arrays.copyOfRange(reply.content, position, (int) Math.min((long) position + size, reply.content.length));
    }

    @Override
    public void closeFile(String fileId) {
        if (fileId != null) {
            state.outbox.remove(fileId);
        }
    }
}
