// Stand-in for the wsimport-generated fault of the regulator's upload service (AppendChunk, ArgumentNullException).
package ru.fsrar.services.dataexchange._2014._03;

import javax.xml.ws.WebFault;

@WebFault(name = "ArgumentNullException", targetNamespace = "http://schemas.datacontract.org/2004/07/System")
public class IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage extends Exception {

    private final String faultInfo;

    public IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IUploadServiceAppendChunkArgumentNullExceptionFaultFaultMessage(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
