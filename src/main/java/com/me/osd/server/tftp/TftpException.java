package com.me.osd.server.tftp;

/**
 * <P>
 * This exception will be thrown if there 
 * was an error while transmitting a file with the
 * TFTP protocol.
*/

class TftpException extends Exception {

   /**
     * The errror code of the exception thrown.
     */
    private short errorCode	 = 0;

   /**
     * The error message.
     */
    private String  errorMessage = null;

  /**
    * This is the constructor for the <CODE>TftpException</CODE>
    * class.
    * @param  message    The message that was returned with the error
    */

    public TftpException (String message) {
    	// This constructor leaves errorCode at 0, which equals NOT_DEFINED.
    	super(message);
    	errorMessage = message;
    }

  /**
    * This is the constructor for the <CODE>TftpException</CODE>
    * class.
    * @param  errorCode    The errorCode  for this exception
    * @param  message    The message that was returned with the error
    */

    public TftpException (short errorCode, String message) {
    	super(message);
    	this.errorCode = errorCode;
    	errorMessage = message;
    }

    public short getErrorCode () {
    	return errorCode;
    }

    public String getErrorMessage () {
    	return errorMessage;
    }

    @Override
    public String toString ()
    {
      // The output is the class name, a newline, then "code : message". For example, code 1 with
      // "File not found" gives "...TftpException\n1 : File not found".
      String s = getClass().getName();

         if(null != errorMessage) {
           s = s + "\n" + String.valueOf(errorCode)+" : "+ errorMessage;
         } else {
           s = s + "\n" + String.valueOf(errorCode);
         }
        return s;
     }
}
