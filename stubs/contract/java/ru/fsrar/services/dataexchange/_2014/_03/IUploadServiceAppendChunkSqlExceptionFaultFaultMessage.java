// Stand-in for the wsimport-generated fault of the regulator's upload service (AppendChunk, SqlException).
package ru.fsrar.services.dataexchange._2014._03;

import javax.xml.ws.WebFault;

@WebFault(name = "SqlException", targetNamespace = "http://schemas.datacontract.org/2004/07/System")
public class IUploadServiceAppendChunkSqlExceptionFaultFaultMessage extends Exception {

    private final String faultInfo;

    public IUploadServiceAppendChunkSqlExceptionFaultFaultMessage(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IUploadServiceAppendChunkSqlExceptionFaultFaultMessage(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
