// Stand-in for the wsimport-generated fault of the regulator's upload service (GetFileLastPosition, ArgumentNullException).
package ru.fsrar.services.dataexchange._2014._03;

import javax.xml.ws.WebFault;

@WebFault(name = "ArgumentNullException", targetNamespace = "http://schemas.datacontract.org/2004/07/System")
public class IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage extends Exception {

    private final String faultInfo;

    public IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage(String message, String faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public IUploadServiceGetFileLastPositionArgumentNullExceptionFaultFaultMessage(String message, String faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    public String getFaultInfo() {
        return faultInfo;
    }
}
