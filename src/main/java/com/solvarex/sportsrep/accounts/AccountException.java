package com.solvarex.sportsrep.accounts;

public class AccountException extends Exception
{
	public static final int NO_STATUS =						0;
	public static final int OK = 							1;
	public static final int ERROR = 						0;
    public static final int NO_ACCOUNT =                    ERROR + 1;

    public static final int CREATION_FAIL =                 NO_ACCOUNT + 1;
    public static final int CREATION_OK =                   CREATION_FAIL + 1;

    public static final int LOGIN_FAIL =                    CREATION_OK + 1;
    public static final int LOGIN_OK =                      LOGIN_FAIL + 1;

	public static final int WRONG_PASSWORD =				LOGIN_OK + 1;
    public static final int WAIT_FOR_CONFIRMATION =         WRONG_PASSWORD + 1;

	/* Status has a value */
	private int m_status;

	/**
	* Create Exception with associated status.
	*
	* @param	status	status of the exception.
	* @param	message	description of the exception.
	*/

	public AccountException(int status, String message)
	{
		super(message);

		m_status = status;
	}

	/**
	* Get exception status.
	* 
	* @return  the exception status.
	*/
	public int getStatus()
	{
		return m_status;
	}

	/**
	* Get the exception default error message.
	* 
	* @return  default error message.
	*/
	public static String getDefaultErrorMessage(int status)
	{
		String message;

		switch(status)
		{
			case NO_STATUS:					message	=	"NO_STATUS"; 				break;
			case NO_ACCOUNT:				message	=	"NO_ACCOUNT"; 				break;

            case CREATION_FAIL:				        message	=	"CREATION_FAIL"; 	break;
            case CREATION_OK:				        message	=	"CREATION_OK"; 		break;
			
			
			case LOGIN_FAIL:				        message	=	"LOGIN_FAIL"; 		break;
			case LOGIN_OK:					        message	=	"LOGIN_OK"; 		break;
			case WRONG_PASSWORD:			        message	=	"WRONG_PASSWORD"; 	break;
            case WAIT_FOR_CONFIRMATION:             message	=	"WAIT_FOR_CONFIRMATION"; 	break;
			
			default:				message	=	"UNKNOWN_ERROR_" + status;	break;
		}

		return message;
	}
}
