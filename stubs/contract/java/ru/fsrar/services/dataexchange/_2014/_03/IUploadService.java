// Stand-in for the wsimport-generated client of the regulator's WCF upload service (IUploadService, SOAP 1.1):
// the regulator's WSDL cannot be had here; the shape follows the calls the transport makes.
package ru.fsrar.services.dataexchange._2014._03;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;

import org.datacontract.schemas._2004._07.dataexchange.ArrayOfFileInfo;

@WebService(name = "IUploadService", targetNamespace = IUploadService.NS)
@XmlSeeAlso(org.datacontract.schemas._2004._07.dataexchange.ObjectFactory.class)
public interface IUploadService {

    String NS = "http://fsrar.ru/services/dataexchange/2014/03";

    @WebMethod(operationName = "RegisterFile", action = NS + "/IUploadService/RegisterFile")
    void registerFile(@WebParam(name = "fileId", targetNamespace = NS) String fileId,
                      @WebParam(name = "docType", targetNamespace = NS) String docType,
                      @WebParam(name = "size", targetNamespace = NS) long size)
            throws IUploadServiceRegisterFileSqlExceptionFaultFaultMessage, IUploadServiceRegisterFileArgumentNullExceptionFaultFaultMessage;

    @WebMethod(operationName = "GetFileLastPosition", action = NS + "/IUploadService/GetFileLastPosition")
    @WebResult(name = "GetFileLastPositionResult", targetNamespace = NS)
    long getFileLastPosition(@WebParam(name = "fileId", targetNamespace = NS) String fileId)
            throws IUploadServiceGetFileLastPositionSqlExceptionFaultFaultMessage, IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage;

    @WebMethod(operationName = "AppendChunk", action = NS + "/IUploadService/AppendChunk")
    void appendChunk(@WebParam(name = "fileId", targetNamespace = NS) String fileId,
                     @WebParam(name = "chunk", targetNamespace = NS) byte[] chunk)
            throws IUploadServiceAppendChunkSqlExceptionFaultFaultMessage, IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage;

    @WebMethod(operationName = "MarkAsCompleted", action = NS + "/IUploadService/MarkAsCompleted")
    void markAsCompleted(@WebParam(name = "fileId", targetNamespace = NS) String fileId)
            throws IUploadServiceMarkAsCompletedSqlExceptionFaultFaultMessage, IUploadServiceMarkAsCompletedArgumentNullExceptionFaultFaultMessage;

    @WebMethod(operationName = "GetFilesToDownload", action = NS + "/IUploadService/GetFilesToDownload")
    @WebResult(name = "GetFilesToDownloadResult", targetNamespace = NS)
    ArrayOfFileInfo getFilesToDownload();

    @WebMethod(operationName = "GetFileChunk", action = NS + "/IUploadService/GetFileChunk")
    @WebResult(name = "GetFileChunkResult", targetNamespace = NS)
    byte[] getFileChunk(@WebParam(name = "fileId", targetNamespace = NS) String fileId,
                        @WebParam(name = "position", targetNamespace = NS) int position,
                        @WebParam(name = "size", targetNamespace = NS) int size)
            throws IUploadServiceGetFileChunkArgumentNullExceptionFaultFaultMessage,
            IUploadServiceGetFileChunkArgumentOutOfRangeExceptionFaultFaultMessage,
            IUploadServiceGetFileChunkSqlExceptionFaultFaultMessage;

    @WebMethod(operationName = "CloseFile", action = NS + "/IUploadService/CloseFile")
    void closeFile(@WebParam(name = "fileId", targetNamespace = NS) String fileId);
}
